package maniam;

import com.sky.and.data.SkyDataMap;

/**
 * Sign-up and login calls and the terms and privacy pages. An account is
 * a USR row known by USR_FLG (NOR e-mail, SKY 하늘사랑 id, FAC Facebook id, GOL Google e-mail)
 * and EML; DEV_ID binds it to one device.
 */
class JoinCalls {
	static void register(ManiaServer s) {
		s.on("checkDupNick", r -> r.res(!r.p.checkSt("NICK") || r.store.find("USR", "NICK", r.p.getAsString("NICK")) != null ? -1 : 1));
		// -1 the account exists (the app asks to log in), -2 the nickname is taken or empty
		s.on("regNewWithDevid", r -> {
			String flg = r.p.getAsString("USR_FLG"), nick = r.p.getAsString("NICK");
			if (account(r.store, flg, r.p.getAsString("EML")) != null) return r.res(-1);
			if (!r.p.checkSt("NICK") || r.store.find("USR", "NICK", nick) != null) return r.err(-2, "사용할수 없는 닉네임입니다.");
			SkyDataMap u = r.store.addUser(Store.pick(r.p, "NICK", "SEX", "AGE", "EML", "PWD", "USR_FLG"));
			bind(r.store, u, r.p.getAsString("DEV_ID"));
			return r.ok("myinfo", r.store.myinfo(u));
		});
		// -1 unknown e-mail, -3 a 하늘사랑 id new to this service (the app asks the rest), -2 wrong password
		s.on("login", r -> {
			String flg = r.p.getAsString("USR_FLG");
			if (!("NOR".equals(flg) || "SKY".equals(flg)) || !r.p.checkSt("EML") || !r.p.checkSt("PWD")) return r.res(-9);
			SkyDataMap u = account(r.store, flg, r.p.getAsString("EML"));
			if (u == null) return r.res("SKY".equals(flg) ? -3 : -1);
			if (!u.isEqual("PWD", r.p.getAsString("PWD"))) return r.res(-2);
			return signIn(r, u);
		});
		s.on("facebookLogin", r -> socialLogin(r, "FAC"));
		s.on("googleLogin", r -> socialLogin(r, "GOL"));
		s.on("setDevToMe", r -> {
			SkyDataMap u = r.me();
			if (u == null) return r.res(-1);
			bind(r.store, u, r.p.getAsString("DEV_ID"));
			return r.ok();
		});
		s.page("mob_agree", q -> page("이용약관", "<p>제1조 (목적) 이 약관은 매니아 서비스의 이용 조건과 절차를 정합니다.</p>"
				+ "<p>제2조 (회원) 회원은 닉네임과 계정으로 가입하며, 한 계정은 한 장비에서 사용합니다.</p>"
				+ "<p>제3조 (게시물) 다른 이용자를 해치거나 법에 어긋나는 게시물은 알림 없이 지워질 수 있습니다.</p>"
				+ "<p>제4조 (탈퇴) 회원은 언제든지 내 정보에서 탈퇴할 수 있습니다.</p>"));
		s.page("mob_private", q -> page("개인정보 취급방법", "<p>수집 항목: 닉네임, 성별, 나이, 이메일(또는 로그인 아이디), 장비 식별값.</p>"
				+ "<p>이용 목적: 회원 확인, 게시판·톡·채널 서비스 제공, 알림 전송.</p>"
				+ "<p>보관 기간: 탈퇴할 때까지 보관하며, 탈퇴하면 바로 지웁니다.</p>"));
	}

	/** The account of that kind and id, or null. */
	static SkyDataMap account(Store st, String flg, String eml) {
		return st.find("USR", "EML", eml, "USR_FLG", flg);
	}

	/** -1 when no account has the sent id, else as signIn. */
	static SkyDataMap socialLogin(ManiaServer.Req r, String flg) {
		SkyDataMap u = account(r.store, flg, r.p.getAsString("EML"));
		return u == null ? r.res(-1) : signIn(r, u);
	}

	/** -4 with my info when the user is bound to another device; else binds it here: 1 with my info. */
	static SkyDataMap signIn(ManiaServer.Req r, SkyDataMap u) {
		String dev = r.p.getAsString("DEV_ID");
		boolean other = u.checkSt("DEV_ID") && !u.isEqual("DEV_ID", dev);
		if (!other) bind(r.store, u, dev);
		SkyDataMap res = r.res(other ? -4 : 1);
		res.put("myinfo", r.store.myinfo(u));
		return res;
	}

	/** Binds the user to the device; another user bound to it loses it. */
	static void bind(Store st, SkyDataMap u, String dev) {
		for (SkyDataMap o : st.findAll("USR", "DEV_ID", dev)) o.remove("DEV_ID");
		u.put("DEV_ID", dev);
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}
}
