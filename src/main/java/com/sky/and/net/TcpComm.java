package com.sky.and.net;

import com.sky.and.data.SkyDataMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One push daemon connection. A frame is a 4-byte big-endian length and the UTF-8 trans string of
 * a map, both ways.
 */
public class TcpComm {
	private Socket sock = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	/** Cleared on close and on a failed read or write; Socket.isConnected stays true after those. */
	private volatile boolean connected = true;

	public TcpComm(Socket s) throws IOException {
		sock = s;
		in = new DataInputStream(s.getInputStream());
		out = new DataOutputStream(s.getOutputStream());
	}

	/**
	 * Blocks until a whole frame arrives; throws, never returns null, on end of stream or close.
	 */
	public SkyDataMap getDataMap() throws Exception {
		try {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			SkyDataMap map = new SkyDataMap();
			map.parseFromTransSt(new String(b, "UTF-8"));
			return map;
		} catch(Exception e) {
			connected = false;
			throw e;
		}
	}

	/**
	 * Synchronized: the reader thread sends acks while the service thread sends MYINFO and ACK.
	 */
	public synchronized void sendDataMap(SkyDataMap map) throws Exception {
		try {
			byte[] b = map.toTransString().getBytes("UTF-8");
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		} catch(Exception e) {
			connected = false;
			throw e;
		}
	}

	/** Closing the socket also wakes a blocked getDataMap. */
	public void close() {
		connected = false;
		try {
			sock.close();
		} catch(IOException ignore) {}
	}

	public boolean isConnected() {
		return connected && sock.isConnected() && !sock.isClosed();
	}
}
