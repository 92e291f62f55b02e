package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.Comparator;

/**
 * Chat channel calls. Tables: CHT (CHT_SEQ, USR_SEQ owner, TIT, COM, ATO_JON_YN auto-join,
 * DEF_WRI_YN write right of new members, LST_DTM last message), CHT_USR (CHT_SEQ, USR_SEQ,
 * APR_YN approved, WRI_RIG_YN write right; the owner is a member) and CHT_DLG (CHT_CNT_SEQ,
 * CHT_SEQ, USR_SEQ, CNT, EMO_CD, FIL_SEQ, LNK_ID, LNK_TIT, LNK_KND_CD, MNA_CD; pictures in files
 * tlk/FIL_SEQ). Each user owns at most one channel (getChatList's mychat). Pushes: CHT_CNT,
 * CHT_CNT_DEL and CHT_DEL to members, PUS_MSG to the owner on a join request.
 */
class ChatCalls {
	/** Messages per getChatDlgList page, without MAX_SEQ. */
	static final int PAGE = 30;
	static final String GONE = "삭제된 채널입니다.";
	static final String OWNER = "채널 개설자만 할 수 있습니다.";

	static void register(ManiaServer s) {
		s.on("getChatList", r -> {
			String me = r.p.getAsString("USR_SEQ");
			SkyDataList list = new SkyDataList();
			SkyDataMap mychat = null;
			for (SkyDataMap c : r.store.table("CHT")) {
				SkyDataMap v = view(r, c);
				if (c.isEqual("USR_SEQ", me)) mychat = v;
				// MINE: the channels I joined or asked to join.
				if (r.p.isEqual("SCR", "MINE") && !v.isEqual("JON_YN", "Y")) continue;
				if (r.p.checkSt("TOKEN") && !(v.getAsString("TIT") + "\n" + (v.checkSt("COM") ? v.getAsString("COM") : "")).contains(r.p.getAsString("TOKEN"))) continue;
				list.add(v);
			}
			// Newest activity first.
			list.sort(Comparator.comparing((SkyDataMap m) -> m.getAsString("LST_DTM")).thenComparingInt(m -> m.getAsInt("CHT_SEQ")).reversed());
			SkyDataMap res = r.ok("list", list);
			if (mychat != null) res.put("mychat", mychat);
			return res;
		});
		s.on("getChatInfo", r -> {
			SkyDataMap c = cht(r);
			return c == null ? r.err(-1, GONE) : r.ok("chat", view(r, c));
		});
		s.on("getChatInfoWithMember", r -> {
			SkyDataMap c = cht(r);
			if (c == null) return r.err(-1, GONE);
			SkyDataList mems = new SkyDataList();
			for (SkyDataMap m : r.store.findAll("CHT_USR", "CHT_SEQ", c.getAsString("CHT_SEQ"))) mems.add(mem(r, m));
			SkyDataMap res = r.ok("chat", view(r, c));
			res.put("memlist", mems);
			return res;
		});
		s.on("saveChat", r -> {
			SkyDataMap c;
			String me = r.p.getAsString("USR_SEQ");
			// A map that already has CHT_SEQ is an edit, even if NEW_YN rode along from the form.
			if (r.p.isEqual("NEW_YN", "Y") && !r.p.checkSt("CHT_SEQ")) {
				if (r.store.find("CHT", "USR_SEQ", me) != null) return r.err(-1, "이미 개설한 채널이 있습니다.");
				c = Store.map("CHT_SEQ", String.valueOf(r.store.nextSeq("CHT")), "USR_SEQ", me, "LST_DTM", Store.now());
				r.store.table("CHT").add(c);
				join(r, c, me, "Y", "Y");
			} else {
				c = cht(r);
				if (c == null) return r.err(-1, GONE);
				if (!c.isEqual("USR_SEQ", me)) return r.err(-1, OWNER);
			}
			for (String k : new String[] { "TIT", "COM", "ATO_JON_YN", "DEF_WRI_YN" }) c.put(k, r.p.getAsString(k));
			return r.ok("chat", view(r, c));
		});
		s.on("joinChatAsk", r -> {
			SkyDataMap c = cht(r), u = r.me();
			if (c == null) return r.err(-1, GONE);
			if (member(r, c, u.getAsString("USR_SEQ")) != null) return r.err(-1, "이미 가입 신청한 채널입니다.");
			join(r, c, u.getAsString("USR_SEQ"), c.isEqual("ATO_JON_YN", "Y") ? "Y" : "N", c.isEqual("DEF_WRI_YN", "Y") ? "Y" : "N");
			if (!c.isEqual("ATO_JON_YN", "Y")) {
				// The owner hears of the request; an open ChatDlg of the channel reloads its badge.
				r.server.push(c.getAsString("USR_SEQ"), Store.map("SEP_WHAT", "PUS_MSG", "CLS", "com.sky.and.mania.acts.chat.ChatDlg", "CHT_SEQ",
						c.getAsString("CHT_SEQ"), "TIT", c.getAsString("TIT"), "CNT", u.getAsString("NICK") + "님이 '" + c.getAsString("TIT") + "' 채널 가입을 신청하였습니다."));
			}
			return r.ok("chat", view(r, c));
		});
		s.on("joinChatAppr", r -> setMember(r, "APR_YN", "Y"));
		s.on("plusChatWrite", r -> setMember(r, "WRI_RIG_YN", "Y"));
		s.on("minusChatWrite", r -> setMember(r, "WRI_RIG_YN", "N"));
		s.on("quitChatUsr", r -> {
			SkyDataMap c = cht(r);
			if (c == null) return r.err(-1, GONE);
			if (!c.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, OWNER);
			SkyDataMap m = member(r, c, r.p.getAsString("TAR_SEQ"));
			if (m == null) return r.err(-1, "채널 회원이 아닙니다.");
			r.store.table("CHT_USR").remove(m);
			r.server.push(m.getAsString("USR_SEQ"), chtDel(c));
			return r.ok("chat", view(r, c));
		});
		s.on("quitChatMe", r -> {
			SkyDataMap c = cht(r);
			if (c == null) return r.err(-1, GONE);
			if (c.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, "채널 개설자는 탈퇴할 수 없습니다. 채널을 삭제해 주세요.");
			SkyDataMap m = member(r, c, r.p.getAsString("USR_SEQ"));
			if (m == null) return r.err(-1, "가입하지 않은 채널입니다.");
			r.store.table("CHT_USR").remove(m);
			return r.ok();
		});
		s.on("delChat", r -> {
			SkyDataMap c = cht(r);
			if (c == null) return r.err(-1, GONE);
			if (!c.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, OWNER);
			String seq = c.getAsString("CHT_SEQ");
			for (SkyDataMap m : r.store.findAll("CHT_USR", "CHT_SEQ", seq)) {
				if (!c.isEqual("USR_SEQ", m.getAsString("USR_SEQ"))) r.server.push(m.getAsString("USR_SEQ"), chtDel(c));
			}
			r.store.table("CHT").remove(c);
			r.store.table("CHT_USR").removeAll(r.store.findAll("CHT_USR", "CHT_SEQ", seq));
			r.store.table("CHT_DLG").removeAll(r.store.findAll("CHT_DLG", "CHT_SEQ", seq));
			return r.ok();
		});
		s.on("getChatDlgList", r -> {
			SkyDataMap c = cht(r);
			if (c == null) return r.err(-1, GONE);
			SkyDataMap me = member(r, c, r.p.getAsString("USR_SEQ"));
			if (me == null || !me.isEqual("APR_YN", "Y")) return r.err(-1, "채널 회원만 볼 수 있습니다.");
			// Newer than MAX_SEQ: all of them; otherwise the newest PAGE (older than MIN_SEQ if sent).
			int max = r.p.getAsInt("MAX_SEQ"), min = r.p.getAsInt("MIN_SEQ");
			SkyDataList list = new SkyDataList();
			for (SkyDataMap d : r.store.findAll("CHT_DLG", "CHT_SEQ", c.getAsString("CHT_SEQ"))) {
				int seq = d.getAsInt("CHT_CNT_SEQ");
				if (seq > max && (min == 0 || seq < min)) list.add(r.store.withUser(d));
			}
			while (max == 0 && list.size() > PAGE) list.remove(0);
			SkyDataMap res = r.ok("list", list);
			if (r.p.isEqual("NED_CHT", "Y")) res.put("chat", view(r, c));
			return res;
		});
		s.on("sendChatDlg", ChatCalls::send);
		s.on("sendChatDlgFile", ChatCalls::send);
		s.on("deleteChtDlg", r -> {
			SkyDataMap c = cht(r);
			if (c == null) return r.err(-1, GONE);
			SkyDataMap d = r.store.find("CHT_DLG", "CHT_SEQ", c.getAsString("CHT_SEQ"), "CHT_CNT_SEQ", r.p.getAsString("CHT_CNT_SEQ"));
			if (d == null) return r.err(-1, "이미 삭제된 메세지입니다.");
			String me = r.p.getAsString("USR_SEQ");
			if (!d.isEqual("USR_SEQ", me) && !c.isEqual("USR_SEQ", me)) return r.err(-1, "삭제 권한이 없습니다.");
			r.store.table("CHT_DLG").remove(d);
			pushOthers(r, c, Store.map("SEP_WHAT", "CHT_CNT_DEL", "CHT_SEQ", c.getAsString("CHT_SEQ"), "CHT_CNT_SEQ", d.getAsString("CHT_CNT_SEQ")));
			return r.ok();
		});
	}

