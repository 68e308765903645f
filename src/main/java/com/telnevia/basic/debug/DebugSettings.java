package com.telnevia.basic.debug;

public final class DebugSettings {
	public static final DebugSettings INSTANCE = new DebugSettings();

	private static final String ENABLE_INTERNAL_FUNCTIONS_KEY = "enable_internal_functions";
	private static final String SERVER_TEST_ENVIRONMENT_KEY = "server_test_environment";

	private DebugSettings() {

	}

	public final void setInternalFunctionsEnabled(boolean enable) {
		DeviceUtils.getMmkv().encode(ENABLE_INTERNAL_FUNCTIONS_KEY, enable);
		// Disabling internal functions also clears the test-environment flag. Enabling them leaves
		// that flag unchanged.
		if (!enable) {
			setServerTestEnvironment(false);
		}
	}

	public final boolean isInternalFunctionsEnabled() {
		return DeviceUtils.getMmkv().decodeBool(ENABLE_INTERNAL_FUNCTIONS_KEY);
	}

	public final void setServerTestEnvironment(boolean enable) {
		DeviceUtils.getMmkv().encode(SERVER_TEST_ENVIRONMENT_KEY, enable);
	}

	public final boolean isServerTestEnvironment() {
		return DeviceUtils.getMmkv().decodeBool(SERVER_TEST_ENVIRONMENT_KEY);
	}
}
