package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.board.BoardSatList;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;

import maniam.Store;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Issue 8: the board's jobs (browse, search, read, comment, leave) as a member runs them. */
public class BoardTest extends AppTest {
	private static final String GONE_MSG = "삭제된 게시글 이거나 존재하지 않는 게시글 입니다.";
	private ActivityController<Board> home;
	private IntentForResult opened;

	/** Starts the app on this signed-up device: a known device lands on the home Board. */
	private Board home() {
		launch();
		home = nextController(Board.class);
		settle();
		return home.get();
	}

	/** A vote post of everyone's, question cnt + "?", duplicates allowed when dup is Y. */
	private static String vote(SkyDataMap who, String cnt, String dup, String... exms) {
		SkyDataList l = new SkyDataList();
		for (String e : exms) l.add(map("CNT", e));
		return post(who, cnt, "SUV_YN", "Y", "SUV_CNT", cnt + "?", "SUV_TAR_CD", "ALL", "SUV_DUP_YN", dup, "SUV_LST", l);
	}

	private static SkyDataMap me() {
		return doc.git().getMyInfo();
	}

	private static String seq(SkyDataMap m) {
		return m.getAsString("USR_SEQ");
	}

	/** The list of the tab the pager shows. */
	private static ListView tabList(Board b) {
		return (ListView) b.getFragmentView(((ViewPager) b.findViewById(R.id.pager)).getCurrentItem()).findViewById(R.id.lstMain);
	}

	private String tabText(Board b) {
		settle();
		return visibleText(tabList(b));
	}

	/** Which of the posts w mine, bob and cat the tab shows, in its order. */
	private String order(Board b, String w) {
		String r = tabText(b);
		return Stream.of("mine", "bob", "cat").filter(n -> r.contains(w + " " + n + "\n")).sorted(Comparator.comparingInt(n -> r.indexOf(w + " " + n + "\n"))).collect(Collectors.joining(" "));
	}

	/** Waits until the image view shows a loaded picture of that width. */
	private void shows(ImageView iv, int width) {
		until(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == width);
	}

	/** Waits for a toast starting with text, then forgets the toasts. */
	private void toast(String text) {
		until(() -> lastToast() != null && lastToast().startsWith(text));
		ShadowToast.reset();
	}

	/** Answers the confirm dialog with yes, then waits for the toast. */
	private void yes(String toast) {
		yes();
		toast(toast);
	}

	/** Writes a comment and sends it. */
	private void say(Activity a, String cnt) {
		type(a, R.id.etCnt, cnt);
		click(a, R.id.butSat);
	}

	private void search(Board b, String token) {
		click(b, R.id.hdrSearch);
		((EditText) dialog().findViewById(R.id.etToken)).setText(token);
		tap(dialog().findViewById(R.id.butSearch));
	}

	/** Taps the row that holds text: BoardView opens for a result in the ALL tab's band. */
	private BoardView open(Board b, String text) {
		row(tabList(b), text).findViewById(R.id.layRow).performClick();
		opened = shadowOf(b).getNextStartedActivityForResult();
		assertEquals(100023, opened.requestCode);
		shadowOf(app).getNextStartedActivity();
		BoardView v = (BoardView) start(opened.intent);
		shadowOf(v).setIsTaskRoot(false);
		settle();
		return v;
	}

