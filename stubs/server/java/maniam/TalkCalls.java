package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Talk and push calls. Tables: TLK (TLK_SEQ, MUL_YN, PP the pair a one-to-one talk began with),
 * TLK_USR (TLK_SEQ, USR_SEQ, JON_YN, JON_CNT_SEQ: the member sees the messages after it,
 * RED_CNT_SEQ: the last one read, CHG) and TLK_CNT (TLK_CNT_SEQ, TLK_SEQ, USR_SEQ, NICK, CNT,
 * EMO_CD, FIL_SEQ, MNA_CD, LNK_ID, LNK_TIT, LNK_KND_CD, REG_DAT, CHG); pictures in files
 * tlk/&lt;FIL_SEQ&gt; (Store.putTlkFile). CHG is a change number of the sequence TLK_CHG: a member's
 * talk row and a message get a new one when what the app shows of them changes. CHK_DAT is the
 * newest change number an app has; getChkDatas and the talk calls answer the talks and messages
 * changed after it.
 */
class TalkCalls {
	static void register(ManiaServer s) {
		s.on("getNextDaemon", r -> r.ok("daminfo", Store.map("DAM_SEQ", "1", "DAM_IP", "localhost", "DAM_POT", String.valueOf(ManiaServer.PUSH_PORT))));
		s.on("setPutId", r -> {
			r.me().put("PUT_ID", r.p.getAsString("PUT_ID"));
			return r.ok();
		});
		s.on("getChkDatas", r -> sync(r, r.ok()));
		// My friends (whom I friended); with TLK_SEQ only those who can be invited into that talk.
		s.on("getMyFriendList", r -> {
			Store st = r.store;
			String me = r.p.getAsString("USR_SEQ"), tlk = r.p.getAsString("TLK_SEQ");
			SkyDataList l = new SkyDataList();
			for (SkyDataMap u : st.targetsOf(me, "F")) {
				String seq = u.getAsString("USR_SEQ");
				boolean can = canTalk(st, me, seq);
				if (r.p.checkSt("TLK_SEQ") && (!can || joined(st, tlk, seq))) continue;
				SkyDataMap m = brief(u);
				m.put("FRD_REL", "T".equals(st.relation(me, seq)) ? "friend" : "follow");
				m.put("TLK_CAN_YN", can ? "Y" : "N");
				l.add(m);
			}
			l.sort(Comparator.comparing(m -> m.getAsString("NICK")));
			return r.ok("members", l);
		});
		// The talk begun one-to-one with TAR_SEQ (PP: the pair), also after invites while I am in it;
		// made when there is none. The other sees it from its first message on.
		s.on("getTlkOfPP", r -> {
			Store st = r.store;
			String me = r.p.getAsString("USR_SEQ"), tar = r.p.getAsString("TAR_SEQ");
			int a = r.p.getAsInt("USR_SEQ"), b = r.p.getAsInt("TAR_SEQ");
			String pp = Math.min(a, b) + "-" + Math.max(a, b);
			SkyDataMap mine = null;
			for (SkyDataMap tu : st.findAll("TLK_USR", "USR_SEQ", me)) {
				SkyDataMap t = st.find("TLK", "TLK_SEQ", tu.getAsString("TLK_SEQ"));
				if (t.isEqual("PP", pp) && (t.isEqual("MUL_YN", "N") || tu.isEqual("JON_YN", "Y"))) mine = tu;
			}
			if (mine == null) {
				SkyDataMap t = Store.map("TLK_SEQ", String.valueOf(st.nextSeq("TLK")), "MUL_YN", "N", "PP", pp);
				st.table("TLK").add(t);
				mine = addMember(st, t.getAsString("TLK_SEQ"), me);
				addMember(st, t.getAsString("TLK_SEQ"), tar);
			} else if (!mine.isEqual("JON_YN", "Y")) {
				join(st, mine);
			}
			mine.put("CHG", chg(st));
			SkyDataMap res = r.ok("tlk", tlkRow(st, mine));
			res.put("jonusers", jonUsers(st, mine.getAsString("TLK_SEQ")));
			return sync(r, res);
		});
		s.on("getTlkJonUsers", r -> r.ok("jonusers", jonUsers(r.store, r.p.getAsString("TLK_SEQ"))));
		s.on("sendTalk", TalkCalls::send);
		s.on("sendTalkFile", TalkCalls::send);
		// Marks the talk read up to its last message; the others see their unread counts drop.
		s.on("setMyRedYn", r -> {
			Store st = r.store;
			String me = r.p.getAsString("USR_SEQ"), tlk = r.p.getAsString("TLK_SEQ");
			SkyDataMap tu = member(st, tlk, me);
			int red = tu.getAsInt("RED_CNT_SEQ"), last = red;
			String chg = null;
			for (SkyDataMap c : st.findAll("TLK_CNT", "TLK_SEQ", tlk)) {
				int seq = c.getAsInt("TLK_CNT_SEQ");
				if (seq <= red) continue;
				last = Math.max(last, seq);
				if (c.isEqual("USR_SEQ", me)) continue;
				if (chg == null) chg = chg(st);
				c.put("CHG", chg);
			}
			tu.put("RED_CNT_SEQ", String.valueOf(last));
			if (chg != null) for (String u : members(st, tlk, "Y")) if (!u.equals(me)) r.server.push(u, Store.map("SEP_WHAT", "TLK_RED", "TLK_SEQ", tlk));
			return sync(r, r.ok());
		});
		// Invites targets (USR_SEQ) into the talk, which becomes a group talk; -2 when one is in it or can't be talked to.
		s.on("inviteTalk", r -> {
			Store st = r.store;
			String me = r.p.getAsString("USR_SEQ"), tlk = r.p.getAsString("TLK_SEQ");
			SkyDataList targets = r.p.getAsSkyList("targets");
			for (SkyDataMap t : targets) {
				String u = t.getAsString("USR_SEQ");
				if (st.user(u) == null || joined(st, tlk, u) || !canTalk(st, me, u)) return r.err(-2, null);
			}
			st.find("TLK", "TLK_SEQ", tlk).put("MUL_YN", "Y");
			StringBuilder nicks = new StringBuilder();
			for (SkyDataMap t : targets) {
				String u = t.getAsString("USR_SEQ");
				SkyDataMap tu = member(st, tlk, u);
				if (tu == null) addMember(st, tlk, u);
				else join(st, tu);
				nicks.append(nicks.length() == 0 ? "" : ", ").append(st.user(u).getAsString("NICK"));
			}
			push(r, "TLK_INV", addCnt(r, r.me().getAsString("NICK") + "님이 " + nicks + "님을 초대했습니다."));
			return sync(r, r.ok());
		});
		// Leaves the talk; the others get the leaving message and refresh their member lists.
		s.on("delTalk", r -> {
			member(r.store, r.p.getAsString("TLK_SEQ"), r.p.getAsString("USR_SEQ")).put("JON_YN", "N");
			push(r, "TLK_INV", addCnt(r, r.me().getAsString("NICK") + "님이 나갔습니다."));
			return r.ok();
		});
	}

