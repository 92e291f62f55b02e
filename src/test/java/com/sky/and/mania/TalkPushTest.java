package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.common.NotiPop;
import com.sky.and.mania.acts.common.SelectMember;
import com.sky.and.mania.acts.common.TalkDlg;
import com.sky.and.mania.acts.common.TalkNotiPop;
import com.sky.and.mania.acts.talk.SearchMember;
import com.sky.and.mania.acts.talk.Talk;
import com.sky.and.mania.gcm.GCMBroadcastReceiver;
import com.sky.and.mania.gcm.GCMIntentService;
import com.sky.and.mania.net.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

/**
 * The push connection, talks and push kinds as a new user meets them. Other members act through
 * the server calls their app sends; what they cause reaches this app through the push daemon.
 */
public class TalkPushTest extends AppTest {

	@Test
	public void pushConnectsAfterSignUpAndKnownStart() {
		SkyDataMap me = signUp(uniq("pc"));
		startPush();
		String putId = DbHelper.getInstance().selectForMap("selectPutId").getAsString("PUT_ID");
		assertTrue(putId.startsWith("gcm-"));
		assertEquals(putId, server.store.user(me.getAsString("USR_SEQ")).getAsString("PUT_ID"));

		// A known start on this device registers again and starts the service once more.
		launch();
		next(Board.class);
		assertEquals(PushService.class.getName(), await(() -> shadowOf(app).getNextStartedService()).getComponent().getClassName());
	}

	@Test
	public void talkListFromMenu() throws Exception {
		SkyDataMap me = signUp(uniq("la"));
		SkyDataMap frd = member(uniq("lf")), b = member(uniq("lb"));
		call("doFriend", as(me, "TAR_SEQ", frd.getAsString("USR_SEQ")));
		startPush();
		launch();
		Board home = next(Board.class);
		click(home, R.id.hdrMenu);
		tap(home.findViewById(R.id.layMenu), "톡");
		ActivityController<Talk> tc = nextController(Talk.class);
		Talk talk = tc.get();
		ListView lstFrd = (ListView) talk.findViewById(R.id.lstFrd);
		until(() -> row(lstFrd, frd.getAsString("NICK")) != null);

		// A talk from b arrives while the list is up.
		String tlk = say(b, me, "처음 인사");
		ListView lstTlk = (ListView) talk.findViewById(R.id.lstTlk);
		until(() -> row(lstTlk, "처음 인사") != null);
		assertEquals(b.getAsString("NICK") + "\n처음 인사\n1\n", visibleText(row(lstTlk, "처음 인사")));

		lstTlk.performItemClick(row(lstTlk, "처음 인사"), 0, 0);
		TalkDlg dlg = next(TalkDlg.class);
		assertEquals(tlk, dlg.getCurruntTlk().getAsString("TLK_SEQ"));
		assertEquals(b.getAsString("NICK"), text(dlg, R.id.hdrTitle));
		assertEquals(b.getAsString("NICK") + "\n처음 인사\n", visibleText(lastRow((ListView) dlg.findViewById(R.id.lstMain))));

		// Offline, a talk not had yet offers no exit.
		offline(() -> {
			TalkDlg none = (TalkDlg) start(new Intent(app, TalkDlg.class).putExtra("TAR_USR", map("USR_SEQ", frd.getAsString("USR_SEQ")).toTransString()));
			settle();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			click(none, R.id.layExit);
			assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		});

		row(lstFrd, frd.getAsString("NICK")).findViewById(R.id.butTalk).performClick();
		TalkDlg withFrd = next(TalkDlg.class);
		until(() -> frd.getAsString("NICK").equals(text(withFrd, R.id.hdrTitle)));
		// A talk from elsewhere is a toast on this one.
		say(b, me, "또 인사");
		until(() -> (b.getAsString("NICK") + ":또 인사").equals(lastToast()));

		click(talk, R.id.hdrRight);
		next(SearchMember.class);

		// My only friend, unfriended meanwhile, leaves the list when I come back to it.
		call("unFriend", as(me, "TAR_SEQ", frd.getAsString("USR_SEQ")));
		tc.pause().resume();
		until(() -> !visibleText(lstFrd).contains(frd.getAsString("NICK")));
	}

