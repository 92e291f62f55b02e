/*
 * Robolectric tests of the member screens, run against the test server: editing my info, releasing
 * the device and leaving, searching for members, another member's profile with its talk, friend
 * and block buttons, and that member's paged post list. Tests seed members and server files, open
 * the screen directly or from the slide menu, then compare views with both the local copy of my
 * info and `server.store`. `answerUpToExit` swaps Robolectric's toast list for one that throws, so
 * the app's exit path stops right after its toast. `canTalk`, `profile`, `nextStartIsJoin` and
 * `bitmapWidth` wrap repeated checks.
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
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.common.OnesBoardList;
import com.sky.and.mania.acts.common.TalkDlg;
import com.sky.and.mania.acts.join.JoinSelect;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.talk.SearchMember;

import maniam.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Issue 7: my info, leaving, member search, a member's profile and posts. */
public class MemberTest extends AppTest {

	@Test
	public void editMyInfoFromSlideMenu() throws Exception {
		SkyDataMap other = member(uniq("mo"));
		String seq = signUp(uniq("me")).getAsString("USR_SEQ");
		launch();
		Board board = next(Board.class);
		click(board, R.id.hdrMenu);
		click(board, R.id.butMSModify);
		MyInfo mi = next(MyInfo.class);
		EditText etNick = mi.findViewById(R.id.etNick);
		until(() -> etNick.getVisibility() == View.VISIBLE);

		// Taking another member's nick: a save before the duplicate check is refused by toast, and
		// the check itself rejects the nick.
		etNick.setText(other.getAsString("NICK"));
		click(mi, R.id.hdrRight);
		assertEquals("닉네임을 채크 하십시요", lastToast());
		click(mi, R.id.butDupId);
		until(() -> "사용할수 없는 닉네임입니다.".equals(lastToast()));
		String nick = uniq("nn");
		etNick.setText(nick);
		click(mi, R.id.butDupId);
		until(() -> "닉네임을 사용할수 있습니다.".equals(lastToast()));

		// Sex, age and status are each set through their own dialog, and each is confirmed back on
		// the screen.
		click(mi, R.id.butSex);
		tap(dialog().findViewById(R.id.butFemale));
		click(mi, R.id.butAge);
		((NumberPicker) dialog().findViewById(R.id.npAge)).setValue(41);
		tap(dialog().findViewById(R.id.butOk));
		click(mi, R.id.butUsrStsSt);
		((EditText) dialog().findViewById(R.id.etCnt)).setText("오늘도 맑음");
		tap(dialog().findViewById(R.id.butOk));
		assertEquals("여", text(mi, R.id.tvSex));
		assertEquals("41 세", text(mi, R.id.tvAge));
		assertEquals("오늘도 맑음", text(mi, R.id.tvUsrStsSt));

		pickGallery(mi, R.id.butUsrImg, 0x3366CC);
		// The picked profile image is shown right away at width 64.
		assertEquals(64, bitmapWidth(mi, R.id.ivUsrImg));
		pickGallery(mi, R.id.butBackground, 0x339933);
		// A background pick asks a question and uploads to "bkg" at once, while the profile image
		// is uploaded only by the final save.
		yes();
		until(() -> server.store.file("bkg", seq) != null);
		// Deleting the background keeps the new profile picture for the save.
		click(mi, R.id.butBackground);
		// Choosing delete from the background menu removes the server's "bkg" file.
		pick(R.string.menu_delete);
		until(() -> server.store.file("bkg", seq) == null);

		click(mi, R.id.hdrRight);
		until(() -> "저장이 완료 되었습니다.".equals(lastToast()));
		assertTrue(mi.isFinishing());
		SkyDataMap mine = doc.git().getMyInfo(), row = server.store.user(seq);
		// The local info and the server row must agree. Female is stored as "F" and shown as 여.
		for (SkyDataMap m : new SkyDataMap[] { mine, row }) {
			assertEquals(nick, m.getAsString("NICK"));
			assertEquals("F", m.getAsString("SEX"));
			assertEquals("41", m.getAsString("AGE"));
			assertEquals("오늘도 맑음", m.getAsString("USR_STS_ST"));
		}
		assertNotNull(server.store.file("prf", seq));
		((CommonActivity) board).onResume();
		View menu = ((CommonActivity) board)._left_main_menu.getMenu();
		assertEquals(nick + "/여", ((TextView) menu.findViewById(R.id.tvNick)).getText().toString());
		assertEquals("오늘도 맑음", ((TextView) menu.findViewById(R.id.tvUsrsts)).getText().toString());
	}