	/**
	 * A message (text, EMO_CD, a picture or a Drive link) into TLK_SEQ. A one-to-one talk is refused
	 * by the other's blocks and TLK_REV (-3) or when the other is gone or has no push id (-4); a bad
	 * user is refused (-15). A one-to-one partner who left joins again.
	 */
	static SkyDataMap send(ManiaServer.Req r) {
		Store st = r.store;
		String me = r.p.getAsString("USR_SEQ"), tlk = r.p.getAsString("TLK_SEQ");
		if (r.me().isEqual("BAD_YN", "Y")) return r.res(-15);
		if (st.find("TLK", "TLK_SEQ", tlk).isEqual("MUL_YN", "N")) {
			String tar = members(st, tlk, null).stream().filter(u -> !u.equals(me)).findFirst().get();
			SkyDataMap u = st.user(tar);
			if (u == null || !u.checkSt("PUT_ID")) return r.res(-4);
			if (!canTalk(st, me, tar)) return r.res(-3);
			SkyDataMap tu = member(st, tlk, tar);
			if (!tu.isEqual("JON_YN", "Y")) join(st, tu);
		}
		SkyDataMap c = addCnt(r, r.p.getAsString("CNT"));
		for (String k : new String[] { "EMO_CD", "LNK_ID", "LNK_TIT", "LNK_KND_CD" }) if (r.p.checkSt(k)) c.put(k, r.p.getAsString(k));
		if (r.file != null) c.put("FIL_SEQ", st.putTlkFile(r.file));
		push(r, "TLK", c);
		return sync(r, r.ok());
	}

