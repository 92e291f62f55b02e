/*
 * Checks DbHelper against the named statements in R.xml.query. Statements take their values from a
 * SkyDataMap by key. Selects return a map, a list or null. clearDatabase empties the data tables.
 * Each test configures the helper before taking the instance it queries through.
 */
package com.sky.and.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.sky.and.mania.Base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
	private DbHelper db;

	@Before
	public void setUp() {
		DbHelper.setQueryDbHelper(RuntimeEnvironment.getApplication(), R.xml.query);
		db = DbHelper.getInstance();
	}

	private SkyDataMap map(String... kv) {
		SkyDataMap m = new SkyDataMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void selectsByIdWithBoundKeys() {
		// The tables start empty, so a select by id finds no row and the chat list has no entries.
		assertNull(db.selectForMap("selectTlk_Tlkseq", map("TLK_SEQ", "5")));
		assertEquals(0, db.selectForList("selectMyCht").size());
		// The apostrophe in it's is read back unchanged below. The row with no CNT is still
		// inserted. The assertion on get(0) needs the first row inserted to come first.
		db.excuteSql("insertComcd", map("PAR_CD", "EMO", "CD", "e01", "CNT", "it's"));
		db.excuteSql("insertComcd", map("PAR_CD", "EMO", "CD", "e02"));
		SkyDataList emos = db.selectForList("selectComCd_parcd", map("PAR_CD", "EMO"));
		assertEquals(2, emos.size());
		assertEquals("it's", emos.get(0).getAsString("CNT"));
		// a missing key binds NULL and finds nothing
		assertNull(db.selectForMap("selectTlkCnt_cntseq", new SkyDataMap()));
		// Even with empty tables the badge query must return a row, and its unread count must read
		// 0.
		assertEquals(0, db.selectForMap("getBadgeInfo").getAsInt("TLK_UN_RED_NUM"));
	}

	@Test
	public void passedHandleStaysOpenAndClearEmptiesTables() {
		SQLiteDatabase handle = db.getWritableDatabase();
		// This call passes the handle and false, and the handle stays open, so the select below
		// reuses it.
		db.excuteSql("touchCht", map("CHT_SEQ", "3", "ALM_YN", "Y", "UN_RED_NUM", "2"), handle, false);
		assertEquals("Y", db.selectForMap("selectCht_chtseq", map("CHT_SEQ", "3"), handle).getAsString("ALM_YN"));
		assertTrue(handle.isOpen());
		db.clearDatabase();
		assertEquals(0, db.selectForList("selectMyCht").size());
		// After clearDatabase the doc query must still find a row.
		assertTrue(db.selectForMap("selectDocDat") != null);
	}
}
