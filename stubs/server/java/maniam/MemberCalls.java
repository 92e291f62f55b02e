package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.Objects;

/**
 * My info and member calls: editing my info and profile images, releasing the device, leaving the
 * service, member search, a member's profile, friends and blocks.
 */
class MemberCalls {
	/** Tables whose rows a leaving user wrote (by USR_SEQ). */
	static final String[] WRITTEN = { "FRD", "BRD", "SAT", "FAC", "SUV_VOT" };

	static void register(ManiaServer s) {
		s.on("getServerVersion", r -> r.ok());
		s.on("saveUserInfo", MemberCalls::save);
		s.on("saveUserInfoFile", MemberCalls::save);
		s.on("setBkgImg", r -> {
			r.store.putFile("bkg", r.p.getAsString("USR_SEQ"), r.file);
			return r.ok();
		});
		s.on("setBkgNull", r -> {
			r.store.putFile("bkg", r.p.getAsString("USR_SEQ"), null);
			return r.ok();
		});
		s.on("freeDev", r -> {
			SkyDataMap u = r.me();
			if (u.isEqual("BAD_YN", "Y")) return r.res(-15);
			if (u.isEqual("DEV_ID", r.p.getAsString("DEV_ID"))) u.remove("DEV_ID");
			return r.ok();
		});
		// Deletes the user and what it wrote; 2 when its account (USR_FLG, EML) stays in another row.
		s.on("exitUsr", r -> {
			SkyDataMap u = r.me();
			if (u.isEqual("BAD_YN", "Y")) return r.res(-15);
			String seq = u.getAsString("USR_SEQ");
			r.store.table("USR").remove(u);
			r.store.table("FRD").removeIf(m -> m.isEqual("TAR_SEQ", seq));
			for (String t : WRITTEN) r.store.table(t).removeIf(m -> m.isEqual("USR_SEQ", seq));
			for (String k : new String[] { "prf", "prfThumb", "bkg" }) r.store.putFile(k, seq, null);
			return r.res(JoinCalls.account(r.store, u.getAsString("USR_FLG"), u.getAsString("EML")) != null ? 2 : 1);
		});
		s.on("searchMember", r -> {
			String tok = r.p.getAsString("TOKEN").trim();
			SkyDataList l = new SkyDataList();
			for (SkyDataMap u : r.store.table("USR")) {
				if (!u.checkSt("NICK") || !u.getAsString("NICK").contains(tok)) continue;
				SkyDataMap m = member(r, u);
				m.put("FRD_CD", m.get("MY_FRD_CD"));
				l.add(m);
			}
			return r.ok("members", l);
		});
		s.on("getUserDetailInfo", r -> relate(r, false, null));
		s.on("doFriend", r -> relate(r, true, "F"));
		s.on("unFriend", r -> relate(r, true, null));
		s.on("doBlock", r -> relate(r, true, "B"));
		s.on("unBlock", r -> relate(r, true, null));
	}

	/** Saves NICK (when sent), SEX, AGE, USR_STS_ST and the photo: uploaded, or deleted with DEL_PRF_IMG=Y. */
	static SkyDataMap save(ManiaServer.Req r) {
		SkyDataMap u = r.me();
		for (String k : new String[] { "NICK", "SEX", "AGE", "USR_STS_ST" }) if (r.p.containsKey(k)) u.put(k, r.p.getAsString(k));
		if (r.file != null || r.p.isEqual("DEL_PRF_IMG", "Y")) {
			r.store.putFile("prf", u.getAsString("USR_SEQ"), r.file);
			r.store.putFile("prfThumb", u.getAsString("USR_SEQ"), r.file);
		}
		return r.ok("myinfo", r.store.myinfo(u));
	}

	/**
	 * Answers tar, the member TAR_SEQ as the sender sees it, after setting (set) the sender's relation
	 * to it: F, B or null. Befriending across a block answers -1; a member gone answers -2.
	 */
	static SkyDataMap relate(ManiaServer.Req r, boolean set, String frdCd) {
		String me = r.p.getAsString("USR_SEQ"), to = r.p.getAsString("TAR_SEQ");
		SkyDataMap u = r.store.user(to);
		if (u == null) return r.err(-2, "탈퇴한 회원입니다.");
		SkyDataMap res = r.ok();
		if ("F".equals(frdCd) && ("B".equals(r.store.relation(me, to)) || "B".equals(r.store.relation(to, me)))) res = r.res(-1);
		else if (set) r.store.setRelation(me, to, frdCd);
		res.put("tar", member(r, u));
		return res;
	}

	/**
	 * A member's public fields, with MY_FRD_CD and YOU_FRD_CD (relations from and to the sender, ""
	 * for none, so a screen that merges tar drops an old code).
	 */
	static SkyDataMap member(ManiaServer.Req r, SkyDataMap u) {
		SkyDataMap m = Store.pick(u, "USR_SEQ", "NICK", "SEX", "AGE", "USR_STS_ST", "TLK_REV");
		m.put("MY_FRD_CD", Objects.toString(r.store.relation(r.p.getAsString("USR_SEQ"), u.getAsString("USR_SEQ")), ""));
		m.put("YOU_FRD_CD", Objects.toString(r.store.relation(u.getAsString("USR_SEQ"), r.p.getAsString("USR_SEQ")), ""));
		return m;
	}
}
