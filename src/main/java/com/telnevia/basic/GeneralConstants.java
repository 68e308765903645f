/*
 * Holds shared string constants: an intent extra key and a broadcast action for app foreground
 * changes, app type names, and MMKV storage keys.
 */
package com.telnevia.basic;

public interface GeneralConstants {

	interface ExtraKeys {
		String IS_APP_FOREGROUND = "app_active_state";
	}

	interface Action {
		String APP_ACTIVE_STATE_CHANGE = "com.telnevia.basic.APP_ACTIVE_STATE_CHANGE";
	}

	interface AppType {
		String FULL = "full";
		String ENTERPRISE = "enterprise";
		String GOOGLE_PLAY = "googlePlay";
	}

	interface MMKVKeys {

		String MMKV_KEY_LOCALE_INFO = "locale_info";

		String LOGIN_USER = "app_login_user";

		String LOGIN_RECORDS = "last_login_records";

	}

}
