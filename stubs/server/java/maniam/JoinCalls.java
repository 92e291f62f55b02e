package maniam;

/**
 * Sign-up and login calls (issue: the app starts).
 */
class JoinCalls {
	static void register(ManiaServer s) {
	}
}
