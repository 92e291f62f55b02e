package maniam;

import com.sky.and.data.SkyDataMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The push daemon: TCP frames of a 4-byte big-endian length and the UTF-8 trans string of a map.
 * A MYINFO frame binds the connection to __PK.USR_SEQ; send() writes {__CK:SEND, __RMK:map} to
 * that user's connection. ACK and answer frames are read and dropped.
 */
public class PushDaemon {
	private final ServerSocket server;
	private final Map<String, DataOutputStream> users = new HashMap<>();

	PushDaemon(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		Thread t = new Thread(this::accept, "push-daemon");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (true) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "push-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		String usr = null;
		try (DataInputStream in = new DataInputStream(s.getInputStream())) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				SkyDataMap frame = new SkyDataMap();
				frame.parseFromTransSt(new String(b, StandardCharsets.UTF_8));
				if (frame.isEqual("__CK", "MYINFO") && frame.getAsSkyMap("__PK") != null) {
					usr = frame.getAsSkyMap("__PK").getAsString("USR_SEQ");
					synchronized (users) {
						users.put(usr, out);
					}
				}
			}
		} catch (IOException e) {
			// closed
		} finally {
			synchronized (users) {
				if (usr != null) users.remove(usr);
			}
		}
	}

	/** Whether the user has a live push connection. */
	public boolean isConnected(String usrSeq) {
		synchronized (users) {
			return users.containsKey(usrSeq);
		}
	}

	/** Sends the map as a SEND frame to the user, when connected. */
	public void send(String usrSeq, SkyDataMap rmk) {
		DataOutputStream out;
		synchronized (users) {
			out = users.get(usrSeq);
		}
		if (out == null) return;
		byte[] b = Store.map("__CK", "SEND", "__RMK", rmk).toTransString().getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			try {
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			} catch (IOException e) {
				// the connection closes: serve() drops it
			}
		}
	}
}
