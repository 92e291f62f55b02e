/*
 * Robolectric tests that drive the app's join, login and start screens against a local server and
 * check both what the screens show and the rows the server's store holds afterwards. Most tests
 * launch the app, reach JoinSelect, pass through Agree and JoinForm or LogIn, and end in home(),
 * which follows the started intents to the first Board and checks that this device is bound. The
 * tests share server.store, the local DbHelper database and doc.git()'s info, and use uniq names
 * so that accounts from different tests do not collide. Global switches such as the server's
 * appVer and the Facebook test account are reset in finally blocks so that later tests start
 * clean.
 */
package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.Session;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.Board;
import com.sky.and.mania.acts.chat.Chat;
import com.sky.and.mania.acts.common.WebShow;
import com.sky.and.mania.acts.cont.Contents;
import com.sky.and.mania.acts.etcs.Notices;
import com.sky.and.mania.acts.etcs.QA;
import com.sky.and.mania.acts.etcs.Suggest;
import com.sky.and.mania.acts.join.Agree;
import com.sky.and.mania.acts.join.JoinForm;
import com.sky.and.mania.acts.join.JoinSelect;
import com.sky.and.mania.acts.join.LogIn;
import com.sky.and.mania.acts.oneln.OneLine;
import com.sky.and.mania.acts.setting.Setting;
import com.sky.and.mania.acts.talk.AgeSelectDialog;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.talk.SexSelectDialog;
import com.sky.and.mania.acts.talk.Talk;

import maniam.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Issue 4's jobs after the first start (StartTest): sign-up, the known start and its gates,
 * login, Facebook and Google sign-in, and the slide menu.
 */
public class StartJoinTest extends AppTest {
	/**
	 * Base address of the local server; WebView URLs and fetched pages are compared against it.
	 */
	private static final String HOST = "http://localhost:18080";

	@Test
	public void signUpWithEmail() {
		click(joinSelect(), R.id.butNewMember);
		Agree ag = next(Agree.class);
		// Agree loads its terms from the server's page, not from a bundled file.
		assertEquals(HOST + "/etcs/mob_agree.sky", shadowOf((WebView) ag.findViewById(R.id.wvCont)).getLastLoadedUrl());
		click(ag, R.id.butOk);
		JoinForm f = next(JoinForm.class);
		String nick = uniq("new");
		type(f, R.id.etNick, nick);
		// A free nick gives this toast and hides the check button, so the check cannot be
		// repeated.
		assertEquals("닉네임을 사용할수 있습니다.", toastOf(f, R.id.butDupId));
		assertEquals(View.INVISIBLE, f.findViewById(R.id.butDupId).getVisibility());
		click(f, R.id.butSex);
		tap(((SexSelectDialog) dialog()).findViewById(R.id.butFemale));
		click(f, R.id.butAge);
		AgeSelectDialog age = (AgeSelectDialog) dialog();
		((NumberPicker) age.findViewById(R.id.npAge)).setValue(31);
		tap(age.findViewById(R.id.butOk));
		assertEquals("여", text(f, R.id.tvSex));
		assertEquals("31 세", text(f, R.id.tvAge));
		type(f, R.id.etEml, nick + "@mania.test");
		type(f, R.id.etPwd, "pw1");
		type(f, R.id.etPwdC, "pw1");
		click(f, R.id.butStart);
		// The stored row joins its fields as "nick|F|31|mail|pw1|NOR": female maps to F, and email
		// sign-up is NOR.
		assertEquals(nick + "|F|31|" + nick + "@mania.test|pw1|NOR", fields(home(), "NICK", "SEX", "AGE", "EML", "PWD", "USR_FLG"));
	}

