/*
 * Drives the chat screens under Robolectric against the test server, then checks both what the
 * screens show and the rows kept in server.store or the local database. Each test signs up a fresh
 * user, sets up channels and other members through the same server calls the app sends (saveChat,
 * joinChatAsk, sendChatDlg), and then opens screens, waiting with until for their asynchronous
 * loads. Screens pass a channel in a DATA extra, which info builds from getChatInfo. next(from,
 * done, c) hands a finished screen's result back to its starter so that the starter opens the next
 * screen.
 */
package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.chat.Chat;
import com.sky.and.mania.acts.chat.ChatDlg;
import com.sky.and.mania.acts.chat.ChatForm;
import com.sky.and.mania.acts.chat.ChatView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Chat channels as a new user runs them: the list and search in Chat, ChatForm, membership in
 * ChatView and messages in ChatDlg. Other members act through the server calls their app sends.
 */
public class ChatTest extends AppTest {

	@Test
	public void browseAndSearchChannels() {
		// One unique token goes into both titles, so a search by it returns just these two
		// channels and the two-row count below holds.
		String tok = uniq("k");
		SkyDataMap b = member(uniq("cb")), c = member(uniq("cc"));
		// The first channel auto-joins (ATO_JON_YN Y) and the second needs approval, so after my
		// joinChatAsk the first has 2 members (owner plus me) and the second still has 1, as the
		// row texts check.
		String talk = newChat(b, tok + " 수다방", "Y", "Y");
		newChat(c, tok + " 공부방", "N", "Y");
		SkyDataMap me = signUp(uniq("ca"));
		call("joinChatAsk", as(me, "CHT_SEQ", talk));
		Chat chat = openChat();
		ListView lst = (ListView) chat.getFragmentView(0).findViewById(R.id.lstMain);
		search(chat, tok);
		assertEquals(tok, text(chat, R.id.hdrToken));
		assertEquals(2, rows(lst).size());
		assertEquals(tok + " 수다방\n" + b.getAsString("NICK") + "\n총 2 명\n", visibleText(row(lst, tok + " 수다방")));
		assertEquals(tok + " 공부방\n" + c.getAsString("NICK") + "\n총 1 명\n", visibleText(row(lst, tok + " 공부방")));

		// A message in a joined channel counts as unread on its row.
		startPush();
		// Sent only after startPush, so the message reaches the list by push and the joined
		// channel's row gains an unread count of 1 after its member total.
		call("sendChatDlg", as(b, "CHT_SEQ", talk, "CNT", "안녕"));
		until(() -> visibleText(row(lst, tok + " 수다방")).endsWith("총 2 명\n1\n"));

		row(lst, tok + " 수다방").performClick();
		assertEquals(tok + " 수다방", text(next(ChatDlg.class), R.id.hdrTitle));
		row(lst, tok + " 공부방").performClick();
		ChatView view = next(ChatView.class);
		until(() -> view.findViewById(R.id.butAskJoin).getVisibility() == View.VISIBLE);
		assertTrue(visibleText(view.getWindow().getDecorView()).contains(tok + " 공부방"));
	}

