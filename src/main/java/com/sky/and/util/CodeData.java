/*
 * Static helpers for code lists in which each row is a map with "CD" for the code, "CNT" for the
 * label shown, and "SELECT_YN" set to "Y" or "N" to mark the choice. Builders put a placeholder
 * row with an empty code, already selected, ahead of the code rows. Other helpers find, mark or
 * display the selected row, and two of them read common codes from the database by parent code.
 */
package com.sky.and.util;

import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

public class CodeData {
	
	/**
	 * A non-blank cd re-marks every row, with Y where CD matches and N elsewhere; when nothing
	 * matches, row 0 becomes the choice. A blank cd keeps the existing marks. The first Y row's
	 * label is shown, or row 0's when there is none.
	 */
	public static void setLabel(TextView chobut, SkyDataList ds, String cd){
		if(ds == null || ds.size() == 0){
			chobut.setText("정보없음");
			return;
		}
		
		if(cd != null && !cd.trim().equals("") ){
			boolean isSelected = false;
			for(int i=0; i<ds.size(); i++){
				if(ds.getAsMap(i).isEqual("CD", cd)){
					ds.getAsMap(i).put("SELECT_YN", "Y");
					isSelected = true;
				}else{
					ds.getAsMap(i).put("SELECT_YN", "N");
				}
			}
			if(!isSelected){
				ds.getAsMap(0).put("SELECT_YN", "Y");
			}
		}
		
		for(int i=0; i<ds.size(); i++){
			if(ds.getAsMap(i).isEqual("SELECT_YN","Y")){
				chobut.setText(ds.getAsMap(i).getAsString("CNT"));
				return;
			}
		}
		
		chobut.setText(ds.get(0).getAsString("CNT"));
		return;
	}
	
	public static void setLabel(TextView chobut, SkyDataList ds){
		if(ds == null || ds.size() == 0){
			chobut.setText("정보없음");
			return;
		}
		
		for(int i=0; i<ds.size(); i++){
			if(ds.getAsMap(i).isEqual("SELECT_YN","Y")){
				chobut.setText(ds.getAsMap(i).getAsString("CNT"));
				return;
			}
		}
		
		chobut.setText(ds.get(0).getAsString("CNT"));
		return;
		
	}
	
	public static SkyDataList getEmos(){
		SkyDataMap param = new SkyDataMap();
		param.put("PAR_CD", "EMO");
		
		return DbHelper.getInstance().selectForList("selectComCd_parcd", param);
	}
	
	public static SkyDataList getScheduleKnd(){
		
		SkyDataMap param = new SkyDataMap();
		param.put("PAR_CD", "SCD");
		
		return DbHelper.getInstance().selectForList("selectComCd_parcd", param);
	}
	
	/**
	 * cd must be non-null; any code not listed, such as "ETC" or "", maps to the scd_etc icon.
	 */
	public static int getScdIconResource(String cd){
		return (cd.equals("BIR")) ? R.drawable.scd_bir :
			(cd.equals("CAM")) ? R.drawable.scd_cam :
				(cd.equals("CON")) ? R.drawable.scd_con :
					(cd.equals("FAN")) ? R.drawable.scd_fan : 
						(cd.equals("MUC")) ? R.drawable.scd_muc : 
							(cd.equals("OP")) ? R.drawable.scd_op : 
								(cd.equals("RADIO")) ? R.drawable.scd_radio : 
									(cd.equals("SIGN")) ? R.drawable.scd_sign : 
										(cd.equals("SPC")) ? R.drawable.scd_spc : 
											(cd.equals("TIC")) ? R.drawable.scd_tic : 
												(cd.equals("TV")) ? R.drawable.scd_tv : 
													R.drawable.scd_etc ;
	}
	
	public static SkyDataList getAgeRange(String non){
		SkyDataList ds = new SkyDataList();
		SkyDataMap map = new SkyDataMap();
		if(!Util.checkSt(non)){
			map.put("CNT", "나이");
		}else{
			map.put("CNT", non);
		}
		map.put("CD", "");
		map.put("SELECT_YN", "Y");
		ds.add(map);
		
		// The loop runs for 12, 17, and so on up to 87, giving 16 rows with the range start as
		// code; the last row is labelled "87세 - 91세".
		for(int i=12; i<90; i+=5){
			addCdCnt(ds, ""+i, i+"세 - "+(i+4)+"세");
		}
		return ds;
	}
	
	public static SkyDataList getSex(String non){
		SkyDataList ds = new SkyDataList();
		SkyDataMap map = new SkyDataMap();
		if(!Util.checkSt(non)){
			map.put("CNT", "성별");
		}else{
			map.put("CNT", non);
		}
		map.put("CD", "");
		map.put("SELECT_YN", "Y");
		ds.add(map);
		
		addCdCnt(ds, "M", "남자");
		addCdCnt(ds, "F", "여자");
		
		return ds;
	}
	
	public static SkyDataList getAge(String non){
		SkyDataList ds = new SkyDataList();
		SkyDataMap map = new SkyDataMap();
		if(!Util.checkSt(non)){
			map.put("CNT", "나이");
		}else{
			map.put("CNT", non);
		}
		map.put("CD", "");
		map.put("SELECT_YN", "Y");
		ds.add(map);
		
		// Codes 12 through 89 give 78 rows, with the number as both code and label.
		for(int i=12; i<90; i++){
			addCdCnt(ds, ""+i, ""+i);
		}
		return ds;
	}
	
	public static SkyDataList getEmpty(String non){
		SkyDataList ds = new SkyDataList();
		SkyDataMap map = new SkyDataMap();
		if(!Util.checkSt(non)){
			map.put("CNT", "선택");
		}else{
			map.put("CNT", non);
		}
		map.put("CD", "");
		map.put("SELECT_YN", "Y");
		ds.add(map);
		
		return ds;
	}
	
	/**
	 * Returns the label of the first row whose code matches; a null cd or no match gives "정보없음".
	 */
	public static String getCdSt(SkyDataList list, String cd){
		if(cd!=null){
			for(int i=0; i<list.size(); i++){
				if(list.get(i).isEqual("CD", cd)){
					return list.get(i).getAsString("CNT");
				}
			}	
		}
		return "정보없음";
	}
	
	public static SkyDataMap getSelected(SkyDataList list){
		for(int i=0; i<list.size(); i++){
			if(list.getAsMap(i).isEqual("SELECT_YN", "Y")){
				return list.getAsMap(i);
			}
		}
		return null;
	}
	
	public static int getSelectedIdx(SkyDataList list){
		for(int i=0; i<list.size(); i++){
			if(list.getAsMap(i).isEqual("SELECT_YN", "Y")){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Marks matching rows Y and the rest N, and returns the last match's index, or -1 with every
	 * row N when nothing matches.
	 */
	public static int setSelected(SkyDataList list, String cd){
		int i = -1;
		int idx = -1;
		for(i=0; i<list.size(); i++){
			if(list.getAsMap(i).isEqual("CD",cd)){
				list.getAsMap(i).put("SELECT_YN", "Y");
				idx = i;
			}else{
				list.getAsMap(i).put("SELECT_YN", "N");
			}
		}
		return idx;
	}
	
	/**
	 * Rows are added without SELECT_YN, so they count as unselected until marked.
	 */
	private static void addCdCnt(SkyDataList list, String cd, String cnt){
		SkyDataMap map = new SkyDataMap();
		map.put("CNT", cnt);
		map.put("CD", cd);
		list.add(map);
	}
	

}