	/** sendChatDlg and sendChatDlgFile: a message of an approved member with the write right. */
	static SkyDataMap send(ManiaServer.Req r) {
		SkyDataMap c = cht(r), u = r.me();
		if (c == null) return r.err(-1, GONE);
		if (u.isEqual("BAD_YN", "Y")) return r.res(-15);
		SkyDataMap m = member(r, c, u.getAsString("USR_SEQ"));
		if (m == null || !m.isEqual("APR_YN", "Y") || !m.isEqual("WRI_RIG_YN", "Y")) return r.err(-1, "쓰기 권한이 없습니다.");
		SkyDataMap d = new SkyDataMap();
		d.put("CHT_CNT_SEQ", String.valueOf(r.store.nextSeq("CHT_DLG")));
		for (String k : new String[] { "CHT_SEQ", "USR_SEQ", "CNT", "EMO_CD", "LNK_ID", "LNK_TIT", "LNK_KND_CD", "MNA_CD" })
			if (r.p.checkSt(k)) d.put(k, r.p.getAsString(k));
		// Pictures are tlk files like talk messages' (TlkImgUrl).
		if (r.file != null) d.put("FIL_SEQ", r.store.putTlkFile(r.file));
		r.store.table("CHT_DLG").add(d);
		c.put("LST_DTM", Store.now());
		pushOthers(r, c, Store.map("SEP_WHAT", "CHT_CNT", "CHT_SEQ", c.getAsString("CHT_SEQ"), "TIT", c.getAsString("TIT"),
				"USR_SEQ", u.getAsString("USR_SEQ"), "NICK", u.getAsString("NICK"), "CNT", r.p.getAsString("CNT")));
		return r.ok();
	}

