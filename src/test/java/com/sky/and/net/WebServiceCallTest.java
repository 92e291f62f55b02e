/*
 * Robolectric tests that send a call through SkyWebServiceCaller.webServiceAction to a ManiaServer
 * and check what reaches the callback. The callback stores the result map, stamped with the code,
 * and the sent map in the shared array got, while await pumps the main looper until got[0] is
 * filled.
 */
package com.sky.and.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sky.and.data.SkyDataMap;

import maniam.ManiaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceCallTest {
	private final SkyDataMap[] got = new SkyDataMap[2];
	private final WebServiceCallback cb = (module, id, code, result, param) -> {
		// The code goes into the result map so that a test reads it back with getAsInt("CODE").
		result.put("CODE", code);
		got[0] = result;
		got[1] = param;
	};

	private void await() throws InterruptedException {
		// The wait is bounded at 500 rounds of 20 ms, about 10 seconds, and ends as soon as the
		// callback has stored a result.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			// Running the main looper's queued work lets a callback posted to the main thread run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void answerReachesCallbackWithCodeAndSentMap() throws Exception {
		ManiaServer.start();
		SkyDataMap param = new SkyDataMap();
		param.put("MNA_CD", "053");
		param.put("DEV_ID", "no-such-device");
		SkyWebServiceCaller.webServiceAction(cb, "maniam", "getMyInfoWithDevid", param, false);
		await();
		assertEquals(-1, got[0].getAsInt("CODE"));
		assertSame(param, got[1]);
	}

	@Test
	public void deadPortGivesMinus100() throws Exception {
		ManiaServer server = ManiaServer.start();
		server.setOnline(false);
		try {
			SkyWebServiceCaller.webServiceAction(cb, "maniam", "getStarUpInfo", new SkyDataMap(), false);
			await();
		} finally {
			// Done in finally, so the server is back online even when the call or the wait throws.
			server.setOnline(true);
		}
		assertEquals(-100, got[0].getAsInt("CODE"));
	}
}
