package maniam;

/**
 * My info and member calls.
 */
class MemberCalls {
	static void register(ManiaServer s) {
	}
}
