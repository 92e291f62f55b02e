package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.net.PushService;
import com.sky.and.net.SkyWebServiceCaller;

import maniam.ManiaServer;
import maniam.Store;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
	public void startServer() throws IOException {
		// Robolectric's native runtime fills its JNI class table on the first call that needs it
		// (decoding from a file descriptor, say), with the JNIEnv that the last caller left in one
		// global: two threads decoding at once, as the main thread and the image loader do, can
		// run it on the other thread's JNIEnv and abort the JVM. One decode here fills it first.
		try (FileInputStream none = new FileInputStream("/dev/null")) {
			BitmapFactory.decodeFileDescriptor(none.getFD());
		}
		server = ManiaServer.start();
		app = RuntimeEnvironment.getApplication();
		// A previous test's screen is never the current one.
		CommonActivity.setCurrentAct(null);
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

	/** A test step that may throw. */
	protected interface Step {
		void run() throws Exception;
	}

	/** Runs r while the server's HTTP port is closed, as on a dead network. */
	protected void offline(Step r) throws Exception {
		server.setOnline(false);
		try {
			r.run();
		} finally {
			server.setOnline(true);
		}
	}

	/** A pull on a's swype while offline shows the network error and stops the spinner. */
	protected <A extends Activity & SwipeRefreshLayout.OnRefreshListener> void failedPullStopsSpinner(A a) throws Exception {
		SwipeRefreshLayout swype = a.findViewById(R.id.swype);
		offline(() -> {
			swype.setRefreshing(true);
			a.onRefresh();
			until(() -> "인터넷 연결이 원할하지 않습니다.\n잠시후 시도해 주십시요.".equals(lastToast()));
		});
		assertFalse(swype.isRefreshing());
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

	/** The intent of the next activity the app starts. */
	protected Intent started() {
		return await(() -> shadowOf(app).getNextStartedActivity());
	}

	/** The next activity the app starts, as a controller created and resumed; it must be of class c. */
	protected <T extends Activity> ActivityController<T> nextController(Class<T> c) {
		Intent i = started();
		if (!c.getName().equals(i.getComponent().getClassName())) throw new AssertionError("started " + i.getComponent().getClassName() + ", not " + c.getName());
		return Robolectric.buildActivity(c, i).setup();
	}

	/** The next activity the app starts, created and resumed; it must be of class c. */
	protected <T extends Activity> T next(Class<T> c) {
		return nextController(c).get();
	}

	/** Hands the finished screen's result to the one that started it with req. */
	protected static void result(Activity from, Intent req, Activity done) {
		shadowOf(from).receiveResult(req, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Clicks the view and lets the app answer. */
	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view and lets pending answers arrive. */
	protected void tap(View v) {
		v.performClick();
		settle();
	}

	/** Taps the view under root that shows text, or its nearest parent that listens for clicks. */
	protected void tap(View root, String text) {
		View v = find(root, text);
		assertNotNull("no " + text, v);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		tap(v);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the item of that label in the (menu) dialog shown last. */
	protected void pick(String label) {
		tap(dialog().getWindow().getDecorView(), label);
	}

	protected void pick(int label) {
		pick(app.getString(label));
	}

	/** The confirm dialog once it shows (the wait popup is an AlertDialog too, and not it). */
	protected AlertDialog confirmShown() {
		return await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
		});
	}

	/** Answers yes to the confirm dialog. */
	protected void yes() {
		tap(confirmShown().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Opens the slide menu and taps the entry of that label; the screen it starts. */
	protected <T extends Activity> T menu(Activity from, String label, Class<T> c) {
		click(from, R.id.hdrMenu);
		tap(from.findViewById(R.id.layMenu), label);
		return next(c);
	}

	/** Taps the button, picks the gallery in its menu and answers the picker with a small PNG. */
	protected void pickGallery(Activity a, int button, int rgb) throws IOException {
		click(a, button);
		pick(R.string.menu_gallery);
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, req.intent.getAction());
		File png = new File(app.getCacheDir(), uniq("g") + ".png");
		Files.write(png.toPath(), Store.png(rgb, 64, 64));
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		settle();
	}

	/** Taps the button, picks a Drive file in its menu and answers the Drive picker with that file. */
	protected void pickDrive(Activity a, int button, String resId, String title) {
		click(a, button);
		pick(R.string.menu_google_pick_file);
		assertNotNull(shadowOf(a).getLastIntentSenderRequest());
		shadowOf(a).callOnActivityResult(45462, Activity.RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, new DriveId(resId, title, true)));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The drawable resource the image view shows. */
	protected static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The children of a layout, or the rows of a list as laid out on a tall screen. */
	protected static List<View> rows(View l) {
		if (l instanceof ListView) {
			l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
			l.layout(0, 0, 480, 6000);
		}
		List<View> r = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) l).getChildCount(); i++) r.add(((ViewGroup) l).getChildAt(i));
		return r;
	}

	/** The first row (see rows) whose shown text holds text, or null. */
	protected static View row(View l, String text) {
		for (View v : rows(l)) if (visibleText(v).contains(text)) return v;
		return null;
	}

	protected static View lastRow(ListView l) {
		List<View> r = rows(l);
		return r.get(r.size() - 1);
	}

	protected static SkyDataMap item(ListView l, int i) {
		return (SkyDataMap) l.getAdapter().getItem(i);
	}

	protected static SkyDataMap last(ListView l) {
		return item(l, l.getAdapter().getCount() - 1);
	}

	protected ShadowNotificationManager notis() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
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

	/** A post saved the way BoardForm saves it; kv adds fields. Its BRD_SEQ. */
	protected static String post(SkyDataMap who, String cnt, Object... kv) {
		SkyDataMap p = as(who, "BRD_KND_CD", "BRD", "CNT", cnt, "SUV_YN", "N", "MDAS", new SkyDataList());
		p.putAll(map(kv));
		return call("saveBoard", p).getAsString("BRD_SEQ");
	}

	protected static SkyDataList list(SkyDataMap... ms) {
		SkyDataList l = new SkyDataList();
		for (SkyDataMap m : ms) l.add(m);
		return l;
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
