/*
 * Keeps one push-daemon connection for the service. At start it connects once: with a network and
 * a stored PUT_ID row, it gets a daemon address from the "getNextDaemon" web call, opens a socket
 * wrapped in PushCommThread, and sends MYINFO. While connected it sends an ACK every ACT_LEAD_MIN
 * minutes. Once the connection is gone the loop ends without reconnecting, and, unless
 * terminateWithoutPause was used, base.pauseService stops the service.
 */
package com.sky.and.mania.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.net.TcpComm;

import java.net.Socket;

public class PushServiceThread extends Thread {
	// 30분마다 한번씩 돌자.
	private static final int ACT_LEAD_MIN = 30;
	// 연결 시도 대기시간(초)
	private static final int RECONNECT_LEAD_SEC = 20;	
	// 최대 재연결 시도 횟수.
	private static final int MAX_RECONNECT = 3;
	// 네트웍 변경시 실행 지연시간(초)
	private static final int NETWORK_FIRED_DELAY_SEC = 10;
	
	public String tag = "PushServiceALL";
	private PushService base = null;
	
	/**
	 * Set by connectToServer. Cleared by commTerminated from the comm thread and by failed sends
	 * here.
	 */
	private PushCommThread commt = null;
	/**
	 * A map with DAM_SEQ set is reused instead of calling getNextDaemon again.
	 */
	private SkyDataMap daminfo = null;
	private boolean isRuning = true;
	
	/**
	 * Decides whether run's end calls base.pauseService.
	 */
	private boolean withService = true;
	
	private boolean isCommConnected() {
		// The comm thread clears the field when it closes, so one read of it is used.
		PushCommThread commt = this.commt;
		return (commt == null) ? false : commt.isConnected();
	}
	
	/**
	 * interrupt cuts short the sleep in run, so the loop re-checks isRuning right away.
	 */
	public void terminateWithoutPause() {
		this.withService = false;
		PushCommThread commt = this.commt;
		if (commt != null)
			commt.terminate();
		isRuning = false;
		this.interrupt();
	}
	
	/**
	 * Leaves withService set, so the end of run still calls base.pauseService.
	 */
	public void terminate() {
		PushCommThread commt = this.commt;
		if (commt != null)
			commt.terminate();
		isRuning = false;
		this.interrupt();
	}
	
	public PushServiceThread(PushService base) {
		this.base = base;
		isRuning = true;
		start();
	}
	
	/**
	 * When not connected this stops the loop, so the thread ends and, with withService set, pauses
	 * the service.
	 */
	public boolean chkConnection() {
		if (isCommConnected()) {
			Log.d(tag, "채크 해보라고? 연결되어 있어요~~ ");
			return true;
		} else {
			// 이건 정상적인 네트웍이 아니면 그냥 루프를 빠저나간다.
			this.isRuning = false;
			this.interrupt();
			Log.d(tag, "어 이거 러닝도 안하고 있고 연결도 없어 좀비네~~~ ");
			return false;
		}
	}
	
	
	@Override
	public void run() {
		conectToPushDaemon();
		
		boolean dstatus = false;
		while (isRuning) {
			if (isCommConnected()) {
				Log.d(tag, "연결되어 있으니 Acting 합니다.");
				// The result of doAct only affects the log. A failed ACK already cleared commt, so
				// the next check ends the loop.
				dstatus = doAct();
				if (dstatus) {
					Log.d(tag, "연결되어 있으니 슬립을 시작합니다. ACT_LEAD_MIN 분 " + ACT_LEAD_MIN);
				}
				try {
					// 30 × 60 × 1000 = 1,800,000 ms. An interrupt from commTerminated or terminate
					// ends it early, and the exception is swallowed.
					sleep(ACT_LEAD_MIN * 60 * 1000L);
				} catch (Exception n) {
				}
			} else {
				// There is no reconnect here, so a failed first connect ends the thread at its
				// first check.
				isRuning = false;
				continue;
			}
		}
		
		if (withService)
			base.pauseService();
		
		Log.d(tag, "Ending muchat service thread.....");
	}
	
