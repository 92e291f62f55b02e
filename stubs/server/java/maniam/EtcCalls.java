package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

/**
 * One-line wall, movies, Q&A, notices and app list calls. Tables: ONL (one-line posts: ONL_SEQ,
 * USR_SEQ, CNT, EMO_CD, FIL_SEQ, MNA_CD, REG_DTM; pictures in files tlk/&lt;FIL_SEQ&gt; by
 * Store.putTlkFile) and APP (recommended apps: APP_SEQ, APP_NM, AND_ID, CNT). Q&A questions (QA,
 * answer ANS_CNT) and notices (NOTI, title TIT) are BRD rows, listed by getBoardList.
 */
public class EtcCalls {
	static void register(ManiaServer s) {
		Store st = s.store;
		BoardCalls.addBrd(st, "NOTI", "0", "매니아 서비스를 시작합니다. 게시판, 톡, 채널에서 친구들과 이야기를 나눠 보세요.").put("TIT", "매니아에 오신 것을 환영합니다");
		BoardCalls.addBrd(st, "NOTI", "0", "욕설, 광고, 음란물은 신고 후 이용이 정지될 수 있습니다.").put("TIT", "이용 규칙 안내");
		SkyDataMap qa = BoardCalls.addBrd(st, "QA", "0", "인삿말에 사진을 올릴 수 있나요?");
		qa.put("NICK", "매니아");
		qa.put("ANS_CNT", "입력창 왼쪽의 + 버튼으로 카메라나 갤러리의 사진을 올릴 수 있습니다.");
		app(st, "매니아", "com.sky.and.mania.app053", "관심사가 같은 친구들과 만나는 커뮤니티");
		app(st, "스카이 메모", "com.sky.and.memo", "간단하게 적고 바로 찾는 메모장");
		app(st, "스카이 날씨", "com.sky.and.weather", "오늘과 이번 주의 날씨");

		s.on("getOnelineList", EtcCalls::onelines);
		s.on("sendOneline", EtcCalls::sendOneline);
		s.on("sendOnelineFile", EtcCalls::sendOneline);
		// Only the writer deletes a line.
		s.on("deleteOneLine", r -> {
			SkyDataMap m = r.store.find("ONL", "ONL_SEQ", r.p.getAsString("ONL_SEQ"));
			if (m == null || !m.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) return r.err(-1, "삭제할 수 없는 인삿말입니다.");
			r.store.table("ONL").remove(m);
			if (m.checkSt("FIL_SEQ")) r.store.putFile("tlk", m.getAsString("FIL_SEQ"), null);
			return r.ok();
		});
		// Media of the kind MDA_KND_CD with their post's fields, newest first, after START_SEQ (an MDA_SEQ).
		s.on("getMdaList", r -> {
			int start = r.p.getAsInt("START_SEQ");
			SkyDataList list = new SkyDataList();
			SkyDataList mdas = r.store.findAll("MDA", "MDA_KND_CD", r.p.getAsString("MDA_KND_CD"));
			for (int i = mdas.size() - 1; i >= 0 && list.size() < ManiaServer.ROW_NUM; i--) {
				SkyDataMap mda = mdas.get(i), brd = r.store.find("BRD", "BRD_SEQ", mda.getAsString("BRD_SEQ"));
				if (brd == null || (start > 0 && mda.getAsInt("MDA_SEQ") >= start)) continue;
				SkyDataMap m = r.store.withUser(brd);
				m.putAll(mda);
				list.add(m);
			}
			return r.page(list);
		});
		s.on("saveQa_cnt", r -> {
			BoardCalls.addBrd(r.store, "QA", r.p.getAsString("USR_SEQ"), r.p.getAsString("CNT"));
			return r.ok();
		});
		s.on("getAppList", r -> {
			SkyDataList list = new SkyDataList();
			for (SkyDataMap m : r.store.table("APP")) list.add(0, new SkyDataMap(m));
			return r.ok("list", list);
		});
		s.page("mob_notice_cont", q -> {
			SkyDataMap n = st.find("BRD", "BRD_SEQ", q.get("BRD_SEQ"));
			if (n == null || !n.isEqual("BRD_KND_CD", "NOTI")) return JoinCalls.page("공지사항", "<p>공지사항이 없습니다.</p>");
			return JoinCalls.page(html(n.getAsString("TIT")), "<p>" + html(n.getAsString("CNT")).replace("\n", "<br>") + "</p>");
		});
	}

	/**
	 * Lines oldest first: the first page after MAX_SEQ (newer lines), else the last page before
	 * MIN_SEQ (older lines), else the newest page.
	 */
	static SkyDataMap onelines(ManiaServer.Req r) {
		int max = r.p.getAsInt("MAX_SEQ"), min = r.p.getAsInt("MIN_SEQ");
		SkyDataList all = new SkyDataList();
		for (SkyDataMap m : r.store.table("ONL")) {
			int seq = m.getAsInt("ONL_SEQ");
			if ((max == 0 || seq > max) && (min == 0 || seq < min)) all.add(m);
		}
		int from = max > 0 ? 0 : Math.max(0, all.size() - ManiaServer.ROW_NUM);
		SkyDataList list = new SkyDataList();
		for (SkyDataMap m : all.subList(from, Math.min(all.size(), from + ManiaServer.ROW_NUM))) list.add(r.store.withUser(m));
		return r.page(list);
	}

	/** Posts a line (with EMO_CD, or the uploaded picture) and answers the newest page; -15 for a banned user. */
	static SkyDataMap sendOneline(ManiaServer.Req r) {
		if (r.me().isEqual("BAD_YN", "Y")) return r.res(-15);
		SkyDataMap m = Store.pick(r.p, "USR_SEQ", "CNT", "EMO_CD", "MNA_CD");
		m.put("ONL_SEQ", String.valueOf(r.store.nextSeq("ONL")));
		if (r.file != null) m.put("FIL_SEQ", r.store.putTlkFile(r.file));
		m.put("REG_DTM", Store.now());
		r.store.table("ONL").add(m);
		return onelines(r);
	}

	static SkyDataMap app(Store st, String nm, String andId, String cnt) {
		SkyDataMap m = Store.map("APP_SEQ", String.valueOf(st.nextSeq("APP")), "APP_NM", nm, "AND_ID", andId, "CNT", cnt);
		st.table("APP").add(m);
		return m;
	}

	/** Stores a notice and pushes it (NOTI) to the users whose ALM_NOT is Y. */
	public static SkyDataMap addNotice(ManiaServer s, String tit, String cnt) {
		synchronized (s.store) {
			SkyDataMap n = BoardCalls.addBrd(s.store, "NOTI", "0", cnt);
			n.put("TIT", tit);
			s.push(s.store.table("USR"), "ALM_NOT", Store.map("SEP_WHAT", "NOTI", "BRD_SEQ", n.getAsString("BRD_SEQ"), "TIT", tit));
			return n;
		}
	}

	/** Stores a recommended app and pushes it (APP) to the users whose ALM_APP is Y. */
	public static SkyDataMap addApp(ManiaServer s, String nm, String andId, String cnt) {
		synchronized (s.store) {
			SkyDataMap a = app(s.store, nm, andId, cnt);
			s.push(s.store.table("USR"), "ALM_APP", Store.map("SEP_WHAT", "APP", "APP_SEQ", a.getAsString("APP_SEQ"), "APP_NM", nm));
			return a;
		}
	}

	static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