	@Test
	public void browse() {
		String w = uniq("w");
		SkyDataMap bob = member(uniq("bob")), cat = member(uniq("cat"));
		signUp(uniq("me"));
		post(me(), w + " mine");
		String bobs = post(bob, w + " bob"), cats = post(cat, w + " cat");
		call("doFriend", as(me(), "TAR_SEQ", seq(bob)));
		call("addFace", as(bob, "BRD_SEQ", bobs));
		call("addSat", as(bob, "BRD_SEQ", cats, "CNT", "hi"));
		call("addSat", as(me(), "BRD_SEQ", cats, "CNT", "yo"));
		Board b = home();

		// Home: the app's title, the newest notice in the strip, ALL newest first
		assertEquals(app.getString(R.string.app_name), text(b, R.id.hdrTitle));
		SkyDataMap noti = null;
		for (SkyDataMap n : server.store.findAll("BRD", "BRD_KND_CD", "NOTI")) if (noti == null || n.getAsInt("BRD_SEQ") > noti.getAsInt("BRD_SEQ")) noti = n;
		assertEquals(noti.getAsString("TIT"), ((TextView) b.getFragmentView(0).findViewById(R.id.tvNoti)).getText().toString());
		assertEquals("cat bob mine", order(b, w));
		assertTrue(tabText(b).contains("좋아요 1\n댓글 0") && tabText(b).contains("좋아요 0\n댓글 2"));
		// ISS the most active first, FRD my friends', MINE mine
		click(b, R.id.tabIssue);
		assertEquals("cat bob", order(b, w));
		click(b, R.id.tabFriend);
		assertEquals("bob", order(b, w));
		click(b, R.id.tabMine);
		assertEquals("mine", order(b, w));

		// 20 newer posts of mine come with a pull; scrolling to the end fetches the next page
		for (int i = 0; i < 20; i++) post(me(), w + " more" + i);
		View s = (View) tabList(b).getParent();
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 700, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 700, 0));
		ListView l = tabList(b);
		assertTrue(tabText(b).contains(w + " more19"));
		assertEquals(20, l.getCount());
		l.setSelection(19);
		settle();
		l.setSelection(20);
		settle();
		row(l, w + " mine").findViewById(R.id.layUsr).performClick();
		assertEquals(MyInfo.class.getName(), started().getComponent().getClassName());

		// The author area opens the member's profile, the row the post
		click(b, R.id.tabAll);
		row(tabList(b), w + " bob").findViewById(R.id.layUsr).performClick();
		Intent p = started();
		assertEquals(OneMemberView.class.getName(), p.getComponent().getClassName());
		assertEquals(seq(bob), p.getStringExtra("TAR_SEQ"));
		assertEquals(w + " cat", text(open(b, w + " cat"), R.id.tvCnt));
	}

	@Test
	public void search() {
		String k = uniq("k");
		signUp(uniq("me"));
		post(me(), k + " apple");
		post(me(), k + " pear");
		String pie = post(member(uniq("bob")), k + " apple pie");
		Board b = home();
		search(b, k + " apple");
		assertEquals(k + " apple", text(b, R.id.hdrToken));
		String all = tabText(b);
		assertTrue(all, all.contains(k + " apple pie") && all.contains(k + " apple\n") && !all.contains(k + " pear"));
		click(b, R.id.tabMine);
		String mine = tabText(b);
		assertTrue(mine, mine.contains(k + " apple") && !mine.contains(k + " pear") && !mine.contains("pie"));

		// The dialog opens with the keyword; back clears it
		click(b, R.id.hdrSearch);
		assertEquals(k + " apple", ((EditText) dialog().findViewById(R.id.etToken)).getText().toString());
		tap(dialog().findViewById(R.id.butCancel));
		b.onBackPressed();
		assertEquals("", text(b, R.id.hdrToken));
		assertTrue(tabText(b).contains(k + " pear"));

		// Searching again, a notification opens a post; closing it brings home back unfiltered
		search(b, k + " apple");
		assertFalse(tabText(b).contains(k + " pear"));
		home.pause().stop();
		BoardView v = (BoardView) start(new Intent(app, BoardView.class).putExtra("POP_DATA", map("BRD_SEQ", pie, "FROM_POP", "Y").toTransString()));
		settle();
		assertEquals(k + " apple pie", text(v, R.id.tvCnt));
		click(v, R.id.hdrLeft);
		home.restart().newIntent(started()).resume();
		assertEquals("", text(b, R.id.hdrToken));
		assertTrue(tabText(b).contains(k + " pear"));
	}

	@Test
	public void readPost() {
		String w = uniq("w");
		SkyDataMap bob = member(uniq("bob"));
		// A picture kept the way uploadBrdImg keeps it, a movie and a Drive link
		String img = String.valueOf(server.store.nextSeq("MDA"));
		server.store.putFile("brd", img, Store.png(0x3366CC, 160, 90));
		SkyDataList mdas = list(map("MDA_KND_CD", "IMG", "MDA_SEQ", img), map("MDA_KND_CD", "MOV", "MOV_ID", "mnaYtVid001"),
				map("MDA_KND_CD", "LNK", "LNK_ID", "r1", "LNK_TIT", "plan.doc", "LNK_KND_CD", "FILE", "LNK_URL", "https://drive.google.com/open?id=r1"));
		String bobs = post(bob, w + " bob", "MDAS", mdas);
		signUp(uniq("me"));
		post(me(), w + " mine");
		Board b = home();
		shows((ImageView) row(tabList(b), w + " bob").findViewById(R.id.ivImg), 160);
		BoardView v = open(b, w + " bob");
		assertEquals(bob.getAsString("NICK"), text(v, R.id.tvNick));
		assertEquals("/여", text(v, R.id.tvEtc));
		assertTrue(text(v, R.id.tvTime).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
		assertEquals(w + " bob", text(v, R.id.tvCnt));
		((ViewGroup) v.findViewById(R.id.lstImage)).getChildAt(0).findViewById(R.id.ivImg).performClick();
		Intent i = started();
		assertEquals(img, i.getStringExtra("mdaseq"));
		assertEquals("1 / 1", text(start(i), R.id.hdrTitle));
		ImageView mov = (ImageView) ((ViewGroup) v.findViewById(R.id.lstMov)).getChildAt(0).findViewById(R.id.ivImg);
		shows(mov, 320);
		mov.performClick();
		assertTrue(started().getData().toString().contains("mnaYtVid001"));
		row(v.findViewById(R.id.lstLink), "plan.doc").findViewById(R.id.layLnk).performClick();
		assertEquals("https://drive.google.com/open?id=r1", started().getData().toString());

		// Friend and unfriend the author; once the author blocked me, the server refuses (-1)
		assertEquals("친구설정", text(v, R.id.tvFrd));
		click(v, R.id.butFrd);
		yes(bob.getAsString("NICK") + "님을 친구 등록했습니다.");
		assertEquals("친구해제", text(v, R.id.tvFrd));
		assertEquals("O", server.store.relation(seq(me()), seq(bob)));
		click(v, R.id.butFrd);
		yes(bob.getAsString("NICK") + "님을 친구 해제 했습니다.");
		assertEquals("친구설정", text(v, R.id.tvFrd));
		call("doBlock", as(bob, "TAR_SEQ", seq(me())));
		click(v, R.id.butFrd);
		yes("차단 이용자를 친구 등록할수 없습니다.");
		assertNull(server.store.relation(seq(me()), seq(bob)));

		// Report the post, once
		click(v, R.id.hdrRight);
		pick(R.string.menu_cop);
		pick(R.string.cop_ad);
		toast("신고를 완료 하였습니다.");
		SkyDataMap cop = server.store.find("COP", "MAN_SEQ", bobs);
		assertEquals("BRD" + seq(bob) + "광고성 내용", cop.getAsString("COP_KND") + cop.getAsString("TAR_SEQ") + cop.getAsString("CNT"));
		click(v, R.id.hdrRight);
		pick(R.string.menu_cop);
		pick(R.string.cop_sex);
		toast("이미 신고된 내용입니다.");

		// Deleted meanwhile: the next action shows the message and closes; the stale row too
		call("delBrd", as(bob, "BRD_SEQ", bobs));
		say(v, "hi");
		toast(GONE_MSG);
		assertTrue(v.isFinishing());
		assertTrue(open(b, w + " bob").isFinishing());
		toast(GONE_MSG);

		// I delete my own post from its menu; its row leaves the list
		v = open(b, w + " mine");
		click(v, R.id.hdrRight);
		pick(R.string.menu_delete);
		yes("게시글이 삭제되었습니다.");
		assertTrue(v.isFinishing());
		result(b, opened.intent, v);
		assertFalse(tabText(b).contains(w + " mine"));
	}

	@Test
	public void comments() {
		String w = uniq("w");
		SkyDataMap bob = member(uniq("bob"));
		String bobs = post(bob, w + " bob");
		for (int i = 0; i <= 30; i++) call("addSat", as(bob, "BRD_SEQ", bobs, "CNT", w + "b" + i));
		signUp(uniq("me"));
		Board b = home();
		BoardView v = open(b, w + " bob");
		View sats = v.findViewById(R.id.laySatList);
		assertEquals(30, ((ViewGroup) sats).getChildCount());

		// A reply to bob with an emoticon: the comment names its target
		row(sats, w + "b30").findViewById(R.id.layRow).performClick();
		assertEquals(bob.getAsString("NICK"), text(v, R.id.tvToNick));
		click(v, R.id.butEmo);
		settle();
		((ViewGroup) ((ListView) v.findViewById(R.id.lstEmo)).getChildAt(0)).getChildAt(1).performClick();
		say(v, w + "hello");
		until(() -> visibleText(sats).contains("@" + bob.getAsString("NICK") + "  " + w + "hello"));
		SkyDataMap sat = server.store.find("SAT", "CNT", w + "hello");
		assertEquals(seq(bob), sat.getAsString("TAR_SEQ"));
		assertTrue(sat.checkSt("EMO_CD"));
		assertEquals(View.VISIBLE, row(sats, w + "hello").findViewById(R.id.ivEmo).getVisibility());

		// Delete mine, report bob's
		say(v, w + "oops");
		until(() -> visibleText(sats).contains(w + "oops"));
		tap(row(sats, w + "oops").findViewById(R.id.butSatDel));
		yes();
		until(() -> !visibleText(sats).contains(w + "oops"));
		assertNull(server.store.find("SAT", "CNT", w + "oops"));
		tap(row(sats, w + "b29").findViewById(R.id.butSatCop));
		pick(R.string.cop_violence);
		toast("신고를 완료 하였습니다.");
		SkyDataMap cop = server.store.find("COP", "SUB_SEQ", server.store.find("SAT", "CNT", w + "b29").getAsString("SAT_SEQ"));
		assertEquals("SAT" + bobs, cop.getAsString("COP_KND") + cop.getAsString("MAN_SEQ"));

		// "More" lists all 32 with the same actions; the count follows back to the list
		click(v, R.id.butSatMore);
		IntentForResult more = shadowOf(v).getNextStartedActivityForResult();
		shadowOf(app).getNextStartedActivity();
		BoardSatList s = (BoardSatList) start(more.intent);
		ListView l = (ListView) s.findViewById(R.id.lstMain);
		assertEquals(32, l.getCount());
		tap(row(l, w + "b0").findViewById(R.id.butSatCop));
		pick(R.string.cop_sex);
		toast("신고를 완료 하였습니다.");
		say(s, w + "from list");
		until(() -> l.getCount() == 33);
		click(s, R.id.hdrLeft);
		result(v, more.intent, s);
		assertTrue(visibleText(sats).contains(w + "from list"));
		click(v, R.id.hdrLeft);
		result(b, opened.intent, v);
		settle();
		assertTrue(visibleText(row(tabList(b), w + " bob")).contains("댓글 33"));

		// On a post with a few comments, the screen follows a new one to the end (at once rather
		// than animated, so the position shows without frames passing).
		String few = post(bob, w + " few");
		for (int i = 0; i < 8; i++) call("addSat", as(bob, "BRD_SEQ", few, "CNT", w + "f" + i));
		BoardView f = (BoardView) start(new Intent(app, BoardView.class).putExtra("board", map("BRD_SEQ", few).toTransString()));
		ScrollView scroll = f.findViewById(R.id.mainScroll);
		scroll.setSmoothScrollingEnabled(false);
		until(() -> visibleText(f.findViewById(R.id.laySatList)).contains(w + "f7"));
		say(f, w + "end");
		until(() -> visibleText(f.findViewById(R.id.laySatList)).contains(w + "end"));
		until(() -> scroll.getScrollY() > 0 && scroll.getScrollY() == scroll.getChildAt(0).getHeight() - scroll.getHeight());
	}

	@Test
	public void backFromHome() {
		signUp(uniq("me"));
		Board b = home();
		b.onBackPressed();
		tap(dialog().findViewById(R.id.butCancel));
		assertFalse(b.isFinishing());
		b.onBackPressed();
		assertTrue(dialog() instanceof EndPushDialog);
		tap(dialog().findViewById(R.id.butOk));
		assertTrue(b.isFinishing());

		// A board opened without a menu index (as JoinForm opens it) goes home on back
		start(new Intent(app, Board.class)).onBackPressed();
		Intent h = started();
		assertEquals(Board.class.getName(), h.getComponent().getClassName());
		assertEquals(0, h.getIntExtra("MENU_IDX", -1));
	}

	@Test
	public void likeToggles() {
		String w = uniq("w");
		String bobs = post(member(uniq("bob")), w + " bob");
		signUp(uniq("me"));
		Board b = home();
		BoardView v = open(b, w + " bob");
		String[] says = { "게시글에 대해 좋아요 설정하였습니다.", "게시글에 좋아요 설정을 해제 하였습니다." };
		for (int i = 0; i < 3; i++) {
			click(v, R.id.butGood);
			yes(says[i % 2]);
			assertEquals("좋아요 " + (1 - i % 2), text(v, R.id.tvGood));
			assertEquals(1 - i % 2, server.store.findAll("FAC", "BRD_SEQ", bobs).size());
		}
		// Back on the list the row shows the new count
		click(v, R.id.hdrLeft);
		result(b, opened.intent, v);
		settle();
		assertTrue(visibleText(row(tabList(b), w + " bob")).contains("좋아요 1"));
	}

	@Test
	public void voteRules() {
		String w = uniq("w");
		SkyDataMap bob = member(uniq("bob"));
		String one = vote(bob, w + " one", "N", "A", "B");
		signUp(uniq("me"));
		String dup = vote(me(), w + " dup", "Y", "C", "D");
		Board b = home();

		// One vote unless duplicates are allowed; only the author may end it
		BoardView v = open(b, w + " one");
		assertEquals(w + " one?", text(v, R.id.tvSuvCnt));
		assertEquals(View.GONE, v.findViewById(R.id.butEndSuv).getVisibility());
		choose(v, "A");
		yes();
		until(() -> text(v, R.id.tvSuvJon).equals("1명 참가"));
		assertTrue(visibleText(v.findViewById(R.id.lstSuvExm)).contains("A\n1표"));
		choose(v, "B");
		toast("이미 투표하였습니다.");
		assertEquals("-3", suv(me(), one, "B"));
		click(v, R.id.hdrLeft);
		BoardView d = open(b, w + " dup");
		choose(d, "C");
		yes();
		choose(d, "D");
		yes();
		until(() -> visibleText(d.findViewById(R.id.lstSuvExm)).contains("D\n1표"));
		assertTrue(visibleText(d.findViewById(R.id.lstSuvExm)).contains("C\n1표"));
		assertEquals("1명 참가", text(d, R.id.tvSuvJon));

		// The author ends it: no votes after the end
		click(d, R.id.butEndSuv);
		yes("투표가 종료 되었습니다.");
		assertEquals("종료됨", text(d, R.id.tvSuvEndYn));
		assertEquals(View.GONE, d.findViewById(R.id.butEndSuv).getVisibility());
		choose(d, "C");
		toast("종료된 투표 입니다.");
		assertEquals("-2", suv(bob, dup, "C"));
	}

	/** The server's answer code to a vote sent straight by who. */
	private String suv(SkyDataMap who, String brd, String exm) {
		for (SkyDataMap e : server.store.findAll("SUV_EXM", "BRD_SEQ", brd)) if (e.isEqual("CNT", exm)) exm = e.getAsString("SUV_EXM_SEQ");
		return call("addSuv", as(who, "BRD_SEQ", brd, "SUV_EXM_SEQ", exm)).getAsString("ResultCode");
	}

	/** Taps the vote option with that text. */
	private void choose(BoardView v, String exm) {
		tap(row(v.findViewById(R.id.lstSuvExm), exm + "\n").findViewById(R.id.laySuvExm));
	}
}
