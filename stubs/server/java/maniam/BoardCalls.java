package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Board reading calls: lists of any kind, one post with its comments, media and vote, comments,
 * likes, votes, reports and deleting a post. Tables:
 * BRD (shared, also written by BoardFormCalls and EtcCalls): BRD_SEQ, BRD_KND_CD (BRD, QA, NOTI),
 * USR_SEQ, CNT, REG_DTM, SUV_YN, SUV_CNT, SUV_TAR_CD (ALL anyone, FRD the author's friends),
 * SUV_DUP_YN, SUV_END_YN and kind fields (TIT, ANS_CNT, ...).
 * MDA (written by BoardFormCalls): MDA_SEQ, BRD_SEQ, MDA_KND_CD (IMG, MOV, LNK), ORD, MOV_ID,
 * LNK_ID, LNK_TIT, LNK_KND_CD, LNK_URL; image bytes in files brd/MDA_SEQ.
 * SAT comments: SAT_SEQ, BRD_SEQ, USR_SEQ, CNT, EMO_CD, TAR_SEQ, REG_DTM. FAC likes: BRD_SEQ,
 * USR_SEQ. SUV_EXM options: SUV_EXM_SEQ, BRD_SEQ, CNT, ORD. SUV_VOT votes: BRD_SEQ, SUV_EXM_SEQ,
 * USR_SEQ. COP reports: COP_KND, MAN_SEQ, SUB_SEQ, USR_SEQ, TAR_SEQ, CNT.
 */
class BoardCalls {
	static void register(ManiaServer s) {
		s.on("getBoardList", r -> {
			Store st = r.store;
			String me = r.p.getAsString("USR_SEQ"), scr = r.p.getAsString("SCR");
			String knd = r.p.checkSt("BRD_KND_CD") ? r.p.getAsString("BRD_KND_CD") : "BRD";
			String token = r.p.checkSt("TOKEN") ? r.p.getAsString("TOKEN").toLowerCase() : null;
			int start = r.p.getAsInt("START_SEQ");
			boolean iss = "ISS".equals(scr);
			SkyDataList all = new SkyDataList();
			SkyDataMap noti = null;
			for (SkyDataMap b : st.table("BRD")) {
				if (b.isEqual("BRD_KND_CD", "NOTI") && (noti == null || b.getAsInt("BRD_SEQ") > noti.getAsInt("BRD_SEQ"))) noti = b;
				if (!b.isEqual("BRD_KND_CD", knd) || (!iss && start > 0 && b.getAsInt("BRD_SEQ") >= start)) continue;
				String rel = st.relation(me, b.getAsString("USR_SEQ"));
				if ("MINE".equals(scr) && !b.isEqual("USR_SEQ", me) || "ONES".equals(scr) && !b.isEqual("USR_SEQ", r.p.getAsString("TAR_SEQ"))
						|| "FRD".equals(scr) && !"O".equals(rel) && !"T".equals(rel) || iss && activity(st, b) == 0) continue;
				SkyDataMap row = row(st, b);
				if (token != null && !(row.getAsString("CNT") + " " + row.getAsString("TIT") + " " + row.getAsString("NICK")).toLowerCase().contains(token)) continue;
				all.add(row);
			}
			Comparator<SkyDataMap> bySeq = Comparator.comparingInt(m -> -m.getAsInt("BRD_SEQ"));
			all.sort(iss ? Comparator.<SkyDataMap>comparingInt(m -> -activity(st, m)).thenComparing(bySeq) : bySeq);
			// ISS is ordered by activity, so its next page starts after the START_SEQ row.
			int from = 0;
			for (int i = 0; iss && start > 0 && i < all.size(); i++) if (all.get(i).getAsInt("BRD_SEQ") == start) from = i + 1;
			SkyDataList list = new SkyDataList();
			list.addAll(all.subList(Math.min(from, all.size()), Math.min(from + ManiaServer.ROW_NUM, all.size())));
			SkyDataMap res = r.page(list);
			if (r.p.isEqual("NOTI_YN", "Y") && noti != null) res.put("noti", new SkyDataMap(noti));
			return res;
		});
		s.on("getBoardForReplace", r -> {
			SkyDataMap b = brd(r);
			return r.ok("brd", b == null ? null : row(r.store, b));
		});
		s.on("getOneBoard", r -> one(r, 1));
		s.on("addSat", r -> {
			SkyDataMap b = brd(r);
			if (b == null) return one(r, 1);
			// Notices and questions have no comments on their screens.
			if (b.isEqual("BRD_KND_CD", "NOTI") || b.isEqual("BRD_KND_CD", "QA")) return r.err(-3, null);
			SkyDataMap me = r.me();
			SkyDataMap sat = Store.map("SAT_SEQ", String.valueOf(r.store.nextSeq("SAT")), "BRD_SEQ", b.getAsString("BRD_SEQ"),
					"USR_SEQ", me.getAsString("USR_SEQ"), "CNT", r.p.checkSt("CNT") ? r.p.getAsString("CNT") : "", "REG_DTM", Store.now());
			for (String k : new String[] { "EMO_CD", "TAR_SEQ" }) if (r.p.checkSt(k)) sat.put(k, r.p.getAsString(k));
			r.store.table("SAT").add(sat);
			// The post's author and the member replied to hear of it, unless it is the commenter.
			Set<String> to = new HashSet<>(Arrays.asList(b.getAsString("USR_SEQ"), sat.getAsString("TAR_SEQ")));
			to.remove(me.getAsString("USR_SEQ"));
			r.server.push(to.stream().map(r.store::user).toList(), "ALM_SAT",
					Store.map("SEP_WHAT", "SAT_ADD", "BRD_SEQ", b.getAsString("BRD_SEQ"), "NICK", me.getAsString("NICK")));
			return one(r, 1);
		});
		s.on("delSat", r -> {
			SkyDataMap sat = r.store.find("SAT", "SAT_SEQ", r.p.getAsString("SAT_SEQ"));
			if (sat != null && !sat.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, "내가 단 댓글이 아닙니다.");
			r.store.table("SAT").remove(sat);
			return one(r, 1);
		});
		s.on("addSuv", r -> {
			SkyDataMap b = brd(r);
			if (b == null) return one(r, 1);
			String me = r.p.getAsString("USR_SEQ"), seq = b.getAsString("BRD_SEQ"), exm = r.p.getAsString("SUV_EXM_SEQ");
			SkyDataMap e = r.store.find("SUV_EXM", "SUV_EXM_SEQ", exm);
			if (!b.isEqual("SUV_YN", "Y") || e == null || !e.isEqual("BRD_SEQ", seq) || !canVote(r.store, b, me)) return r.err(-1, "투표 할수 없습니다.");
			if (b.isEqual("SUV_END_YN", "Y")) return r.err(-2, "종료된 투표 입니다.");
			for (SkyDataMap v : r.store.findAll("SUV_VOT", "BRD_SEQ", seq)) {
				// With duplicates allowed a member votes once per option, otherwise once.
				if (v.isEqual("USR_SEQ", me) && (!b.isEqual("SUV_DUP_YN", "Y") || v.isEqual("SUV_EXM_SEQ", exm))) return r.err(-3, "이미 투표하였습니다.");
			}
			r.store.table("SUV_VOT").add(Store.map("BRD_SEQ", seq, "SUV_EXM_SEQ", exm, "USR_SEQ", me));
			return one(r, 1);
		});
		s.on("endSuv", r -> {
			SkyDataMap b = brd(r);
			if (b == null) return one(r, 1);
			if (!b.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, "내가 만든 투표가 아닙니다.");
			b.put("SUV_END_YN", "Y");
			return one(r, 1);
		});
		s.on("addFace", r -> {
			SkyDataMap b = brd(r);
			if (b == null) return one(r, 1);
			String seq = b.getAsString("BRD_SEQ"), me = r.p.getAsString("USR_SEQ");
			SkyDataMap f = r.store.find("FAC", "BRD_SEQ", seq, "USR_SEQ", me);
			if (f != null) {
				r.store.table("FAC").remove(f);
				return one(r, 2);
			}
			r.store.table("FAC").add(Store.map("BRD_SEQ", seq, "USR_SEQ", me));
			return one(r, 1);
		});
		s.on("delBrd", r -> {
			SkyDataMap b = brd(r);
			if (b == null) return r.ok();
			if (!b.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, "내가 쓴 게시글이 아닙니다.");
			String seq = b.getAsString("BRD_SEQ");
			r.store.table("BRD").remove(b);
			for (SkyDataMap m : r.store.findAll("MDA", "BRD_SEQ", seq)) r.store.putFile("brd", m.getAsString("MDA_SEQ"), null);
			for (String t : new String[] { "MDA", "SAT", "FAC", "SUV_EXM", "SUV_VOT" }) r.store.table(t).removeAll(r.store.findAll(t, "BRD_SEQ", seq));
			return r.ok();
		});
		s.on("cop", r -> {
			for (SkyDataMap c : r.store.findAll("COP", "USR_SEQ", r.p.getAsString("USR_SEQ"))) {
				if (c.isEqual("COP_KND", r.p.getAsString("COP_KND")) && c.isEqual("MAN_SEQ", r.p.getAsString("MAN_SEQ"))
						&& Objects.equals(c.getAsString("SUB_SEQ"), r.p.getAsString("SUB_SEQ"))) return r.err(-1, null);
			}
			r.store.table("COP").add(Store.pick(r.p, "COP_KND", "MAN_SEQ", "SUB_SEQ", "USR_SEQ", "TAR_SEQ", "CNT"));
			return r.ok();
		});
	}

	/** A new BRD row of that kind (no vote), stored and returned. */
	static SkyDataMap addBrd(Store st, String kind, String usrSeq, String cnt) {
		SkyDataMap m = Store.map("BRD_SEQ", String.valueOf(st.nextSeq("BRD")), "BRD_KND_CD", kind, "USR_SEQ", usrSeq, "CNT", cnt, "REG_DTM", Store.now(), "SUV_YN", "N");
		st.table("BRD").add(m);
		return m;
	}

	static SkyDataMap brd(ManiaServer.Req r) {
		return r.store.find("BRD", "BRD_SEQ", r.p.getAsString("BRD_SEQ"));
	}

	/** Comments, likes and votes of the post: how ISS ranks it. */
	static int activity(Store st, SkyDataMap b) {
		String seq = b.getAsString("BRD_SEQ");
		return st.findAll("SAT", "BRD_SEQ", seq).size() + st.findAll("FAC", "BRD_SEQ", seq).size() + st.findAll("SUV_VOT", "BRD_SEQ", seq).size();
	}

	/** A post as the lists show it: its own fields plus author, counts and first image and movie. */
	static SkyDataMap row(Store st, SkyDataMap b) {
		SkyDataMap m = st.withUser(b);
		String seq = b.getAsString("BRD_SEQ");
		m.put("SAT_NUM", String.valueOf(st.findAll("SAT", "BRD_SEQ", seq).size()));
		m.put("FAC_NUM", String.valueOf(st.findAll("FAC", "BRD_SEQ", seq).size()));
		Set<String> voters = new HashSet<>();
		for (SkyDataMap v : st.findAll("SUV_VOT", "BRD_SEQ", seq)) voters.add(v.getAsString("USR_SEQ"));
		m.put("SUV_JON_NUM", String.valueOf(voters.size()));
		int img = 0, mov = 0, lnk = 0;
		for (SkyDataMap d : mdas(st, seq)) {
			if (d.isEqual("MDA_KND_CD", "IMG") && img++ == 0) m.put("MDA_IMG_SEQ", d.getAsString("MDA_SEQ"));
			if (d.isEqual("MDA_KND_CD", "MOV") && mov++ == 0) m.put("MOV_ID", d.getAsString("MOV_ID"));
			if (d.isEqual("MDA_KND_CD", "LNK")) lnk++;
		}
		m.put("MDA_IMG_NUM", String.valueOf(img));
		m.put("MDA_MOV_NUM", String.valueOf(mov));
		m.put("MDA_LNK_NUM", String.valueOf(lnk));
		return m;
	}

	static SkyDataList mdas(Store st, String seq) {
		SkyDataList l = st.findAll("MDA", "BRD_SEQ", seq);
		l.sort(Comparator.comparingInt(d -> d.getAsInt("ORD")));
		return l;
	}

	/** Whether SUV_TAR_CD lets the member vote: FRD only the author and the author's friends. */
	static boolean canVote(Store st, SkyDataMap b, String me) {
		String rel = st.relation(b.getAsString("USR_SEQ"), me);
		return !b.isEqual("SUV_TAR_CD", "FRD") || b.isEqual("USR_SEQ", me) || "O".equals(rel) || "T".equals(rel);
	}

	/**
	 * The post BRD_SEQ as BoardView reads it, answered with the code: brd (with MY_FAC), sats (with
	 * TAR_NICK), mdas, tar (the author and both friend codes) and, for a vote, exmlst (with
	 * VOT_NUM) and suvsts (ME_TAR_YN, SUV_DUP_YN, ME_NUM). A missing post answers without brd.
	 */
	static SkyDataMap one(ManiaServer.Req r, int code) {
		Store st = r.store;
		SkyDataMap res = r.res(code), b = brd(r);
		if (b == null) return res;
		String me = r.p.getAsString("USR_SEQ"), seq = b.getAsString("BRD_SEQ"), usr = b.getAsString("USR_SEQ");
		SkyDataMap brd = row(st, b);
		brd.put("MY_FAC", st.find("FAC", "BRD_SEQ", seq, "USR_SEQ", me) != null ? "Y" : "N");
		res.put("brd", brd);
		SkyDataList sats = new SkyDataList();
		for (SkyDataMap s : st.findAll("SAT", "BRD_SEQ", seq)) {
			SkyDataMap m = st.withUser(s);
			if (s.checkSt("TAR_SEQ") && st.user(s.getAsString("TAR_SEQ")) != null) m.put("TAR_NICK", st.user(s.getAsString("TAR_SEQ")).getAsString("NICK"));
			sats.add(m);
		}
		res.put("sats", sats);
		res.put("mdas", mdas(st, seq));
		SkyDataMap tar = Store.map("USR_SEQ", usr, "MY_FRD_CD", st.relation(me, usr), "YOU_FRD_CD", st.relation(usr, me));
		if (st.user(usr) != null) tar.put("NICK", st.user(usr).getAsString("NICK"));
		res.put("tar", tar);
		if (b.isEqual("SUV_YN", "Y")) {
			SkyDataList votes = st.findAll("SUV_VOT", "BRD_SEQ", seq), exms = new SkyDataList();
			int mine = 0;
			for (SkyDataMap v : votes) if (v.isEqual("USR_SEQ", me)) mine++;
			for (SkyDataMap e : st.findAll("SUV_EXM", "BRD_SEQ", seq)) {
				SkyDataMap m = new SkyDataMap(e);
				int n = 0;
				for (SkyDataMap v : votes) if (v.isEqual("SUV_EXM_SEQ", e.getAsString("SUV_EXM_SEQ"))) n++;
				m.put("VOT_NUM", String.valueOf(n));
				exms.add(m);
			}
			exms.sort(Comparator.comparingInt(e -> e.getAsInt("ORD")));
			res.put("exmlst", exms);
			res.put("suvsts", Store.map("ME_TAR_YN", canVote(st, b, me) ? "Y" : "N", "SUV_DUP_YN", b.getAsString("SUV_DUP_YN"), "ME_NUM", String.valueOf(mine)));
		}
		return res;
	}
}
