package maniam;

/**
 * One-line wall, movies, Q&A, notices and app list calls.
 */
class EtcCalls {
	static void register(ManiaServer s) {
	}
}