	@Test
	public void createAndEditChannel() {
		SkyDataMap me = signUp(uniq("cf"));
		Chat chat = openChat();
		// With no channel of my own, the row offers to create one. chatInChannel shows it naming
		// the channel once one exists.
		assertEquals("내 채널 만들기", text(chat, R.id.tvMyChat));
		click(chat, R.id.layMyChat);
		ChatForm form = next(ChatForm.class);
		// Saving without a title only raises a toast and leaves the form open.
		click(form, R.id.hdrRight);
		assertEquals("제목을 입력하세요.", lastToast());
		assertFalse(form.isFinishing());

		String tit = uniq("방");
		type(form, R.id.etTit, tit);
		type(form, R.id.etCom, "소개글");
		// Sets ATO_JON_YN to N while DEF_WRI_YN keeps its Y, which the stored row shows as "소개글 N
		// Y".
		click(form, R.id.butAtoJonN);
		click(form, R.id.hdrRight);
		until(form::isFinishing);
		SkyDataMap row = server.store.find("CHT", "TIT", tit);
		assertEquals(me.getAsString("USR_SEQ"), row.getAsString("USR_SEQ"));
		assertEquals("소개글 N Y", row.getAsString("COM") + " " + row.getAsString("ATO_JON_YN") + " " + row.getAsString("DEF_WRI_YN"));
		// Once the form finishes, its result goes to Chat, and Chat opens ChatDlg for the new
		// channel.
		ChatDlg dlg = next(chat, form, ChatDlg.class);
		until(() -> tit.equals(text(dlg, R.id.hdrTitle)));

		// The owner edits it from the channel's info screen.
		click(dlg, R.id.hdrRight);
		ChatView view = next(ChatView.class);
		// The header button is tapped only after it shows, that is after the screen has loaded the
		// channel.
		until(() -> view.findViewById(R.id.hdrRight).getVisibility() == View.VISIBLE);
		click(view, R.id.hdrRight);
		pick("채널 수정");
		// The controller is kept so that new intents can be delivered to the open form.
		ActivityController<ChatForm> ec = nextController(ChatForm.class);
		ChatForm edit = ec.get();
		EditText etTit = (EditText) edit.findViewById(R.id.etTit);
		until(() -> tit.equals(etTit.getText().toString()));
		// Handed another channel while open, the form shows that one, then mine again.
		String other = uniq("방");
		// The pause, newIntent and resume order mimics an open activity being handed a new intent.
		// The DATA is built for me about another member's channel.
		ec.pause().newIntent(new Intent(app, ChatForm.class).putExtra("DATA", info(me, newChat(member(uniq("cg")), other, "Y", "Y")).toTransString())).resume();
		until(() -> other.equals(etTit.getText().toString()));
		ec.pause().newIntent(new Intent(app, ChatForm.class).putExtra("DATA", info(me, row.getAsString("CHT_SEQ")).toTransString())).resume();
		until(() -> tit.equals(etTit.getText().toString()));
		etTit.setText(tit + "2");
		click(edit, R.id.butDefWriN);
		click(edit, R.id.hdrRight);
		until(edit::isFinishing);
		assertEquals(tit + "2 N N", row.getAsString("TIT") + " " + row.getAsString("ATO_JON_YN") + " " + row.getAsString("DEF_WRI_YN"));
		assertEquals(1, server.store.findAll("CHT", "USR_SEQ", me.getAsString("USR_SEQ")).size());
	}

	@Test
	public void joinAskAlarmAndLeave() {
		String tok = uniq("j");
		String open = newChat(member(uniq("jb")), tok + " 자유", "Y", "Y");
		String closed = newChat(member(uniq("jc")), tok + " 승인", "N", "Y");
		SkyDataMap me = signUp(uniq("ja"));
		Chat chat = openChat();
		ListView lst = (ListView) chat.getFragmentView(0).findViewById(R.id.lstMain);
		search(chat, tok);

		// A channel that needs approval keeps the asker waiting.
		row(lst, tok + " 승인").performClick();
		ChatView view = next(ChatView.class);
		until(() -> view.findViewById(R.id.butAskJoin).getVisibility() == View.VISIBLE);
		click(view, R.id.butAskJoin);
		// After asking to join the approval channel, the button hides and the alarm area stays
		// hidden, because the request is stored with APR_YN N.
		until(() -> view.findViewById(R.id.butAskJoin).getVisibility() == View.GONE);
		assertEquals(View.GONE, view.findViewById(R.id.layAlm).getVisibility());
		assertEquals("N", membership(closed, me).getAsString("APR_YN"));

		// An auto-join channel lets the asker in at once, and Chat opens the channel.
		row(lst, tok + " 자유").performClick();
		ChatView auto = next(ChatView.class);
		until(() -> auto.findViewById(R.id.butAskJoin).getVisibility() == View.VISIBLE);
		click(auto, R.id.butAskJoin);
		// On an auto-join channel, ChatView finishes at once. Passing its result to Chat makes
		// Chat open ChatDlg.
		until(auto::isFinishing);
		ChatDlg dlg = next(chat, auto, ChatDlg.class);
		assertEquals(tok + " 자유", text(dlg, R.id.hdrTitle));

		// A member switches the channel's alarm off, then leaves.
		click(dlg, R.id.hdrRight);
		ChatView mine = next(ChatView.class);
		until(() -> mine.findViewById(R.id.layAlm).getVisibility() == View.VISIBLE);
		click(mine, R.id.butAlramOnOff);
		// The alarm switch updates the local row's ALM_YN without any wait.
		assertEquals("N", local(open).getAsString("ALM_YN"));
		click(mine, R.id.hdrRight);
		pick("채널 나가기");
		yes();
		until(mine::isFinishing);
		// Leaving ends ChatView with DELETE_CHAT and removes both the server membership and the
		// local row. Handing that result to ChatDlg then closes the dialog.
		assertEquals(ChatView.DELETE_CHAT, shadowOf(mine).getResultCode());
		assertNull(membership(open, me));
		assertNull(local(open));
		shadowOf(dlg).receiveResult(mine.getIntent(), ChatView.DELETE_CHAT, null);
		assertTrue(dlg.isFinishing());
	}

