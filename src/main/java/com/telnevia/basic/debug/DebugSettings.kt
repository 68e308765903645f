/*
 * Keeps two debug switches in the MMKV store that DeviceUtils.getMmkv() returns, each reading
 * false until written. Turning internal functions off also clears the server test environment
 * switch.
 */
package com.telnevia.basic.debug

/**
 * The internal-functions switches, kept in MMKV. Callers use each flag both as a function and as a
 * property.
 */
object DebugSettings {
	private const val ENABLE_INTERNAL_FUNCTIONS_KEY = "enable_internal_functions"
	private const val SERVER_TEST_ENVIRONMENT_KEY = "server_test_environment"

	@JvmStatic
	fun setInternalFunctionsEnabled(enable: Boolean) {
		DeviceUtils.getMmkv().encode(ENABLE_INTERNAL_FUNCTIONS_KEY, enable)
		// Only disabling clears the test environment switch, so it does not stay on once internal
		// functions are off; enabling leaves it as it was.
		if (!enable) {
			setServerTestEnvironment(false)
		}
	}

	@JvmStatic
	fun isInternalFunctionsEnabled(): Boolean {
		return DeviceUtils.getMmkv().decodeBool(ENABLE_INTERNAL_FUNCTIONS_KEY)
	}

	@JvmStatic
	fun setServerTestEnvironment(enable: Boolean) {
		DeviceUtils.getMmkv().encode(SERVER_TEST_ENVIRONMENT_KEY, enable)
	}

	@JvmStatic
	fun isServerTestEnvironment(): Boolean {
		return DeviceUtils.getMmkv().decodeBool(SERVER_TEST_ENVIRONMENT_KEY)
	}

	val isInternalFunctionsEnabled: Boolean
		@JvmName("internalFunctionsEnabled") get() = isInternalFunctionsEnabled()

	val isServerTestEnvironment: Boolean
		@JvmName("serverTestEnvironment") get() = isServerTestEnvironment()
}
