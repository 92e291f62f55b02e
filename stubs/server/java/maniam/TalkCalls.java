package maniam;

/**
 * Talk and push calls.
 */
class TalkCalls {
	static void register(ManiaServer s) {
	}
}
