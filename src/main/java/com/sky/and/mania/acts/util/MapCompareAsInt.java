/*
 * Orders SkyDataMap rows by the integer stored under one key, for sorting row lists.
 */
package com.sky.and.mania.acts.util;

import com.sky.and.data.SkyDataMap;

import java.util.Comparator;

/***************************************************************************************************
 * MapData 클래스를 키의 숫자값으로 비교한다. ord 1은 오름차순, 그 밖은 내림차순이다.
 ***************************************************************************************************/
public class MapCompareAsInt implements Comparator<SkyDataMap> {
	private final String key;
	private final int ord;

	public MapCompareAsInt(String pKey,int pOrd){
		this.key = pKey;
		this.ord = pOrd;
	}

	@Override
	public int compare(SkyDataMap pOne,SkyDataMap pAnother){
		// Integer.compare cannot overflow the way subtracting two ints can.
		int result = Integer.compare(pOne.getAsInt(this.key), pAnother.getAsInt(this.key));
		// Example with ord 0: values 3 and 5 compare to -1, which is returned as 1, so 5 sorts
		// first.
		return this.ord == 1 ? result : -result;
	}
}