	/** Whether me may talk to tar: no block either way, and tar's TLK_REV (MINE, FRD, ALL) lets me. */
	static boolean canTalk(Store st, String me, String tar) {
		String mine = st.relation(me, tar), yours = st.relation(tar, me);
		if ("B".equals(mine) || "B".equals(yours)) return false;
		SkyDataMap u = st.user(tar);
		if (u.isEqual("TLK_REV", "MINE")) return yours != null;
		if (u.isEqual("TLK_REV", "FRD")) return yours != null || mine != null;
		return true;
	}

	/** Adds the answer's CHK_DAT, tlklist and tlkcntlist: my talks and messages changed after p.CHK_DAT. */
	static SkyDataMap sync(ManiaServer.Req r, SkyDataMap res) {
		Store st = r.store;
		int chk = r.p.getAsInt("CHK_DAT");
		SkyDataList tl = new SkyDataList(), cl = new SkyDataList();
		for (SkyDataMap tu : st.findAll("TLK_USR", "USR_SEQ", r.p.getAsString("USR_SEQ"))) {
			if (!tu.isEqual("JON_YN", "Y")) continue;
			if (tu.getAsInt("CHG") > chk) tl.add(tlkRow(st, tu));
			for (SkyDataMap c : st.findAll("TLK_CNT", "TLK_SEQ", tu.getAsString("TLK_SEQ"))) {
				if (c.getAsInt("TLK_CNT_SEQ") > tu.getAsInt("JON_CNT_SEQ") && c.getAsInt("CHG") > chk) cl.add(cntRow(st, c, tu));
			}
		}
		res.put("CHK_DAT", chg(st));
		res.put("tlklist", tl);
		res.put("tlkcntlist", cl);
		return res;
	}

	/** The talk as the member tu sees it: the other's nick (one-to-one) or the others' nicks as TIT, and the last message. */
	static SkyDataMap tlkRow(Store st, SkyDataMap tu) {
		String tlk = tu.getAsString("TLK_SEQ"), me = tu.getAsString("USR_SEQ");
		SkyDataMap t = st.find("TLK", "TLK_SEQ", tlk);
		SkyDataMap m = Store.map("TLK_SEQ", tlk, "MUL_YN", t.getAsString("MUL_YN"), "ALM_YN", "Y", "JON_NUM", String.valueOf(jonUsers(st, tlk).size()));
		StringBuilder tit = new StringBuilder();
		for (String u : members(st, tlk, t.isEqual("MUL_YN", "N") ? null : "Y")) {
			if (u.equals(me) || st.user(u) == null) continue;
			if (t.isEqual("MUL_YN", "N")) m.put("TAR_SEQ", u);
			tit.append(tit.length() == 0 ? "" : ", ").append(st.user(u).getAsString("NICK"));
		}
		m.put("TIT", tit.toString());
		SkyDataMap last = null;
		for (SkyDataMap c : st.findAll("TLK_CNT", "TLK_SEQ", tlk)) if (c.getAsInt("TLK_CNT_SEQ") > tu.getAsInt("JON_CNT_SEQ")) last = c;
		if (last != null) {
			m.put("LST_CNT", label(last));
			m.put("LST_DAT", last.getAsString("REG_DAT"));
		}
		return m;
	}

	/** A message as the member tu sees it: MY_RED_YN and the number of joined members yet to read it. */
	static SkyDataMap cntRow(Store st, SkyDataMap c, SkyDataMap tu) {
		int seq = c.getAsInt("TLK_CNT_SEQ"), unred = 0;
		for (SkyDataMap o : st.findAll("TLK_USR", "TLK_SEQ", c.getAsString("TLK_SEQ"))) {
			if (o.isEqual("JON_YN", "Y") && !o.isEqual("USR_SEQ", c.getAsString("USR_SEQ"))
					&& o.getAsInt("JON_CNT_SEQ") < seq && o.getAsInt("RED_CNT_SEQ") < seq) unred++;
		}
		SkyDataMap m = new SkyDataMap(c);
		m.remove("CHG");
		m.put("MY_RED_YN", c.isEqual("USR_SEQ", tu.getAsString("USR_SEQ")) || tu.getAsInt("RED_CNT_SEQ") >= seq ? "Y" : "N");
		m.put("UN_RED_NUM", String.valueOf(unred));
		return m;
	}

