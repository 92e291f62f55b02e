package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

/**
 * Board writing calls: uploadBrdImg (one picture into file brd/&lt;MDA_SEQ&gt;), saveBoard (a new
 * post or an edit of my own: BRD row, MDA rows in the given order, SUV_EXM rows; a new post pushes
 * FRD_BRD to those who friended the author) and getYoutubeList. Owns YT, the users' YouTube videos
 * (USR_SEQ, id, title, DESC, PUB_YN); the start rows carry no USR_SEQ and belong to every user.
 * Their thumbnails are files yt/&lt;id&gt;.
 */
class BoardFormCalls {
	static final String[][] YTS = {
			{ "mnaYtVid001", "매니아 첫 영상", "처음으로 올려 보는 영상입니다.", "Y", "E53935" },
			{ "mnaYtVid002", "주말 공연 직캠", "주말 공연 현장에서 찍었습니다.", "Y", "1E88E5" },
			{ "mnaYtVid003", "여행 브이로그", "바닷가 여행 기록", "Y", "43A047" },
			{ "mnaYtVid004", "연습 영상 (비공개)", "나만 보는 연습 영상", "N", "8E24AA" } };
	/** The fields an MDA row takes from a sent medium. */
	static final String[] MDA_KEYS = { "MDA_KND_CD", "MOV_ID", "LNK_ID", "LNK_TIT", "LNK_KND_CD", "LNK_URL" };

	static void register(ManiaServer s) {
		for (String[] y : YTS) {
			s.store.table("YT").add(Store.map("id", y[0], "title", y[1], "DESC", y[2], "PUB_YN", y[3]));
			s.store.putFile("yt", y[0], Store.png(Integer.parseInt(y[4], 16), 320, 180));
		}
		s.on("getYoutubeList", r -> {
			SkyDataList l = new SkyDataList();
			for (SkyDataMap m : r.store.table("YT")) if (!m.checkSt("USR_SEQ") || m.isEqual("USR_SEQ", r.p.getAsString("USR_SEQ"))) l.add(m);
			return r.ok("list", l);
		});
		s.on("uploadBrdImg", r -> {
			if (r.file == null) return r.err(-1, "이미지 파일이 없습니다.");
			String seq = String.valueOf(r.store.nextSeq("MDA"));
			r.store.putFile("brd", seq, r.file);
			return r.ok("MDA_SEQ", seq);
		});
		s.on("saveBoard", BoardFormCalls::saveBoard);
	}

	static SkyDataMap saveBoard(ManiaServer.Req r) {
		Store st = r.store;
		SkyDataMap u = r.me();
		boolean isNew = !r.p.checkSt("BRD_SEQ");
		SkyDataMap brd;
		if (isNew) {
			brd = BoardCalls.addBrd(st, r.p.getAsString("BRD_KND_CD"), u.getAsString("USR_SEQ"), null);
		} else {
			brd = st.find("BRD", "BRD_SEQ", r.p.getAsString("BRD_SEQ"));
			if (brd == null || !brd.isEqual("USR_SEQ", u.getAsString("USR_SEQ"))) return r.err(-1, "수정할 수 없는 게시글 입니다.");
		}
		String bseq = brd.getAsString("BRD_SEQ");
		boolean suv = r.p.isEqual("SUV_YN", "Y");
		brd.put("CNT", r.p.getAsString("CNT"));
		brd.put("SUV_YN", suv ? "Y" : "N");
		for (String k : new String[] { "SUV_CNT", "SUV_TAR_CD", "SUV_DUP_YN" }) {
			if (suv) brd.put(k, r.p.getAsString(k));
			else brd.remove(k);
		}

		// Media are written anew in the sent order; those sent with an MDA_SEQ (uploaded pictures,
		// media kept from before) keep it.
		SkyDataList old = st.findAll("MDA", "BRD_SEQ", bseq);
		st.table("MDA").removeAll(old);
		SkyDataList mdas = r.p.getAsSkyList("MDAS");
		for (int i = 0; i < mdas.size(); i++) {
			SkyDataMap m = mdas.get(i), row = new SkyDataMap();
			for (String k : MDA_KEYS) if (m.checkSt(k)) row.put(k, m.getAsString(k));
			row.put("MDA_SEQ", m.checkSt("MDA_SEQ") ? m.getAsString("MDA_SEQ") : String.valueOf(st.nextSeq("MDA")));
			row.put("BRD_SEQ", bseq);
			row.put("ORD", String.valueOf(i + 1));
			st.table("MDA").add(row);
		}
		for (SkyDataMap m : old) if (m.isEqual("MDA_KND_CD", "IMG") && st.find("MDA", "MDA_SEQ", m.getAsString("MDA_SEQ")) == null) st.putFile("brd", m.getAsString("MDA_SEQ"), null);

		// Options sent with their SUV_EXM_SEQ keep their votes; those left out go with theirs.
		SkyDataList exms = suv ? r.p.getAsSkyList("SUV_LST") : new SkyDataList();
		SkyDataList olds = st.findAll("SUV_EXM", "BRD_SEQ", bseq);
		for (int i = 0; i < exms.size(); i++) {
			SkyDataMap e = exms.get(i), row = null;
			for (SkyDataMap o : olds) if (e.checkSt("SUV_EXM_SEQ") && o.isEqual("SUV_EXM_SEQ", e.getAsString("SUV_EXM_SEQ"))) row = o;
			if (row == null) {
				row = Store.map("SUV_EXM_SEQ", String.valueOf(st.nextSeq("SUV_EXM")), "BRD_SEQ", bseq);
				st.table("SUV_EXM").add(row);
			} else {
				olds.remove(row);
			}
			row.put("CNT", e.getAsString("CNT"));
			row.put("ORD", String.valueOf(i + 1));
		}
		for (SkyDataMap o : olds) {
			st.table("SUV_EXM").remove(o);
			st.table("SUV_VOT").removeAll(st.findAll("SUV_VOT", "SUV_EXM_SEQ", o.getAsString("SUV_EXM_SEQ")));
		}

		if (isNew) r.server.push(st.friendsOf(u.getAsString("USR_SEQ")), "ALM_FRD_BRD", Store.map("SEP_WHAT", "FRD_BRD", "BRD_SEQ", bseq, "NICK", u.getAsString("NICK")));
		return r.ok("BRD_SEQ", bseq);
	}
}