	@Test
	public void ownerManagesMembersAndDeletes() {
		SkyDataMap me = signUp(uniq("co"));
		String seq = newChat(me, uniq("방"), "N", "Y");
		SkyDataMap m = member(uniq("cm"));
		call("joinChatAsk", as(m, "CHT_SEQ", seq));
		ChatView view = (ChatView) start(new Intent(app, ChatView.class).putExtra("DATA", info(me, seq).toTransString()));
		ListView lst = (ListView) view.findViewById(R.id.lstMain);
		String nick = m.getAsString("NICK");
		until(() -> row(lst, nick) != null);
		assertEquals(nick + "\n가입승인 신청중\n승인\n탈퇴\n", visibleText(row(lst, nick)));

		// Each step is {column, expected value, text the row shows}. The first click approves m
		// (APR_YN Y), the second takes write away (WRI_RIG_YN N) and the third gives it back.
		String[][] steps = { { "APR_YN", "Y", "읽기,쓰기 권한\n읽기" }, { "WRI_RIG_YN", "N", "읽기 권한\n쓰기" }, { "WRI_RIG_YN", "Y", "읽기,쓰기 권한\n읽기" } };
		for (String[] s : steps) {
			row(lst, nick).findViewById(R.id.butAction).performClick();
			until(() -> visibleText(row(lst, nick)).contains(s[2]));
			assertEquals(s[1], membership(seq, m).getAsString(s[0]));
		}

		row(lst, nick).findViewById(R.id.butRemove).performClick();
		yes();
		until(() -> row(lst, nick) == null);
		assertEquals("탈퇴 처리를 완료 하였습니다.", lastToast());
		// After the removal, only the owner is left in the member count.
		assertEquals("(참가인원 1 명)", text(view, R.id.tvJonNum));
		assertNull(membership(seq, m));

		click(view, R.id.hdrRight);
		pick("채널 삭제");
		yes();
		until(view::isFinishing);
		assertEquals(ChatView.DELETE_CHAT, shadowOf(view).getResultCode());
		assertNull(server.store.find("CHT", "CHT_SEQ", seq));
	}

