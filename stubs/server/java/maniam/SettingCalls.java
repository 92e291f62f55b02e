package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

/**
 * Alarm setting and block list calls. The alarm switches live on the USR row, where pushes and
 * talk refusals read them.
 */
class SettingCalls {
	static final String[] ALM_KEYS = { "TLK_REV", "ALM_FRD_BRD", "ALM_SAT", "ALM_NOT", "ALM_APP" };

	static void register(ManiaServer s) {
		s.on("getMyAlmSet", r -> almset(r, r.me()));
		s.on("setMyAlmSet", r -> {
			SkyDataMap u = r.me();
			if (u != null) for (String k : ALM_KEYS) if (r.p.checkSt(k)) u.put(k, r.p.getAsString(k));
			return almset(r, u);
		});
		s.on("getMyBlockList", r -> {
			SkyDataList list = new SkyDataList();
			for (SkyDataMap u : r.store.targetsOf(r.p.getAsString("USR_SEQ"), "B")) list.add(Store.pick(u, "USR_SEQ", "NICK"));
			return r.ok("list", list);
		});
	}

	/** 1 with the user's switches as almset, or -1 for an unknown user. */
	static SkyDataMap almset(ManiaServer.Req r, SkyDataMap u) {
		if (u == null) return r.err(-1, "사용자 정보가 없습니다.");
		return r.ok("almset", Store.pick(u, ALM_KEYS));
	}
}
