/*
 * Orders SkyDataMap rows by the string value under one key: ascending when the order flag is 0,
 * descending for any other value.
 */
package com.sky.and.mania.acts.util;

import com.sky.and.data.SkyDataMap;

import java.util.Comparator;

/***************************************************************************************************
 * MapData 클래스의 비교를 구현한다.
 ***************************************************************************************************/
public class MapCompareAsString implements Comparator<SkyDataMap> {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Global 
	///////////////////////////////////////////////////////////////////////////////////////////////	
	/**TAG */
	private String tag = "MapCompareAsString";
	/**키*/
	private String key = "";
	/**소팅순서*/
	private int ord = 0;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**************************************************************************
	 * 생성자.
	 **************************************************************************/
	public MapCompareAsString(String pKey,int pOrd){
		this.key = pKey;
		this.ord = pOrd;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 외부인터페이스 Method 
	///////////////////////////////////////////////////////////////////////////////////////////////	
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(T, T)
     */
	@Override
	public int compare(SkyDataMap pOne,SkyDataMap pAnother){
		int result = -1;
		// Ascending passes the compareTo result through unchanged, so its sign can come with any
		// magnitude.
		if(this.ord == 0){
			result = pOne.getAsString(this.key).compareTo(pAnother.getAsString(this.key));
		}else{
			// Descending flips the sign. Comparing "b" with "a" gives a positive compareTo, so
			// this returns -1 and "b" sorts first; equal strings give 0.
			if(pOne.getAsString(this.key).compareTo(pAnother.getAsString(this.key)) > 0){
				result = -1;
			}else if(pOne.getAsString(this.key).compareTo(pAnother.getAsString(this.key)) < 0){
				result = 1;
			}else{
				result = 0;
			}			
		}
		return result;
	}

}