	@Test
	public void chatInChannel() throws Exception {
		SkyDataMap me = signUp(uniq("cd"));
		String tit = uniq("방");
		String seq = newChat(me, tit, "Y", "Y");
		// 35 messages exist. The dialog first loads the newest 30 (m5 to m34), and a refresh adds
		// the 5 older ones so that m0 comes first.
		for (int i = 0; i < 35; i++) call("sendChatDlg", as(me, "CHT_SEQ", seq, "CNT", "m" + i));
		// The Drive app is installed, so ChatDlg offers Drive links.
		PackageInfo drive = new PackageInfo();
		drive.packageName = app.getString(R.string.google_driver_app_package);
		shadowOf(app.getPackageManager()).installPackage(drive);
		Chat chat = openChat();
		assertEquals("내 채널 : " + tit, text(chat, R.id.tvMyChat));
		click(chat, R.id.layMyChat);
		ChatDlg dlg = next(ChatDlg.class);
		ListView lst = (ListView) dlg.findViewById(R.id.lstMain);
		until(() -> lst.getAdapter().getCount() == 30);
		assertEquals("m34", last(lst).getAsString("CNT"));
		assertEquals("m5", item(lst, 0).getAsString("CNT"));
		// Called directly, as a pull to refresh would call it.
		dlg.onRefresh();
		until(() -> lst.getAdapter().getCount() == 35);
		assertEquals("m0", item(lst, 0).getAsString("CNT"));
		// A pull that fails stops the spinner.
		failedPullStopsSpinner(dlg);

		// Text
		type(dlg, R.id.etCnt, "안녕하세요");
		click(dlg, R.id.butSend);
		until(() -> "안녕하세요".equals(last(lst).getAsString("CNT")));
		assertTrue(visibleText(lastRow(lst)).contains("안녕하세요"));

		// Emoticon
		click(dlg, R.id.butEmo);
		ListView emo = (ListView) dlg.findViewById(R.id.lstEmo);
		((ViewGroup) rows(emo).get(0)).getChildAt(0).performClick();
		click(dlg, R.id.butSend);
		until(() -> last(lst).checkSt("EMO_CD"));
		// The message carries the code of the emoticon list's first item, the one tapped.
		assertEquals(((SkyDataMap) emo.getAdapter().getItem(0)).getAsString("CD"), last(lst).getAsString("EMO_CD"));

		// Picture from the gallery
		pickGallery(dlg, R.id.butPlus, 0x3366cc);
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.layIvEtc).getVisibility());
		click(dlg, R.id.butSend);
		until(() -> last(lst).checkSt("FIL_SEQ"));
		assertNotNull(server.store.file("tlk", last(lst).getAsString("FIL_SEQ")));
		assertEquals(View.VISIBLE, lastRow(lst).findViewById(R.id.ivMyImg).getVisibility());

		// Drive link
		pickDrive(dlg, R.id.butPlus, "res1", "회의록");
		// Confirms the dialog before the Drive link is sent.
		yes();
		until(() -> last(lst).checkSt("LNK_ID"));
		assertEquals("res1 회의록 FILE", last(lst).getAsString("LNK_ID") + " " + last(lst).getAsString("LNK_TIT") + " " + last(lst).getAsString("LNK_KND_CD"));
		assertTrue(visibleText(lastRow(lst)).contains("구글 드라이브 파일링크\n회의록"));

		// Delete my own message
		String cntSeq = last(lst).getAsString("CHT_CNT_SEQ");
		lastRow(lst).findViewById(R.id.butMyDel).performClick();
		// The wait ends when the newest message is no longer the deleted one.
		until(() -> !cntSeq.equals(last(lst).getAsString("CHT_CNT_SEQ")));
		assertEquals("메세지를 삭제 하였습니다.", lastToast());
		assertNull(server.store.find("CHT_DLG", "CHT_CNT_SEQ", cntSeq));
	}

	@Test
	public void memberWithoutWriteRightIsRefused() {
		SkyDataMap b = member(uniq("wb"));
		// With DEF_WRI_YN N, a member who joins gets no write right, although auto-join lets me in
		// at once.
		String seq = newChat(b, uniq("방"), "Y", "N");
		SkyDataMap me = signUp(uniq("wa"));
		call("joinChatAsk", as(me, "CHT_SEQ", seq));
		ChatDlg dlg = (ChatDlg) start(new Intent(app, ChatDlg.class).putExtra("DATA", info(me, seq).toTransString()));
		settle();
		type(dlg, R.id.etCnt, "쓰기");
		click(dlg, R.id.butSend);
		// The send button is enabled again once the server has answered, and only then is the
		// refusal toast checked.
		until(() -> dlg.findViewById(R.id.butSend).isEnabled());
		assertEquals("쓰기 권한이 없습니다.", lastToast());
		assertEquals(0, server.store.findAll("CHT_DLG", "CHT_SEQ", seq).size());
	}

	@Test
	public void messageArrivesInOpenChatDlgByPush() {
		SkyDataMap b = member(uniq("pb"));
		String seq = newChat(b, uniq("방"), "Y", "Y");
		SkyDataMap me = signUp(uniq("pa"));
		call("joinChatAsk", as(me, "CHT_SEQ", seq));
		// setup() runs the activity up to resumed, and the controller is kept for the newIntent
		// below.
		ActivityController<ChatDlg> ctl = Robolectric.buildActivity(ChatDlg.class, new Intent(app, ChatDlg.class).putExtra("DATA", info(me, seq).toTransString())).setup();
		ChatDlg dlg = ctl.get();
		ListView lst = (ListView) dlg.findViewById(R.id.lstMain);
		// Push starts after the screen is up, so later messages and deletions arrive by push while
		// the dialog is open.
		startPush();
		settle();
		call("sendChatDlg", as(b, "CHT_SEQ", seq, "CNT", "반가워요"));
		until(() -> lst.getAdapter().getCount() == 1);
		assertEquals(b.getAsString("NICK") + "\n반가워요\n", visibleText(lastRow(lst)));

		// The sender deletes it; the open dialog drops it too.
		call("deleteChtDlg", as(b, "CHT_SEQ", seq, "CHT_CNT_SEQ", last(lst).getAsString("CHT_CNT_SEQ")));
		// The sender's deletion reaches the open dialog, which drops the row.
		until(() -> lst.getAdapter().getCount() == 0);

		// Handed another channel while open, the dialog shows only that one's messages.
		call("sendChatDlg", as(b, "CHT_SEQ", seq, "CNT", "남은 말"));
		until(() -> lst.getAdapter().getCount() == 1);
		String other = newChat(member(uniq("pc")), uniq("방"), "Y", "Y");
		call("joinChatAsk", as(me, "CHT_SEQ", other));
		call("sendChatDlg", as(me, "CHT_SEQ", other, "CNT", "다른 방"));
		ctl.pause().newIntent(new Intent(app, ChatDlg.class).putExtra("DATA", info(me, other).toTransString())).resume();
		until(() -> lst.getAdapter().getCount() > 0 && "다른 방".equals(last(lst).getAsString("CNT")));
		// Only the new channel's one message remains, so the old channel's message was cleared on
		// the switch.
		assertEquals(1, lst.getAdapter().getCount());
	}

	/** A channel the member creates through saveChat, as ChatForm sends it; its CHT_SEQ. */
	private static String newChat(SkyDataMap owner, String tit, String atoJon, String defWri) {
		// NEW_YN Y asks for a new channel, with an empty description.
		return call("saveChat", as(owner, "NEW_YN", "Y", "TIT", tit, "COM", "", "ATO_JON_YN", atoJon, "DEF_WRI_YN", defWri))
				.getAsSkyMap("chat").getAsString("CHT_SEQ");
	}

	/** The channel as a screen gets it in DATA. */
	private static SkyDataMap info(SkyDataMap who, String seq) {
		return call("getChatInfo", as(who, "CHT_SEQ", seq)).getAsSkyMap("chat");
	}

	/** The channel's row in the local database. */
	private static SkyDataMap local(String seq) {
		// Reads the device database through the selectCht_chtseq query keyed by CHT_SEQ.
		return DbHelper.getInstance().selectForMap("selectCht_chtseq", map("CHT_SEQ", seq));
	}

	private SkyDataMap membership(String seq, SkyDataMap who) {
		// Scans the channel's CHT_USR rows for this user and returns null when there is none, as
		// after leaving or removal.
		for (SkyDataMap m : server.store.findAll("CHT_USR", "CHT_SEQ", seq))
			if (m.isEqual("USR_SEQ", who.getAsString("USR_SEQ"))) return m;
		return null;
	}

	/** Launches the signed-up app and opens 채널 from the main menu; its first list has loaded. */
	private Chat openChat() {
		launch();
		Chat chat = menu(next(Board.class), "채널", Chat.class);
		// Waits until the dialog shown while the first list loads has closed.
		until(() -> !dialog().isShowing());
		return chat;
	}

	private void search(Chat chat, String tok) {
		click(chat, R.id.hdrSearch);
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.etToken)).setText(tok);
		d.findViewById(R.id.butSearch).performClick();
		ListView lst = (ListView) chat.getFragmentView(0).findViewById(R.id.lstMain);
		// Returns once the list shows rows containing the token.
		until(() -> visibleText(lst).contains(tok));
	}

	/** Hands the finished screen's result to the one that started it; that one starts c. */
	private <T extends Activity> T next(Activity from, Activity done, Class<T> c) {
		// Passes done's result to from before waiting for from to start c.
		result(from, done.getIntent(), done);
		return next(c);
	}
}