	@Test
	public void releaseDeviceAndLeave() throws Exception {
		String seq = signUp(uniq("fd")).getAsString("USR_SEQ");
		// Releasing the device clears DEV_ID but keeps the account, while leaving removes the user
		// row. Both wipe local data.
		assertEquals("장비가 해제 되었습니다. 종료합니다.", answerUpToExit(R.id.butFreeDev));
		assertNull(server.store.user(seq).get("DEV_ID"));
		nextStartIsJoin();

		seq = signUp(uniq("ex")).getAsString("USR_SEQ");
		assertEquals("탈퇴가 완료 되었습니다. 종료합니다.", answerUpToExit(R.id.butExit));
		assertNull(server.store.user(seq));
		nextStartIsJoin();

		// The same account also in another mania service's row keeps its id and password.
		SkyDataMap me = signUp(uniq("ex"));
		// A second row with the same EML and USR_FLG changes only the leave message. My row is
		// still deleted.
		server.store.addUser(map("EML", me.getAsString("EML"), "USR_FLG", me.getAsString("USR_FLG")));
		assertEquals("탈퇴가 완료 되었습니다.\n다른 매니아 서비스에 등록된 사항이 있어\n아이디와 패스워드는 사용할수 있습니다.", answerUpToExit(R.id.butExit));
		assertNull(server.store.user(me.getAsString("USR_SEQ")));
		nextStartIsJoin();
	}

	@Test
	public void searchMembersAndRelate() {
		SkyDataMap other = member(uniq("sr"));
		String me = signUp(uniq("me")).getAsString("USR_SEQ"), you = other.getAsString("USR_SEQ"), nick = other.getAsString("NICK");
		SearchMember sm = (SearchMember) start(new Intent(app, SearchMember.class));
		// An empty search is refused by toast, and a search that finds nothing shows the `layExp`
		// panel.
		click(sm, R.id.butSearch);
		assertEquals("검색 닉네임을 입력하세요.", lastToast());
		type(sm, R.id.etToken, "없는" + uniq("x"));
		click(sm, R.id.butSearch);
		until(() -> "검색된 사용자가 없습니다.".equals(lastToast()));
		assertEquals(View.VISIBLE, sm.findViewById(R.id.layExp).getVisibility());

		type(sm, R.id.etToken, nick);
		click(sm, R.id.butSearch);
		ListView lst = sm.findViewById(R.id.lstMain);
		// An exact nick finds one row and hides `layExp`.
		until(() -> lst.getAdapter().getCount() == 1);
		assertEquals(View.GONE, sm.findViewById(R.id.layExp).getVisibility());
		assertEquals(nick + "\n여/30\n친구\n차단\n", visibleText(rows(lst).get(0)));
		// Each step gives the button, the toast after "nick님을 ", the row text after nick and
		// sex/age, and the relation the server should hold: "O" friend, "B" block, null none.
		Object[][] steps = { { R.id.butFrd, "친구 등록했습니다.", "친구해제\n", "O" }, { R.id.butFrd, "친구 해제했습니다.", "친구\n차단\n", null },
				{ R.id.butBlock, "차단 했습니다.", "차단해제\n", "B" }, { R.id.butBlock, "차단 해제했습니다.", "친구\n차단\n", null } };
		for (Object[] s : steps) {
			rows(lst).get(0).findViewById((Integer) s[0]).performClick();
			until(() -> (nick + "님을 " + s[1]).equals(lastToast()));
			assertEquals(nick + "\n여/30\n" + s[2], visibleText(rows(lst).get(0)));
			assertEquals(s[3], server.store.relation(me, you));
		}
	}

