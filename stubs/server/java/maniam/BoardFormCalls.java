package maniam;

/**
 * Board writing calls.
 */
class BoardFormCalls {
	static void register(ManiaServer s) {
	}
}
