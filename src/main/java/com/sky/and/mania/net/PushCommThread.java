/*
 * Reads SkyDataMaps from one TCP connection to the push daemon, on a thread started by its own
 * constructor. A "SEND" message whose __RMK map has SEP_WHAT is answered with a SEND reply, and
 * the map then goes to PushProcessor. A read failure calls terminate, which stops the loop, closes
 * and clears comm, and tells the owning PushServiceThread through commTerminated.
 */
package com.sky.and.mania.net;

import android.util.Log;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.acts.talk.PushProcessor;
import com.sky.and.net.TcpComm;

import java.net.Socket;

public class PushCommThread extends Thread {

	public String tag = "PushServiceALL";
	
	private TcpComm comm = null;
	private boolean isRunning = true;
	private PushServiceThread base = null;
	
	
	
	public TcpComm getComm() {
		return comm;
	}
	
	public PushCommThread(Socket s, PushServiceThread base) throws Exception {
		this.base = base;
		try {
			this.comm = new TcpComm(s);
		} catch (Exception e) {
			this.comm = null;
			throw e;
		}
		// Runs only after TcpComm was built, so a failed constructor leaves no thread running.
		this.start();
	}
	
	/**
	 * This can run from the reader thread and from PushServiceThread, and each call reaches
	 * commTerminated.
	 */
	public void terminate() {
		isRunning = false;
		if (this.comm != null)
			this.comm.close();
		this.comm = null;
		base.commTerminated();
	}
	
	public boolean isConnected() {
		// terminate may clear the field from another thread, so one read of it is used.
		TcpComm comm = this.comm;
		return (comm == null) ? false : comm.isConnected();
	}

	@Override
	public void run() {
		SkyDataMap datamap,pushData;
		while(isRunning) {
			try {
				datamap = this.comm.getDataMap();
			} catch (Exception e) {
				Log.d(tag, "Closing.....");
				terminate();
				// isRunning is now false, so continue ends the loop.
				continue;
			}
			Log.d(tag, "Recieved... : " + datamap);
			if (datamap.isEqual("__CK", "SEND")) {
				pushData = datamap.getAsSkyMap("__RMK");
				if (pushData != null && pushData.checkSt("SEP_WHAT")) {
					SkyDataMap send = new SkyDataMap();
					send.put("__CK", "SEND");
					send.put("__MK", "MK");
					send.put("__PK", new SkyDataMap());
					try {
						// A failed reply is ignored, and the push is still processed.
						this.comm.sendDataMap(send);
					} catch (Exception ignore) {}
					PushProcessor.git().doProcessForGcm(pushData);
				}
			}
		}
		
		Log.d(tag, "Ending.... MuchatServiceCommThread ...");
	}

}