	@Test
	public void oneToOneTalk() throws Exception {
		SkyDataMap me = signUp(uniq("oa")), b = member(uniq("ob"));
		call("setPutId", as(b, "PUT_ID", "gcm-b"));
		startPush();
		launch();
		next(Board.class);
		String bnick = b.getAsString("NICK");
		ActivityController<TalkDlg> ctl = talkWith(b);
		TalkDlg dlg = ctl.get();
		String tlk = dlg.getCurruntTlk().getAsString("TLK_SEQ");
		assertEquals(bnick, text(dlg, R.id.hdrTitle));
		ListView lst = (ListView) dlg.findViewById(R.id.lstMain);

		// Text, then an emoticon, then a picture from the gallery.
		type(dlg, R.id.etCnt, "안녕하세요");
		click(dlg, R.id.butSend);
		until(() -> lst.getAdapter().getCount() == 1);
		assertEquals("1\n안녕하세요\n", visibleText(lastRow(lst)));
		click(dlg, R.id.butEmo);
		ListView emo = (ListView) dlg.findViewById(R.id.lstEmo);
		((ViewGroup) rows(emo).get(0)).getChildAt(0).performClick();
		click(dlg, R.id.butSend);
		until(() -> lst.getAdapter().getCount() == 2);
		assertEquals(((SkyDataMap) emo.getAdapter().getItem(0)).getAsString("CD"), last(lst).getAsString("EMO_CD"));
		pickGallery(dlg, R.id.butPlus, 0x3366cc);
		click(dlg, R.id.butSend);
		until(() -> lst.getAdapter().getCount() == 3);
		assertNotNull(server.store.file("tlk", last(lst).getAsString("FIL_SEQ")));
		assertEquals(View.VISIBLE, lastRow(lst).findViewById(R.id.ivMyImg).getVisibility());

		// b reads them: the read receipt clears my unread marks.
		call("setMyRedYn", as(b, "TLK_SEQ", tlk, "CHK_DAT", "0"));
		until(() -> "0".equals(item(lst, 0).getAsString("UN_RED_NUM")));
		assertEquals("안녕하세요\n", visibleText(rows(lst).get(0)));

		// b answers into the open talk, which I read at once.
		say(b, me, "반가워요");
		until(() -> lst.getAdapter().getCount() == 4);
		assertEquals(bnick + "\n반가워요\n", visibleText(lastRow(lst)));
		String cntSeq = last(lst).getAsString("TLK_CNT_SEQ");
		until(() -> member(tlk, me).getAsString("RED_CNT_SEQ").equals(cntSeq));

		// With no screen up: the popup and the notification, which open the talk.
		ctl.pause();
		shadowOf(app).clearNextStartedActivities();
		say(b, me, "또 왔어요");
		TalkNotiPop p = next(TalkNotiPop.class);
		assertEquals(bnick + "\n또 왔어요\n", text(p));
		Notification n = notis().getNotification(805211 + Integer.parseInt(tlk));
		assertEquals(bnick + "님의 메세지 또 왔어요", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
		// A talk from another member meanwhile leaves this notification's tap working.
		say(member(uniq("oc")), me, "나도 왔어요");
		next(TalkNotiPop.class);
		assertFalse(shadowOf(n.contentIntent).isCanceled());
		click(p, R.id.butOpen);
		TalkDlg opened = next(TalkDlg.class);
		assertEquals(tlk, opened.getCurruntTlk().getAsString("TLK_SEQ"));
		assertEquals(bnick + "\n또 왔어요\n", visibleText(lastRow((ListView) opened.findViewById(R.id.lstMain))));
	}

	@Test
	public void talkRefusals() {
		SkyDataMap me = signUp(uniq("ra"));
		SkyDataMap blocker = member(uniq("rb")), noDevice = member(uniq("rc"));
		call("setPutId", as(blocker, "PUT_ID", "gcm-rb"));
		call("doBlock", as(blocker, "TAR_SEQ", me.getAsString("USR_SEQ")));
		refuse(blocker);
		assertEquals("상대방에 톡을 보내거나 받을수 없습니다.", lastToast());
		refuse(noDevice);
		assertEquals("상대방이 메세지를 받을 장비가 설정되지 않았거나 탈퇴한 회원 입니다.", lastToast());
		server.store.user(me.getAsString("USR_SEQ")).put("BAD_YN", "Y");
		assertTrue(refuse(blocker).isFinishing());
		assertEquals("불량 이용자 혹은 불량 장비는 사용 할수 없습니다.", lastToast());
	}

	@Test
	public void groupTalk() {
		SkyDataMap me = signUp(uniq("ga"));
		SkyDataMap a = member(uniq("gb")), b = member(uniq("gc")), c = member(uniq("gd"));
		for (SkyDataMap m : new SkyDataMap[] { a, b }) {
			call("setPutId", as(m, "PUT_ID", "gcm-" + m.getAsString("NICK")));
			call("doFriend", as(me, "TAR_SEQ", m.getAsString("USR_SEQ")));
		}
		startPush();
		ActivityController<TalkDlg> ctl = talkWith(a);
		TalkDlg dlg = ctl.get();
		String tlk = dlg.getCurruntTlk().getAsString("TLK_SEQ");
		ListView jon = (ListView) dlg.findViewById(R.id.lstJonUsr);
		assertEquals(2, jon.getAdapter().getCount());

		// Invite b through SelectMember, which offers only friends not in the talk.
		click(dlg, R.id.hdrRight);
		click(dlg, R.id.layInvite);
		Intent sel = shadowOf(dlg).getNextStartedActivityForResult().intent;
		ctl.pause();
		assertEquals(Integer.parseInt(tlk), sel.getIntExtra("TLK_SEQ", 0));
		SelectMember pick = (SelectMember) start(sel);
		ListView cand = (ListView) pick.findViewById(R.id.lstMain);
		until(() -> cand.getAdapter().getCount() > 0);
		assertEquals(b.getAsString("NICK") + "\n", visibleText(cand));
		cand.performItemClick(rows(cand).get(0), 0, 0);
		click(pick, R.id.hdrRight);
		result(dlg, sel, pick);
		String invited = me.getAsString("NICK") + "님이 " + b.getAsString("NICK") + "님을 초대했습니다.";
		until(() -> visibleText(dlg.findViewById(R.id.lstMain)).contains(invited));
		// Back on the talk, it is asked again with its members.
		ctl.resume();
		until(() -> jon.getAdapter().getCount() == 3);
		assertEquals("Y", server.store.find("TLK", "TLK_SEQ", tlk).getAsString("MUL_YN"));
		assertEquals("Y", member(tlk, b).getAsString("JON_YN"));

		// a invites c: the TLK_INV push refreshes my open talk and its members.
		call("inviteTalk", as(a, "TLK_SEQ", tlk, "targets", list(c)));
		until(() -> visibleText(jon).contains(c.getAsString("NICK")));
		assertTrue(visibleText(dlg.findViewById(R.id.lstMain)).contains(c.getAsString("NICK") + "님을 초대했습니다."));

		// The alarm switch, then leaving.
		click(dlg, R.id.butAlramOnOff);
		assertEquals("N", DbHelper.getInstance().selectForMap("selectTlkSimpl", map("TLK_SEQ", tlk)).getAsString("ALM_YN"));
		click(dlg, R.id.layExit);
		yes();
		until(dlg::isFinishing);
		assertEquals("N", member(tlk, me).getAsString("JON_YN"));
		assertNull(DbHelper.getInstance().selectForMap("selectTlk_Tlkseq", map("TLK_SEQ", tlk)));
	}

	@Test
	public void pushKindsReachTheirScreens() throws Exception {
		SkyDataMap me = signUp(uniq("ka")), m = member(uniq("kb"));
		startPush();

		// Alarm kind: a member comments on my post.
		String brd = post(me, "내 글");
		call("addSat", as(m, "BRD_SEQ", brd, "CNT", "댓글"));
		String satCnt = m.getAsString("NICK") + "님이 댓글을 남겼습니다.";
		NotiPop pop = next(NotiPop.class);
		assertEquals("매니아 댓글 알림\n" + satCnt + "\n", text(pop));
		assertEquals("SAT_ADD " + brd + " " + satCnt, alarms());
		assertEquals("매니아 댓글 알림", notis().getNotification(905211 + Integer.parseInt(brd)).extras.getString(Notification.EXTRA_TITLE));
		// A comment on another post of mine leaves the first notification's tap working.
		call("addSat", as(m, "BRD_SEQ", post(me, "또 내 글"), "CNT", "댓글"));
		next(NotiPop.class);
		assertFalse(shadowOf(notis().getNotification(905211 + Integer.parseInt(brd)).contentIntent).isCanceled());
		click(pop, R.id.butOpen);
		Intent view = started();
		assertEquals(BoardView.class.getName(), view.getComponent().getClassName());
		assertTrue(view.getStringExtra("POP_DATA").contains("\"BRD_SEQ\":\"" + brd + "\""));

		// Chat kind: a message in a channel I joined counts as unread.
		String cht = call("saveChat", as(m, "NEW_YN", "Y", "TIT", uniq("방"), "COM", "", "ATO_JON_YN", "Y", "DEF_WRI_YN", "Y")).getAsSkyMap("chat").getAsString("CHT_SEQ");
		call("joinChatAsk", as(me, "CHT_SEQ", cht));
		call("sendChatDlg", as(m, "CHT_SEQ", cht, "CNT", "채널 인사"));
		until(() -> (m.getAsString("NICK") + ":채널 인사").equals(lastToast()));
		assertEquals("1", DbHelper.getInstance().selectForMap("selectCht_chtseq", map("CHT_SEQ", cht)).getAsString("UN_RED_NUM"));

		// PUS_MSG: a join request to my channel names ChatDlg; elsewhere it is a notification.
		String mine = call("saveChat", as(me, "NEW_YN", "Y", "TIT", uniq("방"), "COM", "", "ATO_JON_YN", "N", "DEF_WRI_YN", "Y")).getAsSkyMap("chat").getAsString("CHT_SEQ");
		call("joinChatAsk", as(m, "CHT_SEQ", mine));
		until(() -> notis().getNotification(305211) != null);
		Intent target = shadowOf(notis().getNotification(305211).contentIntent).getSavedIntent();
		assertEquals("com.sky.and.mania.acts.chat.ChatDlg", target.getComponent().getClassName());
		assertTrue(target.getStringExtra("POP_DATA").contains("\"CHT_SEQ\":\"" + mine + "\""));

		// The GCM path dispatches a notice the same way.
		SkyDataMap notice = server.store.find("BRD", "BRD_KND_CD", "NOTI");
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", "NOTI")
				.putExtra("skydata", URLEncoder.encode(map("BRD_SEQ", notice.getAsString("BRD_SEQ"), "TIT", notice.getAsString("TIT")).toTransString(), "UTF-8"));
		new GCMBroadcastReceiver().onReceive(app, gcm);
		Intent svc = await(() -> shadowOf(app).getNextStartedService());
		assertEquals(GCMIntentService.class.getName(), svc.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, svc).create().startCommand(0, 1);
		NotiPop np = next(NotiPop.class);
		assertEquals("매니아 공지 알림\n" + notice.getAsString("TIT") + "\n", text(np));
		assertNotNull(notis().getNotification(405211 + notice.getAsInt("BRD_SEQ")));
		assertTrue(alarms().endsWith("\nNOTI " + notice.getAsString("BRD_SEQ") + " " + notice.getAsString("TIT")));
	}

	/** TalkDlg opened with the member (TAR_USR), once its talk has come. */
	private ActivityController<TalkDlg> talkWith(SkyDataMap m) {
		ActivityController<TalkDlg> ctl = Robolectric.buildActivity(TalkDlg.class, new Intent(app, TalkDlg.class)
				.putExtra("TAR_USR", map("USR_SEQ", m.getAsString("USR_SEQ"), "NICK", m.getAsString("NICK")).toTransString())).setup();
		until(() -> ctl.get().getCurruntTlk() != null);
		return ctl;
	}

	/** Sends a text on a TalkDlg opened with the member; the server refuses it. */
	private TalkDlg refuse(SkyDataMap to) {
		TalkDlg dlg = talkWith(to).get();
		type(dlg, R.id.etCnt, "거절?");
		click(dlg, R.id.butSend);
		until(() -> dlg.findViewById(R.id.butSend).isEnabled());
		assertEquals(0, server.store.findAll("TLK_CNT", "TLK_SEQ", dlg.getCurruntTlk().getAsString("TLK_SEQ")).size());
		return dlg;
	}

	/** from sends a text to the one-to-one talk with to, as from's TalkDlg does; the talk's seq. */
	private static String say(SkyDataMap from, SkyDataMap to, String cnt) {
		String tlk = call("getTlkOfPP", as(from, "TAR_SEQ", to.getAsString("USR_SEQ"), "CHK_DAT", "0")).getAsSkyMap("tlk").getAsString("TLK_SEQ");
		SkyDataMap r = call("sendTalk", as(from, "TLK_SEQ", tlk, "MUL_YN", "N", "TAR_SEQ", to.getAsString("USR_SEQ"), "CNT", cnt, "CHK_DAT", "0"));
		assertEquals("1", r.getAsString("ResultCode"));
		return tlk;
	}

	private SkyDataMap member(String tlk, SkyDataMap who) {
		for (SkyDataMap tu : server.store.findAll("TLK_USR", "TLK_SEQ", tlk)) if (tu.isEqual("USR_SEQ", who.getAsString("USR_SEQ"))) return tu;
		return null;
	}

	/** The local alarm rows, "SEP_KEY REL_SEQ CNT" a line. */
	private static String alarms() {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT SEP_KEY, REL_SEQ, CNT FROM BAS_ALM", null)) {
			while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : "\n").append(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		}
		return sb.toString();
	}

	/** A popup's title and text. */
	private static String text(Activity a) {
		return visibleText(a.findViewById(R.id.tvTit)) + visibleText(a.findViewById(R.id.tvCnt));
	}
}