	@Test
	public void memberProfile() throws Exception {
		SkyDataMap other = member(uniq("pf"));
		String you = other.getAsString("USR_SEQ"), nick = other.getAsString("NICK");
		// Gives the member a profile and server images of known widths, 90 and 40, so the loaded
		// bitmaps can be told apart.
		call("saveUserInfo", as(other, "SEX", "F", "AGE", "30", "USR_STS_ST", "반가워요"));
		server.store.putFile("bkg", you, Store.png(0xCC3333, 90, 80));
		server.store.putFile("prfThumb", you, Store.png(0x3333CC, 40, 40));
		String me = signUp(uniq("me")).getAsString("USR_SEQ");

		OneMemberView v = profile(you);
		assertEquals(nick + "/여", text(v, R.id.tvNick));
		assertEquals("반가워요", text(v, R.id.tvUsrStsSt));
		until(() -> bitmapWidth(v, R.id.ivBkg) == 90 && bitmapWidth(v, R.id.ivUsrImg) == 40);

		click(v, R.id.but001);
		// Talk starts TalkDlg with the target serialized into TAR_USR, and parseFromTransSt reads
		// it back.
		Intent talk = started();
		assertEquals(TalkDlg.class.getName(), talk.getComponent().getClassName());
		SkyDataMap tar = new SkyDataMap();
		tar.parseFromTransSt(talk.getStringExtra("TAR_USR"));
		assertEquals(you, tar.getAsString("USR_SEQ"));
		assertEquals(nick, tar.getAsString("NICK"));
		Activity dlg = start(talk);
		settle();
		assertFalse(dlg.isFinishing());

		// Here the state shows in the button's icon instead of row text.
		Object[][] steps = { { R.id.but003, "친구 등록했습니다.", R.drawable.but_img_unfrd, "O" }, { R.id.but003, "친구 해제했습니다.", R.drawable.but_img_frd, null },
				{ R.id.but004, "차단 했습니다.", R.drawable.but_img_unblock, "B" }, { R.id.but004, "차단 해제했습니다.", R.drawable.but_img_block, null } };
		for (Object[] s : steps) {
			click(v, (Integer) s[0]);
			until(() -> (nick + "님을 " + s[1]).equals(lastToast()));
			assertEquals(s[2], icon(v, (Integer) s[0]));
			assertEquals(s[3], server.store.relation(me, you));
		}
		// Unblocked on the open profile: talk opens again.
		click(v, R.id.but001);
		assertEquals(TalkDlg.class.getName(), started().getComponent().getClassName());

		// On my own profile `but003` sets the background, and an upload made offline ends in the
		// network error toast.
		OneMemberView mine = profile(me);
		pickGallery(mine, R.id.but003, 0x993399);
		yes();
		until(() -> server.store.file("bkg", me) != null && bitmapWidth(mine, R.id.ivBkg) == 64);
		// An upload that fails says so.
		offline(() -> {
			pickGallery(mine, R.id.but003, 0x339933);
			yes();
			until(() -> app.getString(R.string.err_inet_com).equals(lastToast()));
		});
	}

	@Test
	public void membersPosts() {
		SkyDataMap other = member(uniq("po"));
		// Twenty-two posts span two pages of 20. Selecting row 19 and repopulating loads the last
		// 2, so the oldest post, "글 1", sits at index 21.
		for (int i = 1; i <= 22; i++) post(other, "글 " + i);
		signUp(uniq("me"));
		OneMemberView v = profile(other.getAsString("USR_SEQ"));
		click(v, R.id.but002);
		OnesBoardList ob = next(OnesBoardList.class);
		assertEquals(other.getAsString("NICK") + " 님의 게시글", text(ob, R.id.hdrTitle));
		ListView lst = ob.findViewById(R.id.lstMain);
		until(() -> lst.getAdapter().getCount() == 20);
		lst.setSelection(19);
		shadowOf(lst).populateItems();
		until(() -> lst.getAdapter().getCount() == 22);
		assertEquals("글 1", item(lst, 21).getAsString("CNT"));

		lst.setSelection(0);
		// A like made in the opened post comes back as a MODIFY result, and the first row's count
		// goes from 0 to 1.
		assertTrue(visibleText(rows(lst).get(0)).contains("좋아요 0"));
		rows(lst).get(0).findViewById(R.id.layRow).performClick();
		ShadowActivity.IntentForResult open = shadowOf(ob).getNextStartedActivityForResult();
		assertEquals(BoardView.class.getName(), open.intent.getComponent().getClassName());
		BoardView bv = (BoardView) start(open.intent);
		settle();
		click(bv, R.id.butGood);
		yes();
		until(() -> "게시글에 대해 좋아요 설정하였습니다.".equals(lastToast()));
		bv.finish();
		assertEquals("MODIFY", shadowOf(bv).getResultIntent().getStringExtra("MODE"));
		result(ob, open.intent, bv);
		until(() -> visibleText(rows(lst).get(0)).contains("좋아요 1"));
	}