	/** Sends the push to every approved member but the sender. */
	static void pushOthers(ManiaServer.Req r, SkyDataMap c, SkyDataMap push) {
		for (SkyDataMap m : r.store.findAll("CHT_USR", "CHT_SEQ", c.getAsString("CHT_SEQ"))) {
			if (m.isEqual("APR_YN", "Y") && !m.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) r.server.push(m.getAsString("USR_SEQ"), push);
		}
	}

	/** joinChatAppr, plusChatWrite, minusChatWrite: the owner sets one field of a member. */
	static SkyDataMap setMember(ManiaServer.Req r, String key, String value) {
		SkyDataMap c = cht(r);
		if (c == null) return r.err(-1, GONE);
		if (!c.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, OWNER);
		SkyDataMap m = member(r, c, r.p.getAsString("TAR_SEQ"));
		if (m == null) return r.err(-1, "채널 회원이 아닙니다.");
		m.put(key, value);
		SkyDataMap res = r.ok("mem", mem(r, m));
		res.put("chat", view(r, c));
		return res;
	}

	static SkyDataMap chtDel(SkyDataMap c) {
		return Store.map("SEP_WHAT", "CHT_DEL", "CHT_SEQ", c.getAsString("CHT_SEQ"));
	}

	static SkyDataMap cht(ManiaServer.Req r) {
		return r.store.find("CHT", "CHT_SEQ", r.p.getAsString("CHT_SEQ"));
	}

	static SkyDataMap member(ManiaServer.Req r, SkyDataMap c, String usrSeq) {
		return r.store.find("CHT_USR", "CHT_SEQ", c.getAsString("CHT_SEQ"), "USR_SEQ", usrSeq);
	}

	static void join(ManiaServer.Req r, SkyDataMap c, String usrSeq, String apr, String wri) {
		r.store.table("CHT_USR").add(Store.map("CHT_SEQ", c.getAsString("CHT_SEQ"), "USR_SEQ", usrSeq, "APR_YN", apr, "WRI_RIG_YN", wri));
	}

	/**
	 * A channel as the sender sees it: its fields, the owner's NICK and SEX, JON_NUM (approved
	 * members), NO_APR_NUM (pending ones) and the sender's JON_YN, APR_YN, WRI_RIG_YN.
	 */
	static SkyDataMap view(ManiaServer.Req r, SkyDataMap c) {
		SkyDataMap v = r.store.withUser(c);
		int jon = 0, noApr = 0;
		for (SkyDataMap m : r.store.findAll("CHT_USR", "CHT_SEQ", c.getAsString("CHT_SEQ"))) {
			if (m.isEqual("APR_YN", "Y")) jon++;
			else noApr++;
		}
		v.put("JON_NUM", String.valueOf(jon));
		v.put("NO_APR_NUM", String.valueOf(noApr));
		SkyDataMap me = member(r, c, r.p.getAsString("USR_SEQ"));
		v.put("JON_YN", me != null ? "Y" : "N");
		v.put("APR_YN", me != null ? me.getAsString("APR_YN") : "N");
		v.put("WRI_RIG_YN", me != null ? me.getAsString("WRI_RIG_YN") : "N");
		return v;
	}

	/** A member row: membership fields plus the user's NICK, SEX and USR_STS_ST. */
	static SkyDataMap mem(ManiaServer.Req r, SkyDataMap m) {
		SkyDataMap v = r.store.withUser(m);
		v.putAll(Store.pick(r.store.user(m.getAsString("USR_SEQ")), "USR_STS_ST"));
		return v;
	}
}
