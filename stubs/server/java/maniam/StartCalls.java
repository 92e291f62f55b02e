package maniam;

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
	/** Emoticon codes and the colours of their pictures (files emo/&lt;code&gt;). */
	static final String[][] EMOS = { { "e01", "FFC107" }, { "e02", "E91E63" }, { "e03", "2196F3" }, { "e04", "F44336" },
			{ "e05", "9C27B0" }, { "e06", "4CAF50" }, { "e07", "607D8B" }, { "e08", "FF9800" } };

	static void register(ManiaServer s) {
		Store st = s.store;
		st.table("COM_CD").add(Store.map("PAR_CD", "VER", "NUM_ETC", String.valueOf(COM_VER)));
		for (String[] e : EMOS) {
			st.table("COM_CD").add(Store.map("PAR_CD", "EMO", "CD", e[0]));
			st.putFile("emo", e[0], Store.png(Integer.parseInt(e[1], 16), 64, 64));
		}
		s.on("getMyInfoWithDevid", StartCalls::startInfo);
		s.on("getStarUpInfo", StartCalls::startInfo);
	}

	/**
	 * 1 with my info for the user bound to the sending device, -1 when none is; codes, version and
	 * ad flag either way.
	 */
	static SkyDataMap startInfo(ManiaServer.Req r) {
		SkyDataMap u = r.store.find("USR", "DEV_ID", r.p.getAsString("DEV_ID"));
		SkyDataMap res = r.res(u == null ? -1 : 1);
		if (u != null) res.put("myinfo", r.store.myinfo(u));
		if (r.p.getAsInt("NUM_ETC") < COM_VER) res.put("coms", r.store.table("COM_CD"));
		res.put("APP_VER", String.valueOf(appVer));
		res.put("AD_YN", "Y");
		return res;
	}
}