	/** The talk button: blocks either way, and the member's TLK_REV (MINE: whom they friended, FRD: any friend link). */
	@Test
	public void talkButtonFollowsBlocksAndReceiveLevel() {
		// Each member starts unable to talk to me: blocker because of the block, mine (MINE) and
		// frd (FRD) because no friend link exists yet.
		SkyDataMap blocker = member(uniq("tb")), mine = member(uniq("tm")), frd = member(uniq("tf"));
		call("setMyAlmSet", as(mine, "TLK_REV", "MINE"));
		call("setMyAlmSet", as(frd, "TLK_REV", "FRD"));
		SkyDataMap me = signUp(uniq("me"));
		call("doBlock", as(blocker, "TAR_SEQ", me.getAsString("USR_SEQ")));
		for (SkyDataMap m : new SkyDataMap[] { blocker, mine, frd }) assertFalse(canTalk(m));

		call("unBlock", as(blocker, "TAR_SEQ", me.getAsString("USR_SEQ")));
		assertTrue(canTalk(blocker));
		call("doFriend", as(me, "TAR_SEQ", mine.getAsString("USR_SEQ")));
		assertFalse(canTalk(mine));
		call("doFriend", as(mine, "TAR_SEQ", me.getAsString("USR_SEQ")));
		assertTrue(canTalk(mine));
		call("doFriend", as(me, "TAR_SEQ", frd.getAsString("USR_SEQ")));
		assertTrue(canTalk(frd));
		call("doBlock", as(me, "TAR_SEQ", frd.getAsString("USR_SEQ")));
		assertFalse(canTalk(frd));
	}

	/** Opens the member's profile and taps talk: whether TalkDlg opened (the icon says the same). */
	private boolean canTalk(SkyDataMap m) {
		OneMemberView v = profile(m.getAsString("USR_SEQ"));
		click(v, R.id.but001);
		// A refused talk starts nothing, so the next started activity is null, and the icon must
		// agree.
		Intent i = shadowOf(app).getNextStartedActivity();
		boolean icon = !Integer.valueOf(R.drawable.but_img_tlkunable).equals(icon(v, R.id.but001));
		assertEquals(icon, i != null);
		return i != null;
	}

	private OneMemberView profile(String tarSeq) {
		OneMemberView v = (OneMemberView) start(new Intent(app, OneMemberView.class).putExtra("TAR_SEQ", tarSeq));
		// The profile counts as loaded once the nick text is filled.
		until(() -> text(v, R.id.tvNick).length() > 0);
		return v;
	}

	/**
	 * Confirms the MyInfo button's question and runs the server's answer up to the toast before its
	 * System.exit, which would end the JVM: recording that toast throws Exit out of the looper, so
	 * the callback stops there. Returns the toast's text.
	 */
	private String answerUpToExit(int button) throws Exception {
		MyInfo mi = (MyInfo) start(new Intent(app, MyInfo.class));
		click(mi, button);
		ShadowApplication sa = shadowOf(app);
		// Replaces the shadow's private toast list through reflection. Its add records the toast
		// and then throws Exit.
		Field f = ShadowApplication.class.getDeclaredField("shownToasts");
		f.setAccessible(true);
		f.set(sa, new ArrayList<Toast>() {
			@Override
			public boolean add(Toast t) {
				super.add(t);
				throw new Exit();
			}
		});
		try {
			yes();
			// The always-false wait keeps the looper running until the confirmed callback reaches
			// its toast and Exit escapes.
			until(() -> false);
			throw new AssertionError("no exit");
		} catch (Exit e) {
			String t = lastToast();
			// Puts back an ordinary list so later toasts are recorded normally.
			f.set(sa, new ArrayList<Toast>());
			return t;
		}
	}

	/**
	 * Unchecked, so it passes through the looper and the callbacks up to the catch.
	 */
	private static class Exit extends RuntimeException {}

	/** Local data is wiped and the next start begins at JoinSelect. */
	private void nextStartIsJoin() {
		// Both my in-memory info and the local selectMyInfo row must be gone before the relaunch
		// goes to JoinSelect.
		assertFalse(doc.git().getMyInfo().checkSt("USR_SEQ"));
		assertNull(DbHelper.getInstance().selectForMap("selectMyInfo"));
		launch();
		next(JoinSelect.class);
	}

	private static int bitmapWidth(Activity a, int id) {
		Object d = ((ImageView) a.findViewById(id)).getDrawable();
		// Returns -1 for any drawable that is not a bitmap, so waits on a width keep polling.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}
}
