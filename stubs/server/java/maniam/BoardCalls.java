package maniam;

/**
 * Board reading calls.
 */
class BoardCalls {
	static void register(ManiaServer s) {
	}
}