	/** A new message of the sender into p.TLK_SEQ; every joined member's talk row changes with it. */
	static SkyDataMap addCnt(ManiaServer.Req r, String cnt) {
		Store st = r.store;
		String tlk = r.p.getAsString("TLK_SEQ"), chg = chg(st);
		SkyDataMap c = Store.map("TLK_CNT_SEQ", String.valueOf(st.nextSeq("TLK_CNT")), "TLK_SEQ", tlk, "USR_SEQ", r.p.getAsString("USR_SEQ"),
				"NICK", r.me().getAsString("NICK"), "CNT", cnt, "MNA_CD", r.p.getAsString("MNA_CD"), "REG_DAT", Store.now(), "CHG", chg);
		st.table("TLK_CNT").add(c);
		for (SkyDataMap tu : st.findAll("TLK_USR", "TLK_SEQ", tlk)) if (tu.isEqual("JON_YN", "Y")) tu.put("CHG", chg);
		return c;
	}

	/** Sends the message c as a push of that kind to the other joined members. */
	static void push(ManiaServer.Req r, String kind, SkyDataMap c) {
		SkyDataMap push = Store.pick(c, "TLK_SEQ", "TLK_CNT_SEQ", "USR_SEQ", "NICK");
		push.put("SEP_WHAT", kind);
		push.put("CNT", label(c));
		for (String u : members(r.store, c.getAsString("TLK_SEQ"), "Y")) if (!u.equals(r.p.getAsString("USR_SEQ"))) r.server.push(u, push);
	}

	/** What a list or alert shows of a message: its text, else the kind of its content. */
	static String label(SkyDataMap c) {
		if (c.checkSt("CNT")) return c.getAsString("CNT");
		return c.checkSt("FIL_SEQ") ? "(사진)" : "(이모티콘)";
	}

	static SkyDataMap member(Store st, String tlk, String usr) {
		return st.find("TLK_USR", "TLK_SEQ", tlk, "USR_SEQ", usr);
	}

	static boolean joined(Store st, String tlk, String usr) {
		SkyDataMap tu = member(st, tlk, usr);
		return tu != null && tu.isEqual("JON_YN", "Y");
	}

	/** USR_SEQs of the talk's members; with jonYn only those whose JON_YN is that. */
	static List<String> members(Store st, String tlk, String jonYn) {
		List<String> l = new ArrayList<>();
		for (SkyDataMap tu : st.findAll("TLK_USR", "TLK_SEQ", tlk)) if (jonYn == null || tu.isEqual("JON_YN", jonYn)) l.add(tu.getAsString("USR_SEQ"));
		return l;
	}

	/** A joined member who sees the messages from now on; its talk row comes with the next change. */
	static SkyDataMap addMember(Store st, String tlk, String usr) {
		SkyDataMap tu = Store.map("TLK_SEQ", tlk, "USR_SEQ", usr);
		st.table("TLK_USR").add(tu);
		join(st, tu);
		return tu;
	}

	static void join(Store st, SkyDataMap tu) {
		int last = 0;
		for (SkyDataMap c : st.table("TLK_CNT")) last = Math.max(last, c.getAsInt("TLK_CNT_SEQ"));
		tu.put("JON_YN", "Y");
		tu.put("JON_CNT_SEQ", String.valueOf(last));
	}

	static SkyDataList jonUsers(Store st, String tlk) {
		SkyDataList l = new SkyDataList();
		for (String u : members(st, tlk, "Y")) {
			SkyDataMap usr = st.user(u);
			if (usr != null) l.add(brief(usr));
		}
		return l;
	}

	/** A member as the talk lists show it. */
	static SkyDataMap brief(SkyDataMap u) {
		return Store.pick(u, "USR_SEQ", "NICK", "USR_STS_ST");
	}

	/** A new change number. */
	static String chg(Store st) {
		return String.valueOf(st.nextSeq("TLK_CHG"));
	}
}
