package maniam;

/**
 * Alarm setting and block list calls.
 */
class SettingCalls {
	static void register(ManiaServer s) {
	}
}