	private void conectToPushDaemon() {
		Log.d(tag, "private void coonectTo Push Daemon()");
		if (commt != null) {
			commt.terminate();
			commt = null;
		}
		
		if (!hasNetworkConnection()) {
			Log.d(tag, "no network connection");
		} else {
			SkyDataMap send, result;
			// These base parameters are sent as the MYINFO payload once PUT_ID is added.
			SkyDataMap putmap = doc.git().getBaseParam();
			SkyDataMap putid = DbHelper.getInstance().selectForMap("selectPutId");
			// Without a stored PUT_ID, commt stays null and run ends at its first check.
			if (putid == null) {
				Log.d(tag, "내 정보가 제대로 없네요 커넥트 못합니다.");
				if (commt != null)
					commt.terminate();
				commt = null;
			} else {
				if (daminfo == null || !daminfo.checkSt("DAM_SEQ")) {
					result = SkyWebServiceCaller.callSyncWebService("maniam", "getNextDaemon", new SkyDataMap());
					// A ResultCode other than 1 returns without connecting, and daminfo stays
					// unset.
					if (result.getAsInt("ResultCode") != 1) {
						Log.d(tag, "접속 데몬 정보를 얻어오지 못했습니다.");
						return;
					}
					daminfo = result.getAsSkyMap("daminfo");
				}
				
				if (daminfo == null) {
					Log.d(tag, "접속 데몬 정보를 얻어오지 못했습니다. 두번째 케이스");
				} else {
					Log.d(tag, daminfo.toString());
					if (!connectToServer(daminfo)) {
						Log.d(tag, "접속 실패~~~!!");
						if (commt != null)
							commt.terminate();
						commt = null;
					} else {
						// 정상적으로 연결 되니 정보를 보낸다.
						putmap.put("PUT_ID", putid.getAsString("PUT_ID"));
						// MYINFO is sent only when checkSt accepts the PUT_ID value read from the
						// database row.
						if (putmap.checkSt("PUT_ID")) {
							send = new SkyDataMap();
							send.put("__CK", "MYINFO");
							send.put("__MK", "MQ");
							send.put("__PK", putmap);
							sendDataMap(send);
						}
					}
				}
			}
		}
	}

	
	
	
	/**
	 * The context comes from the service's Application. No active network, or one that is neither
	 * connected nor connecting, gives false.
	 */
	private boolean hasNetworkConnection() {
		// A network that is still connecting counts as available.
		ConnectivityManager cm = (ConnectivityManager) base.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	private boolean connectToServer(SkyDataMap daminfo) {
		// The daemon address comes from the DAM_IP and DAM_POT keys of the getNextDaemon result.
		String ip = daminfo.getAsString("DAM_IP");
		int port = daminfo.getAsInt("DAM_POT");
		Socket sock;
		try {
			sock = new Socket(ip, port);
			// The new PushCommThread starts reading as soon as it is constructed.
			commt = new PushCommThread(sock, this);
			return true;
		} catch (Exception e) {
			Log.d(tag, "Error in connection....");
			commt = null;
			return false;
		}
	}
	
	/**
	 * Called from PushCommThread.terminate. The interrupt wakes run from its 30-minute sleep, so a
	 * lost connection ends the loop without waiting.
	 */
	public void commTerminated() {
		this.commt = null;
		this.interrupt();
	}
	
	/**
	 * A dead or disconnected comm thread, or a send that throws, gets terminated and cleared, and
	 * the call returns false.
	 */
	public boolean sendDataMap(SkyDataMap datamap) {
		TcpComm comm;
		// The comm thread clears the field when it closes, so one read of it is used throughout.
		PushCommThread commt = this.commt;
		if (commt == null) {
			return false;
		} else {
			if (!commt.isAlive() || !commt.isConnected()) {
				commt.terminate();
				this.commt = null;
				return false;
			}
			comm = commt.getComm();
			try {
				comm.sendDataMap(datamap);
				return true;
			} catch (Exception e) {
				Log.d(tag, "Error IN Sending....!!!");
				commt.terminate();
				this.commt = null;
				return false;
			}
		}
	}
	
	/**
	 * Sends a keepalive ACK with an empty __PK map. Its result is the send result, so false means
	 * the connection was dropped.
	 */
	private boolean doAct() {
		Log.d(tag, "private void doAct()");
		SkyDataMap send = new SkyDataMap();
		send.put("__CK", "ACK");
		send.put("__MK", "MQ");
		send.put("__PK", new SkyDataMap());
		return sendDataMap(send);
	}
}