	@Test
	public void signUpRefusals() {
		// taken belongs to an account made elsewhere, while nick is never registered.
		String taken = member(uniq("tkn")).getAsString("NICK"), nick = uniq("ref");
		// Opens JoinForm directly with a DATA extra holding only USR_FLG NOR, skipping JoinSelect
		// and Agree.
		JoinForm f = (JoinForm) start(new Intent(app, JoinForm.class).putExtra("DATA", map("USR_FLG", "NOR").toTransString()));
		// An empty nick fails the length check before the server is asked.
		click(f, R.id.butDupId);
		assertEquals("닉네임은 3자 이상이어야 합니다.", lastToast());
		click(f, R.id.butStart);
		assertEquals("입력되지 않은 필드가 있습니다.", lastToast());
		type(f, R.id.etNick, taken);
		assertEquals("사용할수 없는 닉네임입니다.", toastOf(f, R.id.butDupId));
		assertEquals(View.VISIBLE, f.findViewById(R.id.butDupId).getVisibility());
		type(f, R.id.etEml, nick + "@mania.test");
		// Even with an email typed, start is refused while the nick is taken.
		assertEquals("사용할수 없는 닉네임입니다.", toastOf(f, R.id.butStart));
		type(f, R.id.etNick, nick);
		type(f, R.id.etEml, "no-mail");
		click(f, R.id.butStart);
		assertEquals("Email이 유효하지 않습니다.", lastToast());
		// The address copies the taken account's form, so the server reports it as already
		// registered and asks for login instead.
		type(f, R.id.etEml, taken + "@mania.test");
		click(f, R.id.butStart);
		AlertDialog d = confirmShown();
		assertEquals("기존 매니아 서비스에 등록된 계정입니다.\n로그인을 이용해 주세요.", shadowOf(d).getMessage().toString());
		// No refusal may leave a row for the new nick.
		assertNull(server.store.find("USR", "NICK", nick));
	}

	@Test
	public void knownStartGoesHome() {
		signUp(uniq("kno"));
		// A known start must keep this value; it is checked again after home opens.
		doc.git().setChkDat("5");
		launch();
		home();
		// The known start fills the local code tables: version row "1" and eight EMO codes.
		assertEquals("1", DbHelper.getInstance().selectForMap("selectComCd_ver").getAsString("NUM_ETC"));
		assertEquals(8, DbHelper.getInstance().selectForList("selectComCd_parcd", map("PAR_CD", "EMO")).size());
		assertTrue(doc.git().isAdPush());
		assertEquals("5", doc.git().getChkDat());
	}

