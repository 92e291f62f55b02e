package com.sky.and.data;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's local database. Its file name, version, tables and every query come from one XML
 * resource: <queries name="" version=""> holding <create> statements and <query id=""> SQL.
 * A #KEY# in the SQL is bound to String.valueOf(param.get("KEY")) as a ? argument, a missing value
 * as NULL. A database handle passed in is used and never closed here.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper instance = null;
	private static final Pattern KEY = Pattern.compile("#([A-Za-z0-9_]+)#");

	private final List<String> creates;
	private final HashMap<String, String> queries;

	private DbHelper(Context context, String name, int version, List<String> creates, HashMap<String, String> queries) {
		super(context, name, null, version);
		this.creates = creates;
		this.queries = queries;
	}

	/**
	 * Reads the query XML and sets up the single instance.
	 */
	public static synchronized void setQueryDbHelper(Context context, int xmlResId) {
		List<String> creates = new ArrayList<String>();
		HashMap<String, String> queries = new HashMap<String, String>();
		String name = "mania.db";
		int version = 1;
		XmlResourceParser xml = context.getResources().getXml(xmlResId);
		try {
			String tag = null, id = null;
			for(int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
				if(ev == XmlPullParser.START_TAG) {
					tag = xml.getName();
					id = xml.getAttributeValue(null, "id");
					if("queries".equals(tag)) {
						name = xml.getAttributeValue(null, "name");
						version = Integer.parseInt(xml.getAttributeValue(null, "version"));
					}
				} else if(ev == XmlPullParser.TEXT && tag != null) {
					if("create".equals(tag)) creates.add(xml.getText().trim());
					else if("query".equals(tag)) queries.put(id, xml.getText().trim());
				} else if(ev == XmlPullParser.END_TAG) {
					tag = null;
				}
			}
		} catch(Exception e) {
			throw new IllegalStateException("bad query xml", e);
		} finally {
			xml.close();
		}
		instance = new DbHelper(context.getApplicationContext(), name, version, creates, queries);
	}

	public static DbHelper getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for(String sql : creates) db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropAll(db);
		onCreate(db);
	}

	/**
	 * Empties the database: every table is dropped and created again.
	 */
	public synchronized void clearDatabase() {
		SQLiteDatabase db = getWritableDatabase();
		dropAll(db);
		onCreate(db);
	}

	private void dropAll(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
		List<String> tables = new ArrayList<String>();
		while(c.moveToNext()) tables.add(c.getString(0));
		c.close();
		for(String t : tables) db.execSQL("DROP TABLE IF EXISTS " + t);
	}

	public SkyDataMap selectForMap(String id) {
		return selectForMap(id, null);
	}

	public SkyDataMap selectForMap(String id, SkyDataMap param) {
		return selectForMap(id, param, null);
	}

	/**
	 * The first row, or null when there is none.
	 */
	public synchronized SkyDataMap selectForMap(String id, SkyDataMap param, SQLiteDatabase db) {
		SkyDataList list = select(id, param, db, 1);
		return list.size() == 0 ? null : list.get(0);
	}

	public SkyDataList selectForList(String id) {
		return selectForList(id, null);
	}

	/**
	 * Every row; an empty list, never null, when none match.
	 */
	public synchronized SkyDataList selectForList(String id, SkyDataMap param) {
		return select(id, param, null, -1);
	}

	public void excuteSql(String id) {
		excuteSql(id, null);
	}

	public void excuteSql(String id, SkyDataMap param) {
		excuteSql(id, param, null, false);
	}

	public void excuteSql(String id, SkyDataMap param, boolean flag) {
		excuteSql(id, param, null, flag);
	}

	/**
	 * Runs one statement; a query holding several statements separated by ';' runs them in order.
	 */
	public synchronized void excuteSql(String id, SkyDataMap param, SQLiteDatabase db, boolean flag) {
		if(db == null) db = getWritableDatabase();
		for(String sql : sql(id).split(";")) {
			if(sql.trim().length() == 0) continue;
			List<Object> args = new ArrayList<Object>();
			db.execSQL(bind(sql, param, args, false), args.toArray());
		}
	}

	private SkyDataList select(String id, SkyDataMap param, SQLiteDatabase db, int max) {
		if(db == null) db = getWritableDatabase();
		List<Object> args = new ArrayList<Object>();
		String sql = bind(sql(id), param, args, true);
		SkyDataList list = new SkyDataList();
		Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
		try {
			while((max < 0 || list.size() < max) && c.moveToNext()) {
				SkyDataMap row = new SkyDataMap();
				for(int i = 0; i < c.getColumnCount(); i++) {
					if(!c.isNull(i)) row.put(c.getColumnName(i), c.getString(i));
				}
				list.add(row);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private String sql(String id) {
		String sql = queries.get(id);
		if(sql == null) throw new IllegalArgumentException("no query " + id);
		return sql;
	}

	/**
	 * Turns each #KEY# into ? and collects its value; a null value in a select is written as NULL,
	 * because query arguments can't be null.
	 */
	private String bind(String sql, SkyDataMap param, List<Object> args, boolean select) {
		Matcher m = KEY.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			Object v = param == null ? null : param.get(m.group(1));
			if(v == null && select) {
				m.appendReplacement(sb, "NULL");
			} else {
				m.appendReplacement(sb, "?");
				args.add(v == null ? null : String.valueOf(v));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
