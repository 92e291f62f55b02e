package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.setting.Setting;

import org.junit.Test;

/** Issue 11: the settings screen's alarm switches and blocked member list. */
public class SettingTest extends AppTest {

	/** Signs up, launches the app and opens 설정 from the home screen's slide menu. */
	private Setting openSetting(String nick) {
		signUp(nick);
		launch();
		Board home = next(Board.class);
		startPush();
		return menu(home, "설정", Setting.class);
	}

	private static boolean on(Activity a, int iv) {
		return icon(a, iv) == R.drawable.check_on;
	}

	private SkyDataMap myRow() {
		return server.store.user(doc.git().getMyInfo().getAsString("USR_SEQ"));
	}

	@Test
	public void alarmSwitches() {
		Setting s = openSetting(uniq("alm"));
		SkyDataMap me = doc.git().getMyInfo(), fan = member(uniq("fan"));
		// The server's switches are drawn from getMyAlmSet: all on for a new member.
		until(() -> on(s, R.id.ivSat) && on(s, R.id.ivTlkAll));
		assertTrue(on(s, R.id.ivFrdBrd) && on(s, R.id.ivNotice) && on(s, R.id.ivApp) && on(s, R.id.ivTlkFrdMine));
		assertTrue(!on(s, R.id.ivBaseVibe) && !on(s, R.id.ivBaseSound));

		// A local switch flips at once and is kept in my info; a comment push then vibrates.
		click(s, R.id.butBaseVibe);
		assertTrue(on(s, R.id.ivBaseVibe));
		assertEquals("Y", DbHelper.getInstance().selectForMap("selectMyInfo").getAsString("ALM_BAS_VIB"));
		String b1 = post(me, "글"), b2 = post(me, "글");
		call("addSat", as(fan, "BRD_SEQ", b1, "CNT", "hi"));
		await(() -> notis().getNotification(null, 905211 + Integer.parseInt(b1)));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 300);

		// Each server switch goes off, stays off and is stored on the server.
		int[][] sw = { { R.id.butSat, R.id.ivSat }, { R.id.butFrdBrd, R.id.ivFrdBrd }, { R.id.butNotice, R.id.ivNotice }, { R.id.butNewApp, R.id.ivApp } };
		for (int[] b : sw) {
			click(s, b[0]);
			until(() -> !on(s, b[1]));
		}
		settle();
		for (int[] b : sw) assertTrue(!on(s, b[1]));
		for (String k : new String[] { "ALM_SAT", "ALM_FRD_BRD", "ALM_NOT", "ALM_APP" }) assertEquals(k, "N", myRow().getAsString(k));

		// With ALM_SAT off a comment brings no push.
		call("addSat", as(fan, "BRD_SEQ", b2, "CNT", "hi"));
		settle();
		settle();
		assertNull(notis().getNotification(null, 905211 + Integer.parseInt(b2)));

		// Who may talk to me: ALL → FRD → MINE, and MINE cannot be switched off.
		click(s, R.id.butTlkAll);
		until(() -> !on(s, R.id.ivTlkAll) && on(s, R.id.ivTlkFrdYou));
		click(s, R.id.butTlkFrdYou);
		until(() -> !on(s, R.id.ivTlkFrdYou) && on(s, R.id.ivTlkFrdMine));
		assertEquals("MINE", myRow().getAsString("TLK_REV"));
		click(s, R.id.butTlkFrdMine);
		assertEquals("내가 등록한 친구에게서 톡 받기는 끌수 없습니다.", lastToast());
		settle();
		assertTrue(on(s, R.id.ivTlkFrdMine) && !on(s, R.id.ivTlkFrdYou));

		// MINE refuses a stranger's talk and lets a friend I added talk.
		SkyDataMap frd = member(uniq("frd"));
		call("doFriend", as(me, "TAR_SEQ", frd.getAsString("USR_SEQ")));
		assertEquals(-3, talk(fan, me));
		assertEquals(1, talk(frd, me));
	}

	private static int talk(SkyDataMap from, SkyDataMap to) {
		SkyDataMap t = call("getTlkOfPP", as(from, "TAR_SEQ", to.getAsString("USR_SEQ"))).getAsSkyMap("tlk");
		return call("sendTalk", as(from, "TLK_SEQ", t.getAsString("TLK_SEQ"), "MUL_YN", "N", "CNT", "안녕")).getAsInt("ResultCode");
	}

	@Test
	public void blockedMembers() {
		Setting s = openSetting(uniq("blk"));
		SkyDataMap me = doc.git().getMyInfo(), a = member(uniq("ba")), b = member(uniq("bb"));
		call("doBlock", as(me, "TAR_SEQ", a.getAsString("USR_SEQ")));
		call("doBlock", as(me, "TAR_SEQ", b.getAsString("USR_SEQ")));
		click(s, R.id.tabBlock);
		ListView lst = (ListView) s.findViewById(R.id.lstMain);
		until(() -> lst.getChildCount() == 2);
		assertEquals("차단 사용자 2명", text(s, R.id.tvBlock));
		View rowA = lst.getChildAt(0);
		String nickA = ((TextView) rowA.findViewById(R.id.tvNick)).getText().toString();
		String seqA = (nickA.equals(a.getAsString("NICK")) ? a : b).getAsString("USR_SEQ");

		// The member area opens the profile; the row stays.
		rowA.findViewById(R.id.layUsr).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(OneMemberView.class.getName(), i.getComponent().getClassName());
		assertEquals(seqA, i.getStringExtra("TAR_SEQ"));
		assertEquals("B", server.store.relation(me.getAsString("USR_SEQ"), seqA));

		// Unblocking removes the row and the server's relation.
		rowA.findViewById(R.id.butAct).performClick();
		until(() -> lst.getChildCount() == 1);
		assertEquals(nickA + "님을 블록 해제했습니다.", lastToast());
		assertEquals("차단 사용자 1명", text(s, R.id.tvBlock));
		assertNull(server.store.relation(me.getAsString("USR_SEQ"), seqA));
	}
}
