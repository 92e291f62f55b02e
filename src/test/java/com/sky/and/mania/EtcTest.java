/*
 * Robolectric tests that drive the slide-menu screens of a newly signed-up member against the
 * in-process test server, whose `server.store` tables are both seeded and checked. Each test
 * creates other members or posts through `call`/`post`, reaches its screen through `home()` and
 * `menu`, and then waits on views with `until`/`await` before asserting on UI text, started
 * intents, the local database and server rows. The private helpers read the menu badges, fetch my
 * newest wall line, count local alarm rows and register a fake installed app, so tests can check
 * what the screens change.
 */
package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.common.NotiPop;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.cont.Contents;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.mania.acts.etcs.Notices;
import com.sky.and.mania.acts.etcs.QA;
import com.sky.and.mania.acts.etcs.QAForm;
import com.sky.and.mania.acts.etcs.Suggest;
import com.sky.and.mania.acts.oneln.OneLine;

import maniam.EtcCalls;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Issue 10's jobs as a new member runs them from the slide menu: the one-line wall, movies, Q&A,
 * notices and recommended apps.
 */
public class EtcTest extends AppTest {

	@Test
	public void oneLineWall() throws Exception {
		SkyDataMap you = member(uniq("y"));
		String p = uniq("l") + "-";
		// Twenty-one lines from another member fill more than one page, so the first load should
		// show 20 with the newest, p+21, in the last row.
		for (int i = 1; i <= 21; i++) call("sendOneline", as(you, "CNT", p + i));
		OneLine a = menu(home(), "인삿말", OneLine.class);
		ListView lst = a.findViewById(R.id.lstMain);
		until(() -> lst.getCount() > 0);
		assertEquals(20, lst.getCount());
		assertTrue(visibleText(rows(lst).get(19)).contains(p + 21));
		// The trailing newline ends the row text, so lines such as p+10 or p+21, which start with
		// p+1, are not taken for the oldest line.
		assertNull(row(lst, p + 1 + "\n"));
		// A pull loads the older page, which brings back p+1.
		a.onRefresh();
		until(() -> lst.getCount() > 20);
		assertNotNull(row(lst, p + 1 + "\n"));
		// A pull that fails stops the spinner.
		failedPullStopsSpinner(a);

		type(a, R.id.etCnt, p + "hi");
		click(a, R.id.butSend);
		// A row of my own carries a visible delete button, and later steps use it.
		View mine = await(() -> row(lst, p + "hi"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.butDel).getVisibility());
		click(a, R.id.butEmo);
		((ViewGroup) rows(a.findViewById(R.id.lstEmo)).get(0)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layIvEtc).getVisibility());
		click(a, R.id.butSend);
		// Waits until my newest server line has an EMO_CD, then checks which emoticon was stored.
		until(() -> lastOnl(a).checkSt("EMO_CD"));
		assertEquals("e01", lastOnl(a).getAsString("EMO_CD"));
		pickGallery(a, R.id.butPlus, 0x3366cc);
		click(a, R.id.butSend);
		until(() -> lastOnl(a).checkSt("FIL_SEQ"));
		// An image line stores its file under "tlk", keyed by the line's FIL_SEQ.
		assertNotNull(server.store.file("tlk", lastOnl(a).getAsString("FIL_SEQ")));

		row(lst, p + "hi").findViewById(R.id.butDel).performClick();
		until(() -> "인삿말을 삭제 하였습니다.".equals(lastToast()));
		assertNull(row(lst, p + "hi"));
		// Deleting removes the row on screen and the ONL row on the server.
		assertNull(server.store.find("ONL", "CNT", p + "hi"));

		// The sender's picture opens OneMemberView for that member's USR_SEQ.
		row(lst, p + 21).findViewById(R.id.ivUsrYouImg).performClick();
		OneMemberView prof = next(OneMemberView.class);
		assertEquals(you.getAsString("USR_SEQ"), prof.getIntent().getStringExtra("TAR_SEQ"));
		until(() -> visibleText(prof.getWindow().getDecorView()).contains(you.getAsString("NICK")));