	@Test
	public void knownStartGates() throws Exception {
		SkyDataMap me = server.store.user(signUp(uniq("gat")).getAsString("USR_SEQ"));
		// appVer is a static field of maniam.StartCalls, loaded through the server's class loader;
		// raising it to 2 makes the server report a newer version.
		Field ver = server.getClass().getClassLoader().loadClass("maniam.StartCalls").getDeclaredField("appVer");
		ver.setAccessible(true);
		Activity s;
		try {
			ver.setInt(null, 2);
			s = launch();
			AlertDialog d = confirmShown();
			assertTrue(shadowOf(d).getMessage().toString().contains("새버젼이 나왔습니다."));
			// Until the dialog is answered, no screen is started.
			settle();
			assertNull(shadowOf(app).getNextStartedActivity());
			tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
			// Yes opens the store page for this package and finishes the start screen.
			assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
			assertTrue(s.isFinishing());
		} finally {
			// Restored even when an assertion fails; otherwise every later launch would meet the
			// update gate.
			ver.setInt(null, 1);
		}
		// me is the server's live row, so this flag applies from the next launch on.
		me.put("BAD_YN", "Y");
		s = launch();
		// The toast comes after the server's answer, hence the wait.
		until(() -> "불량 이용자 이거나 불량 디바이스라 사용 할수 없습니다.".equals(lastToast()));
		assertTrue(s.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		me.put("BAD_YN", "N");
		// Binds the account to another device id, so this device is no longer known to it.
		call("setDevToMe", as(me, "DEV_ID", "dev-" + me.getAsString("NICK")));
		launch();
		next(JoinSelect.class);
		// The start falls back to JoinSelect and clears USR_SEQ from the local info.
		assertFalse(doc.git().getMyInfo().checkSt("USR_SEQ"));
	}

	@Test
	public void loginWithEmail() {
		// The account's device was freed, so logging in here binds it without the move prompt.
		SkyDataMap a = freeAccount("NOR", uniq("lg") + "@mania.test");
		// The wrong password comes first; login resets toasts, so the await sees only this answer.
		LogIn l = login(R.id.butLogin, a.getAsString("EML"), "bad");
		assertEquals("기존 매니아 Email 로그인", text(l, R.id.hdrTitle));
		assertEquals("암호가 틀렸습니다.", await(ShadowToast::getTextOfLatestToast));
		type(l, R.id.etPwd, "pw");
		click(l, R.id.butLogin);
		assertEquals(a.getAsString("USR_SEQ"), home().getAsString("USR_SEQ"));
		// The local info keeps the password that was typed.
		assertEquals("pw", doc.git().getMyInfo().getAsString("PWD"));
	}

	@Test
	public void loginWithSkyId() {
		SkyDataMap a = freeAccount("SKY", uniq("sky"));
		// For a SKY account, the value stored as EML is what is typed as the id.
		LogIn l = login(R.id.butSkylove, a.getAsString("EML"), "pw");
		assertEquals("하늘사랑 아이디 로그인", text(l, R.id.hdrTitle));
		assertEquals(a.getAsString("USR_SEQ"), home().getAsString("USR_SEQ"));
	}

	@Test
	public void loginWithNewSkyIdAsksTheRest() {
		// id has no account on the server.
		String id = uniq("skn"), nick = uniq("skn");
		login(R.id.butSkylove, id, "pw2");
		assertEquals("정보를 입력하세요.", await(ShadowToast::getTextOfLatestToast));
		click(next(Agree.class), R.id.butOk);
		JoinForm f = next(JoinForm.class);
		// The unknown id is carried into JoinForm as a hidden email field.
		assertEquals(id, text(f, R.id.etEml));
		assertEquals(View.GONE, f.findViewById(R.id.etEml).getVisibility());
		type(f, R.id.etNick, nick);
		type(f, R.id.etPwd, "pw2");
		type(f, R.id.etPwdC, "pw2");
		click(f, R.id.butStart);
		// The new row has flag SKY, the id as EML and the typed password.
		assertEquals("SKY|" + id + "|pw2", fields(server.store.user(home().getAsString("USR_SEQ")), "USR_FLG", "EML", "PWD"));
	}

	@Test
	public void loginBoundElsewhereMovesHere() {
		// member's account is bound to another device, so login leads to the move prompt.
		SkyDataMap m = member(uniq("bnd"));
		login(R.id.butLogin, m.getAsString("EML"), "pw");
		moveHere(m);
	}

	@Test
	public void facebookNewAccountJoins() {
		// Empty prefix plus "fb" gives a fresh Facebook id; the session's test account is set to
		// it and cleared in finally.
		String id = "fb" + uniq("");
		Session.setTestAccount(id);
		try {
			click(joinSelect(), R.id.butFacebook);
			click(next(Agree.class), R.id.butOk);
			JoinForm f = next(JoinForm.class);
			assertEquals("페이스북 아이디로 가입", text(f, R.id.tvEmlKind));
			// A Facebook join needs no password, so that layout is gone.
			assertEquals(View.GONE, f.findViewById(R.id.layPwd).getVisibility());
			type(f, R.id.etNick, uniq("fbn"));
			click(f, R.id.butStart);
			// Stored with flag FAC and the Facebook id as EML.
			assertEquals("FAC|" + id, fields(server.store.user(home().getAsString("USR_SEQ")), "USR_FLG", "EML"));
		} finally {
			Session.setTestAccount(null);
		}
	}

	@Test
	public void facebookBoundElsewhereMovesHere() {
		String id = "fb" + uniq("");
		// The Facebook account already exists, bound to "dev-" plus its nick.
		SkyDataMap m = account("FAC", id);
		Session.setTestAccount(id);
		try {
			click(joinSelect(), R.id.butFacebook);
			moveHere(m);
		} finally {
			Session.setTestAccount(null);
		}
	}

	@Test
	public void googleKnownAccountSignsIn() {
		SkyDataMap a = freeAccount("GOL", uniq("go") + "@gmail.test");
		JoinSelect js = joinSelect();
		click(js, R.id.butGoogle);
		Intent pick = started();
		// The Google button starts an account picker; the test answers it with the account's email
		// as KEY_ACCOUNT_NAME.
		shadowOf(js).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, a.getAsString("EML")));
		assertEquals(a.getAsString("USR_SEQ"), home().getAsString("USR_SEQ"));
	}

	@Test
	public void mainMenu() throws Exception {
		String nick = uniq("men"), seq = signUp(nick).getAsString("USR_SEQ");
		// The server status and a red 80 by 80 thumbnail feed the menu's header.
		server.store.user(seq).put("USR_STS_ST", "오늘도 맑음");
		server.store.putFile("prfThumb", seq, Store.png(0xFF0000, 80, 80));
		DbHelper db = DbHelper.getInstance();
		// Two unread contents of talk 1, chat 1 with alarm on and 3 unread, and one APP alarm feed
		// the badges.
		db.excuteSql("insertTlkCnt", map("TLK_CNT_SEQ", "1", "TLK_SEQ", "1", "MY_RED_YN", "N"));
		db.excuteSql("insertTlkCnt", map("TLK_CNT_SEQ", "2", "TLK_SEQ", "1", "MY_RED_YN", "N"));
		db.excuteSql("touchCht", map("CHT_SEQ", "1", "ALM_YN", "Y", "UN_RED_NUM", "3"));
		db.excuteSql("insertBasAlm", map("SEP_KEY", "APP", "REL_SEQ", "1", "CNT", "앱"));
		launch();
		Board b = next(Board.class);
		View menu = ((CommonActivity) b)._left_main_menu.getMenu(), tvNick = menu.findViewById(R.id.tvNick);
		// The menu stays hidden until the header's menu button is clicked.
		assertFalse(tvNick.isShown());
		click(b, R.id.hdrMenu);
		assertTrue(tvNick.isShown());
		// signUp's account is male, shown as "/남".
		assertEquals(nick + "/남", ((TextView) tvNick).getText().toString());
		assertEquals("오늘도 맑음", ((TextView) menu.findViewById(R.id.tvUsrsts)).getText().toString());
		ImageView prf = menu.findViewById(R.id.ivUsrPrf);
		// The thumbnail loads asynchronously; its centre pixel (40, 40) must be opaque red.
		until(() -> prf.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) prf.getDrawable()).getBitmap().getPixel(40, 40) == 0xFFFF0000);
		assertEquals(R.drawable.hdr_menu_check, icon(b, R.id.hdrMenu));
		ViewGroup rows = menu.findViewById(R.id.layMenu);
		Class<?>[] screens = { Board.class, Talk.class, Chat.class, OneLine.class, Contents.class, QA.class, Notices.class, Setting.class, Suggest.class };
		assertEquals(screens.length, rows.getChildCount());
		StringBuilder badges = new StringBuilder();
		for (int i = 0; i < screens.length; i++) {
			TextView badge = rows.getChildAt(i).findViewById(R.id.tvBadge);
			badges.append(badge.getVisibility() == View.VISIBLE ? badge.getText() : "-").append(' ');
		}
		// "-" marks a hidden badge: Talk shows 2 for the two unread contents, Chat shows the
		// chat's 3, and the last row shows N.
		assertEquals("- 2 3 - - - - - N ", badges.toString());

		click(b, R.id.butMSModify);
		assertEquals(MyInfo.class.getName(), started().getComponent().getClassName());
		page(b, R.id.layMSUseRule, "이용약관", "/etcs/mob_agree.sky");
		page(b, R.id.layMSPrivate, "개인정보 취급방법", "/etcs/mob_private.sky");
		// Tapping Board's own row, index 0, starts nothing.
		tap(rows.getChildAt(0).findViewById(R.id.layButton));
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());
		// Index 6 comes first because only its tap leaves Board open; once another row finishes
		// Board, isFinishing stays true.
		for (int i : new int[] { 6, 1, 2, 3, 4, 5, 7, 8 }) {
			tap(rows.getChildAt(i).findViewById(R.id.layButton));
			Intent in = started();
			assertEquals(screens[i].getName(), in.getComponent().getClassName());
			// Each started screen receives its row index as MENU_IDX.
			assertEquals(i, in.getIntExtra("MENU_IDX", -1));
			assertEquals(i != 6, b.isFinishing());
		}
	}

	/** The menu's page button opens WebShow on the page that the server serves. */
	private void page(Board b, int id, String title, String path) throws Exception {
		click(b, id);
		WebShow w = next(WebShow.class);
		assertEquals(title, text(w, R.id.hdrTitle));
		assertEquals(HOST + path, shadowOf((WebView) w.findViewById(R.id.wvCont)).getLastLoadedUrl());
		// Fetches the page directly to confirm that the server serves it under this title.
		try (InputStream in = new URL(HOST + path).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>" + title + "</h3>"));
		}
	}

	/** Yes to "bound to another device": setDevToMe binds m here, home opens. */
	private void moveHere(SkyDataMap m) {
		AlertDialog d = confirmShown();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("다른 장비가 매치되어 있습니다."));
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(m.getAsString("USR_SEQ"), home().getAsString("USR_SEQ"));
		// The old device id no longer resolves to an account and answers ResultCode -1.
		assertEquals(-1, call("getMyInfoWithDevid", map("MNA_CD", "053", "DEV_ID", "dev-" + m.getAsString("NICK"))).getAsInt("ResultCode"));
	}

	/** JoinSelect, where a new device starts. */
	private JoinSelect joinSelect() {
		// With no account bound to this device, the start lands on JoinSelect.
		launch();
		return next(JoinSelect.class);
	}

	/** From JoinSelect's button to LogIn, where the id and password are typed and sent. */
	private LogIn login(int button, String id, String pwd) {
		click(joinSelect(), button);
		LogIn l = next(LogIn.class);
		type(l, R.id.etEml, id);
		type(l, R.id.etPwd, pwd);
		// Cleared so that a toast from an earlier screen is not read as the login answer.
		ShadowToast.reset();
		click(l, R.id.butLogin);
		return l;
	}

	/** Home (first menu entry) opens with my info stored, this device bound, the push id set; answers my row. */
	private SkyDataMap home() {
		Intent i;
		// Skips earlier Board starts until the one with MENU_IDX 0; any started intent that is not
		// Board fails the test.
		do {
			i = started();
			assertEquals(Board.class.getName(), i.getComponent().getClassName());
		} while (i.getIntExtra("MENU_IDX", -1) != 0);
		start(i);
		// PUT_ID appears only after push registration, which ends the home start.
		until(() -> doc.git().getMyInfo().checkSt("PUT_ID"));
		SkyDataMap u = server.store.user(doc.git().getMyInfo().getAsString("USR_SEQ"));
		assertEquals(doc.git().getDevId(), u.getAsString("DEV_ID"));
		return u;
	}

	/** An account of that kind made on another device ("dev-" + its nick). */
	private static SkyDataMap account(String flg, String eml) {
		String nick = uniq("acc");
		// Registers through the server with MNA_CD 053, password "pw" and DEV_ID "dev-" plus the
		// nick; the answer's myinfo map is returned.
		return call("regNewWithDevid", map("MNA_CD", "053", "NICK", nick, "SEX", "M", "AGE", "30", "EML", eml, "PWD", "pw", "PWD_CHK", "pw",
				"USR_FLG", flg, "DEV_ID", "dev-" + nick)).getAsSkyMap("myinfo");
	}

	/** An account whose device was freed (MyInfo's freeDev). */
	private static SkyDataMap freeAccount(String flg, String eml) {
		SkyDataMap a = account(flg, eml);
		// Frees the same device id that account registered with.
		call("freeDev", as(a, "DEV_ID", "dev-" + a.getAsString("NICK")));
		return a;
	}

	/** Clicks and waits for the toast that the answer shows. */
	private String toastOf(Activity a, int id) {
		// Reset first, so that the await returns the toast caused by this click.
		ShadowToast.reset();
		click(a, id);
		return await(ShadowToast::getTextOfLatestToast);
	}

	private static String fields(SkyDataMap m, String... keys) {
		StringBuilder sb = new StringBuilder();
		// Fields are separated by "|", e.g. NICK and SEX give "abc|F"; no keys give "".
		for (String k : keys) sb.append(sb.length() == 0 ? "" : "|").append(m.getAsString(k));
		return sb.toString();
	}
}
