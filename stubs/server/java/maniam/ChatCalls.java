package maniam;

/**
 * Chat channel calls.
 */
class ChatCalls {
	static void register(ManiaServer s) {
	}
}