		// The store is held locked while my row is flagged BAD_YN=Y, so the change is made as one
		// step against the running server.
		synchronized (server.store) {
			server.store.user(doc.git().getMyInfo().getAsString("USR_SEQ")).put("BAD_YN", "Y");
		}
		type(a, R.id.etCnt, p + "bad");
		click(a, R.id.butSend);
		// A flagged member's send closes the screen with the suspension toast and saves nothing.
		until(a::isFinishing);
		assertEquals("불량 이용자 혹은 불량 장비라 이용 정지 되었습니다.", lastToast());
		assertNull(server.store.find("ONL", "CNT", p + "bad"));
	}

	@Test
	public void movies() {
		SkyDataMap you = member(uniq("m"));
		String mov = uniq("mv"), cnt = uniq("post");
		post(you, cnt, "MDAS", list(map("MDA_KND_CD", "MOV", "MOV_ID", mov)));
		Contents a = menu(home(), "동영상", Contents.class);
		ListView lst = a.findViewById(R.id.lstMain);
		until(() -> lst.getCount() > 0);
		View cells = rows(lst).get(0);
		cells.findViewWithTag("ivImg0").performClick();
		// The thumbnail starts a VIEW intent whose data ends with the movie id.
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertTrue(play.getDataString().endsWith(mov));
		cells.findViewWithTag("butBoard0").performClick();
		// The post button starts BoardView for a result, and starting that intent shows the post's
		// content.
		ShadowActivity.IntentForResult post = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BoardView.class.getName(), post.intent.getComponent().getClassName());
		Activity view = start(post.intent);
		until(() -> visibleText(view.getWindow().getDecorView()).contains(cnt));
	}

	@Test
	public void qa() {
		SkyDataMap you = member(uniq("q"));
		String yours = uniq("yq"), mine = uniq("mq");
		call("saveQa_cnt", as(you, "CNT", yours));
		QA a = menu(home(), "Q&A", QA.class);
		// The list should contain this seeded question. Its answer stays GONE until the row is
		// tapped.
		View seed = await(() -> row(shown(a), "인삿말에 사진을 올릴 수 있나요?"));
		assertNotNull(row(shown(a), yours));
		assertEquals(View.GONE, seed.findViewById(R.id.tvAns).getVisibility());
		seed.findViewById(R.id.layRow).performClick();
		assertTrue(visibleText(row(shown(a), "인삿말에 사진을")).contains("입력창 왼쪽의 + 버튼으로"));

		// The My tab holds only my questions, so the other member's is gone.
		click(a, R.id.tabMyqa);
		settle();
		assertNull(row(shown(a), yours));
		click(a, R.id.hdrRight);
		ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		QAForm f = (QAForm) start(ask.intent);
		// An empty form only shows a toast and stays open.
		click(f, R.id.hdrRight);
		assertEquals("내용이 작성되지 않았습니다.", lastToast());
		assertFalse(f.isFinishing());
		type(f, R.id.etCnt, mine);
		click(f, R.id.hdrRight);
		until(f::isFinishing);
		assertEquals("Q&A가 작성되었습니다.", lastToast());
		// The saved BRD row belongs to me.
		assertEquals(doc.git().getMyInfo().getAsString("USR_SEQ"), server.store.find("BRD", "CNT", mine).getAsString("USR_SEQ"));
		// A canceled result is handed back to QA, after which the My tab shows the new question
		// and the All tab shows both.
		shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		await(() -> row(shown(a), mine));
		assertNull(row(shown(a), yours));
		click(a, R.id.tabAllqa);
		await(() -> row(shown(a), yours));
		assertNotNull(row(shown(a), mine));
	}

	/** The list of the Q&A page the pager shows. */
	private static ListView shown(QA a) {
		// Finds the fragment view at the pager's current index and returns its list.
		return a.getFragmentView(((ViewPager) a.findViewById(R.id.pager)).getCurrentItem()).findViewById(R.id.lstMain);
	}

	@Test
	public void notices() throws Exception {
		Board home = home();
		startPush();
		String tit = uniq("tit"), cnt = uniq("notice");
		String seq = EtcCalls.addNotice(server, tit, cnt).getAsString("BRD_SEQ");
		// The notification id is 405211 plus the notice's sequence, so seq "12" gives 405223.
		int notiNum = 405211 + Integer.parseInt(seq);
		await(() -> notis().getNotification(notiNum));
		NotiPop pop = next(NotiPop.class);
		// The push also opened a NotiPop and wrote one local alarm row for the notice.
		assertEquals(1, alarms(seq));

		Notices list = menu(home, "공지사항", Notices.class);
		ListView lst = list.findViewById(R.id.lstMain);
		View r = await(() -> row(lst, tit));
		r.findViewById(R.id.layRow).performClick();
		NoticeView v = next(NoticeView.class);
		assertEquals(tit, text(v, R.id.hdrTitle));
		String url = shadowOf((WebView) v.findViewById(R.id.wvCont)).getLastLoadedUrl();
		assertTrue(url.endsWith("BRD_SEQ=" + seq));
		// Fetches the URL that the WebView loaded and decodes it as UTF-8 to check that the page
		// serves the notice body.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(cnt));
		}
		// Viewing the notice clears its alarm rows and cancels its notification.
		assertEquals(0, alarms(seq));
		assertNull(notis().getNotification(notiNum));

		// The earlier popup still shows the title, and its open button leads to the same notice
		// URL.
		assertTrue(visibleText(pop.getWindow().getDecorView()).contains(tit));
		click(pop, R.id.butOpen);
		NoticeView fromPush = next(NoticeView.class);
		assertEquals(tit, text(fromPush, R.id.hdrTitle));
		assertTrue(shadowOf((WebView) fromPush.findViewById(R.id.wvCont)).getLastLoadedUrl().endsWith("BRD_SEQ=" + seq));
	}

	@Test
	public void suggestedApps() {
		Board home = home();
		startPush();
		String name = uniq("app"), pkg = "com.test." + name;
		EtcCalls.addApp(server, name, pkg, "새 앱");
		next(NotiPop.class);
		await(() -> notis().getNotification(605211));
		// The ternary passes null while the badge is not yet "N", the same way the other `await`
		// calls keep waiting on a null row.
		await(() -> "N".equals(badge(home, "앱 추천")) ? true : null);
		// With a launcher activity registered, tapping this app's row launches it instead of
		// opening the store.
		installWithLauncher("com.sky.and.memo");

		Suggest a = menu(home, "앱 추천", Suggest.class);
		ListView lst = a.findViewById(R.id.lstMain);
		await(() -> row(lst, name));
		assertNotNull(row(lst, "스카이 메모"));
		assertNull(row(lst, "관심사가 같은 친구들과 만나는 커뮤니티"));
		// Opening the list clears the menu badge, the local unread count and the notification.
		assertEquals("", badge(a, "앱 추천"));
		assertEquals(0, DbHelper.getInstance().selectForMap("getBadgeInfo").getAsInt("APP_UN_RED_NUM"));
		assertNull(notis().getNotification(605211));

		row(lst, "스카이 메모").findViewById(R.id.layRow).performClick();
		assertEquals("com.sky.and.memo", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		row(lst, name).findViewById(R.id.layRow).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		// No store app on this device: the store's web page.
		assertEquals("https://play.google.com/store/apps/details?id=" + pkg, store.getDataString());
		click(a, R.id.butKaKao);
		// The share button's started intent wraps the real share intent in EXTRA_INTENT, and its
		// text links to this app's store page.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
	}

	/** A new member on this device at the home board. */
	private Board home() {
		// Signs up a fresh member, launches the app and waits for the home Board before returning
		// it.
		signUp(uniq("me"));
		launch();
		Board b = next(Board.class);
		settle();
		return b;
	}

	/** The badge text shown beside a menu entry. */
	private static String badge(Activity a, String label) {
		ViewGroup menu = a.findViewById(R.id.layMenu);
		// Scans the menu rows for the matching label. A hidden badge reads as "", and an unknown
		// label fails the test.
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.tvMenu)).getText().toString())) {
				TextView b = row.findViewById(R.id.tvBadge);
				return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
			}
		}
		throw new AssertionError("no menu " + label);
	}

	/** My newest line on the server. */
	private SkyDataMap lastOnl(Activity a) {
		// Takes the last row with my USR_SEQ as the newest line, relying on the store keeping
		// insertion order.
		SkyDataList mine = server.store.findAll("ONL", "USR_SEQ", doc.git().getMyInfo().getAsString("USR_SEQ"));
		return mine.get(mine.size() - 1);
	}

	/** Local alarm rows of that post. */
	private static int alarms(String relSeq) {
		// COUNT(*) always returns one row, so moving to it and reading column 0 gives the count.
		// The cursor is closed by try-with-resources.
		try (android.database.Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM BAS_ALM WHERE REL_SEQ = ?", new String[] { relSeq })) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** Installs a package whose launcher activity getLaunchIntentForPackage finds. */
	private void installWithLauncher(String pkg) {
		// Registers the package, then answers MAIN/LAUNCHER intents for that package with an
		// activity named pkg + ".Main", which lets a launch intent resolve.
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
	}
}
