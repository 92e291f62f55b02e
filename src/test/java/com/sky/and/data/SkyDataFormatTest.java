/*
 * Converts SkyDataMap and SkyDataList to text with toTransString and back with parseFromTransSt.
 * Checks nested values, quoting, dropped nulls and empty input.
 */
package com.sky.and.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkyDataFormatTest {

	@Test
	public void nestedMapsAndListsRoundTripAsStrings() {
		SkyDataMap row = new SkyDataMap();
		row.put("SEQ", 7);
		row.put("MUL_YN", 'N');
		SkyDataList list = new SkyDataList();
		list.add(row);
		SkyDataMap inner = new SkyDataMap();
		inner.put("TIT", "a \"quoted\" 제목");
		SkyDataMap m = new SkyDataMap();
		m.put("list", list);
		m.put("brd", inner);
		// A key with a null value must not come back after the round trip.
		m.put("GONE", null);

		SkyDataMap back = new SkyDataMap();
		back.parseFromTransSt(m.toTransString());

		// Values come back as text: the 7 reads as int 7 and as "7", and the char 'N' matches "N".
		assertEquals(7, back.getAsSkyList("list").getAsMap(0).getAsInt("SEQ"));
		assertTrue(back.getAsSkyList("list").get(0).isEqual("MUL_YN", "N"));
		assertEquals("a \"quoted\" 제목", back.getAsSkyMap("brd").getAsString("TIT"));
		assertTrue(!back.containsKey("GONE"));
		SkyDataList l = new SkyDataList();
		l.parseFromTransSt(list.toTransString());
		assertEquals("7", l.get(0).getAsString("SEQ"));
	}

	@Test
	public void nullOrEmptyTextLeavesObjectsEmpty() {
		SkyDataMap m = new SkyDataMap();
		m.parseFromTransSt(null);
		m.parseFromTransSt("");
		SkyDataList l = new SkyDataList();
		l.parseFromTransSt(null);
		assertEquals(0, m.size());
		assertEquals(0, l.size());
		// A missing key gives null for a map and 0 for an int.
		assertNull(m.getAsSkyMap("x"));
		assertEquals(0, m.getAsInt("x"));
	}
}
