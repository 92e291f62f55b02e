package com.sky.and.mania;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.net.PushService;
import com.sky.and.net.SkyWebServiceCaller;

import maniam.ManiaServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Runs the app from its manifest under Robolectric against the replacement server, started once
 * per JVM. The main looper is paused: these helpers idle it while the server's answers, posted
 * from the callers' threads, come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final AtomicInteger uniq = new AtomicInteger();
	protected ManiaServer server;
	protected Application app;

	@Before
	public void startServer() {
		server = ManiaServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** A name no other test used, at most 8 characters. */
	protected static String uniq(String prefix) {
		return prefix + uniq.incrementAndGet() + (System.nanoTime() / 1000 % 100);
	}

	/** Idles the main looper until cond holds; fails after 10 seconds. */
	protected void until(BooleanSupplier cond) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a non-null value. */
	protected <T> T await(Supplier<T> get) {
		Object[] box = new Object[1];
		until(() -> (box[0] = get.get()) != null);
		@SuppressWarnings("unchecked") T t = (T) box[0];
		return t;
	}

	/** Idles for a while, letting pending answers arrive. */
	protected void settle() {
		long end = System.currentTimeMillis() + 300;
		until(() -> System.currentTimeMillis() > end);
	}

	/** Launches the app the way the launcher does: the manifest's launcher activity. */
	protected Activity launch() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", i);
		return start(i);
	}

	/** Creates and resumes the activity the intent names. */
	protected Activity start(Intent i) {
		try {
			@SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
			return Robolectric.buildActivity(c, i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the app starts, created and resumed; it must be of class c. */
	protected <T extends Activity> T next(Class<T> c) {
		Intent i = await(() -> shadowOf(app).getNextStartedActivity());
		if (!c.getName().equals(i.getComponent().getClassName())) throw new AssertionError("started " + i.getComponent().getClassName() + ", not " + c.getName());
		return c.cast(start(i));
	}

	/** Clicks the view and lets the app answer. */
	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A call to the server the way the app sends it, from this thread. */
	protected static SkyDataMap call(String id, SkyDataMap p) {
		return SkyWebServiceCaller.callSyncWebService("maniam", id, p);
	}

	/**
	 * Signs this device up as a new member the way JoinForm does on success: regNewWithDevid, my
	 * info stored, then the push id registered (doPutIdProcess).
	 */
	protected SkyDataMap signUp(String nick) {
		SkyDataMap r = call("regNewWithDevid", map("MNA_CD", "053", "NICK", nick, "SEX", "M", "AGE", "24", "EML", nick + "@mania.test",
				"PWD", "pw", "PWD_CHK", "pw", "USR_FLG", "NOR", "DEV_ID", doc.git().getDevId()));
		doc.git().setMyInfo(r.getAsSkyMap("myinfo"));
		doc.git().doPutIdProcess();
		return doc.git().getMyInfo();
	}

	/** Runs the push service the app started, and waits until the daemon knows this user. */
	protected void startPush() {
		Intent i = await(() -> shadowOf(app).getNextStartedService());
		Robolectric.buildService(PushService.class, i).create().startCommand(0, 1);
		String me = doc.git().getMyInfo().getAsString("USR_SEQ");
		until(() -> server.daemon.isConnected(me));
	}

	/** Another member, on another device: the map holds its USR_SEQ and NICK. */
	protected static SkyDataMap member(String nick) {
		SkyDataMap r = call("regNewWithDevid", map("MNA_CD", "053", "NICK", nick, "SEX", "F", "AGE", "30", "EML", nick + "@mania.test",
				"PWD", "pw", "PWD_CHK", "pw", "USR_FLG", "NOR", "DEV_ID", "dev-" + nick));
		return r.getAsSkyMap("myinfo");
	}

	/** The base parameters of a member's call (what getBaseParam gives on its device). */
	protected static SkyDataMap as(SkyDataMap member, Object... kv) {
		SkyDataMap m = map(kv);
		m.put("MNA_CD", "053");
		m.put("USR_SEQ", member.getAsString("USR_SEQ"));
		return m;
	}

	protected static SkyDataMap map(Object... kv) {
		SkyDataMap m = new SkyDataMap();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** All text shown in the view tree, one piece a line. */
	protected static String visibleText(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(visibleText(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
