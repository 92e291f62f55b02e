package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

/**
 * Start-up calls: getMyInfoWithDevid (a new device) and getStarUpInfo (a known user), and the
 * common codes the server starts with (the code version row VER and the emoticons EMO).
 */
class StartCalls {
	/** The newest app version code; an app below it must upgrade. */
	static int appVer = 1;
	/** Version of the common codes; an app holding an older one gets them again. */
	static final int COM_VER = 1;
	static final String[][] EMOS = {
			{ "e01", "웃음", "FFC107" }, { "e02", "하트", "E91E63" }, { "e03", "눈물", "2196F3" }, { "e04", "화남", "F44336" },
			{ "e05", "놀람", "9C27B0" }, { "e06", "최고", "4CAF50" }, { "e07", "졸림", "607D8B" }, { "e08", "박수", "FF9800" } };

	static void register(ManiaServer s) {
		Store st = s.store;
		SkyDataMap ver = new SkyDataMap();
		ver.put("PAR_CD", "VER");
		ver.put("CD", "VER");
		ver.put("CNT", "common code version");
		ver.put("NUM_ETC", String.valueOf(COM_VER));
		st.table("COM_CD").add(ver);
		for (String[] e : EMOS) {
			SkyDataMap m = new SkyDataMap();
			m.put("PAR_CD", "EMO");
			m.put("CD", e[0]);
			m.put("CNT", e[1]);
			m.put("NUM_ETC", "0");
			st.table("COM_CD").add(m);
			st.putFile("emo", e[0], Store.png(Integer.parseInt(e[2], 16), 64, 64));
		}
		// Both find the user bound to the sending device; a device no user holds answers -1.
		s.on("getMyInfoWithDevid", r -> startInfo(r, r.store.find("USR", "DEV_ID", r.p.getAsString("DEV_ID"))));
		s.on("getStarUpInfo", r -> startInfo(r, r.store.find("USR", "DEV_ID", r.p.getAsString("DEV_ID"))));
	}

	/** 1 with my info for a known user, -1 otherwise; codes, version and ad flag either way. */
	static SkyDataMap startInfo(ManiaServer.Req r, SkyDataMap u) {
		SkyDataMap res = r.res(u == null ? -1 : 1);
		if (u != null) res.put("myinfo", r.store.myinfo(u));
		if (r.p.getAsInt("NUM_ETC") < COM_VER) {
			SkyDataList coms = new SkyDataList();
			coms.addAll(r.store.table("COM_CD"));
			res.put("coms", coms);
		}
		res.put("APP_VER", String.valueOf(appVer));
		res.put("AD_YN", "Y");
		return res;
	}
}
