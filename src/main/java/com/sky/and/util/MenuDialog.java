/*
 * Builds a popup menu from a list of item maps, one MenuItem row per map, and reports a pick to a
 * MenuDialogCallback. The constructor lays out the rows and shows the dialog immediately. Tapping
 * a row calls menuDialogCallback with the forwhat code given at construction, the event's int
 * value and the passed parameter, then closes the dialog. Tapping the base layout closes it
 * without any callback.
 */
package com.sky.and.util;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

public class MenuDialog extends Dialog implements OnSkyListener , View.OnClickListener {
	public MenuDialogCallback callback=null;
	public static final String MENU_ITEM_KEY 	= "MENU_ITEM_KEY";
	public static final String MENU_TEXT_COLOR	= "MENU_TEXT_COLOR";
	public static final String MENU_BACK_IMG 	= "MENU_BACK_IMG";
	private SkyDataList menulist 	= null;
	/**
	 * Caller-chosen code passed back unchanged, so one callback can tell several menus apart.
	 */
	private int forwhat 			= 0;
	private Object parameter		= null;
	public MenuDialog(MenuDialogCallback callback, int forwhat,SkyDataList menulist,Object parameter) {
		super(callback.getContext(),R.style.MenuDialogStyle);
		this.callback=callback;
		this.parameter = parameter;
		this.forwhat  = forwhat;
		this.menulist = menulist;
		setContentView(R.layout.dialog_menu);
		setMenus();
		findViewById(R.id.layBase).setOnClickListener(this);
		this.show();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.layBase){
			dismiss();
		}
	}
	/**
	 * Each map holds the item text's string resource id plus a colour id and a background id. This
	 * overload fills in the default normal colour and button background.
	 */
	public static SkyDataMap makeMenuItem(int menu_item_key){
		return makeMenuItem(menu_item_key,R.color.color_menu_pop_normal,R.drawable.but_menu_normal);
	}
	public static SkyDataMap makeMenuItem(int menu_item_key,int menu_text_color,int menu_back_img){
		SkyDataMap result = new SkyDataMap();
		result.put(MenuDialog.MENU_ITEM_KEY, menu_item_key);
		result.put(MenuDialog.MENU_TEXT_COLOR, menu_text_color);
		result.put(MenuDialog.MENU_BACK_IMG, menu_back_img);
		return result;
	}
	@Override
	public void OnSkyEvent(SkyEvent se) {
		callback.menuDialogCallback(forwhat, se.intValue, parameter);
		dismiss();
	}
	private void setMenus() {
		for(int i=0; i<menulist.size(); i++){
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			SkyDataMap iteminfo = menulist.getAsMap(i);
			MenuItem item = new MenuItem(getContext(),iteminfo.getAsInt(MENU_ITEM_KEY),iteminfo.getAsInt(MENU_TEXT_COLOR),iteminfo.getAsInt(MENU_BACK_IMG));
			// The last row hides its divider, and every other row shows one.
			if(i==menulist.size()-1){
				item.setDivider(false);
			}else{
				item.setDivider(true);
			}
			item.setOnSkyListener(this);
			((LinearLayout)findViewById(R.id.layBase)).addView(item, lp);
		}
	}
}
