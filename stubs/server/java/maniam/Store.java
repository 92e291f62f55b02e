package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The replacement server's in-memory data: tables of rows (SkyDataMap) by name, a sequence per
 * table, and files by kind and key. Shared tables:
 * USR (users: USR_SEQ, DEV_ID, NICK, SEX, AGE, EML, PWD, USR_FLG, USR_STS_ST, BAD_YN, PUT_ID,
 * TLK_REV, ALM_FRD_BRD, ALM_SAT, ALM_NOT, ALM_APP) and FRD (USR_SEQ, TAR_SEQ, FRD_CD F friend or
 * B block). Files: kind prf, prfThumb, bkg, brd, tlk, emo, yt.
 */
public class Store {
	private final Map<String, SkyDataList> tables = new HashMap<>();
	private final Map<String, Integer> seqs = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();

	public synchronized SkyDataList table(String name) {
		return tables.computeIfAbsent(name, k -> new SkyDataList());
	}

	public synchronized int nextSeq(String name) {
		int n = seqs.getOrDefault(name, 0) + 1;
		seqs.put(name, n);
		return n;
	}

	/** First row of the table whose key has that value, or null. */
	public SkyDataMap find(String table, String key, String value) {
		for (SkyDataMap m : table(table)) if (value != null && m.isEqual(key, value)) return m;
		return null;
	}

	/** First row of the table whose two keys have those values, or null. */
	public SkyDataMap find(String table, String key, String value, String key2, String value2) {
		for (SkyDataMap m : findAll(table, key, value)) if (m.isEqual(key2, value2)) return m;
		return null;
	}

	/** Every row of the table whose key has that value. */
	public SkyDataList findAll(String table, String key, String value) {
		SkyDataList l = new SkyDataList();
		for (SkyDataMap m : table(table)) if (value != null && m.isEqual(key, value)) l.add(m);
		return l;
	}

	public SkyDataMap user(String usrSeq) {
		return find("USR", "USR_SEQ", usrSeq);
	}

	/** A new user row with the default alarm settings. */
	public SkyDataMap addUser(SkyDataMap fields) {
		SkyDataMap u = new SkyDataMap();
		u.put("USR_SEQ", String.valueOf(nextSeq("USR")));
		u.put("BAD_YN", "N");
		u.put("TLK_REV", "ALL");
		u.put("ALM_FRD_BRD", "Y");
		u.put("ALM_SAT", "Y");
		u.put("ALM_NOT", "Y");
		u.put("ALM_APP", "Y");
		u.put("USR_STS_ST", "");
		u.putAll(fields);
		table("USR").add(u);
		return u;
	}

	/**
	 * The user as the app receives it (my info): every field but the password, the device and its
	 * push id, which the device registers again at each start.
	 */
	public SkyDataMap myinfo(SkyDataMap u) {
		SkyDataMap m = new SkyDataMap(u);
		m.remove("PWD");
		m.remove("DEV_ID");
		m.remove("PUT_ID");
		return m;
	}

	/**
	 * How from stands to to: B when from blocked to, T when both are friends, O when only from
	 * friended to, null when none.
	 */
	public String relation(String from, String to) {
		SkyDataMap r = find("FRD", "USR_SEQ", from, "TAR_SEQ", to);
		if (r == null) return null;
		if (r.isEqual("FRD_CD", "B")) return "B";
		SkyDataMap back = find("FRD", "USR_SEQ", to, "TAR_SEQ", from);
		return back != null && back.isEqual("FRD_CD", "F") ? "T" : "O";
	}

	/** Sets (F or B) or, with null, removes the relation from one user to another. */
	public void setRelation(String from, String to, String frdCd) {
		table("FRD").remove(find("FRD", "USR_SEQ", from, "TAR_SEQ", to));
		if (frdCd != null) table("FRD").add(map("USR_SEQ", from, "TAR_SEQ", to, "FRD_CD", frdCd));
	}

	/** The users who friended usrSeq (they see its posts as friends' posts). */
	public SkyDataList friendsOf(String usrSeq) {
		SkyDataList l = new SkyDataList();
		for (SkyDataMap m : findAll("FRD", "TAR_SEQ", usrSeq)) if (m.isEqual("FRD_CD", "F")) l.add(user(m.getAsString("USR_SEQ")));
		return l;
	}

	/** The users whom usrSeq friended (F) or blocked (B). */
	public SkyDataList targetsOf(String usrSeq, String frdCd) {
		SkyDataList l = new SkyDataList();
		for (SkyDataMap m : findAll("FRD", "USR_SEQ", usrSeq)) if (m.isEqual("FRD_CD", frdCd) && user(m.getAsString("TAR_SEQ")) != null) l.add(user(m.getAsString("TAR_SEQ")));
		return l;
	}

	/**
	 * A copy of the row with its writer's (USR_SEQ) NICK and SEX, and REG_DTM as REG_DTM_ST
	 * (yyyy.MM.dd HH:mm).
	 */
	public SkyDataMap withUser(SkyDataMap row) {
		SkyDataMap m = new SkyDataMap(row);
		m.putAll(pick(user(row.getAsString("USR_SEQ")), "NICK", "SEX"));
		String d = row.getAsString("REG_DTM");
		if (d != null) m.put("REG_DTM_ST", d.substring(0, 4) + "." + d.substring(4, 6) + "." + d.substring(6, 8) + " " + d.substring(8, 10) + ":" + d.substring(10, 12));
		return m;
	}

	public synchronized byte[] file(String kind, String key) {
		return files.get(kind + "/" + key);
	}

	public synchronized void putFile(String kind, String key, byte[] data) {
		if (data == null) files.remove(kind + "/" + key);
		else files.put(kind + "/" + key, data);
	}

	/** Stores a talk, chat or one-line picture as file tlk/&lt;FIL_SEQ&gt;; returns FIL_SEQ. */
	public String putTlkFile(byte[] data) {
		String seq = String.valueOf(nextSeq("FIL"));
		putFile("tlk", seq, data);
		return seq;
	}

	/** A map of the key, value pairs. */
	public static SkyDataMap map(Object... kv) {
		SkyDataMap m = new SkyDataMap();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A map of src's values under those keys (absent ones left out); empty for a null src. */
	public static SkyDataMap pick(SkyDataMap src, String... keys) {
		SkyDataMap m = new SkyDataMap();
		for (String k : keys) if (src != null && src.get(k) != null) m.put(k, src.get(k));
		return m;
	}

	public static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** A small PNG of one solid colour, for the images the server starts with. */
	public static byte[] png(int rgb, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
