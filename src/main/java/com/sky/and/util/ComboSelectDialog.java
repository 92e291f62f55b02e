/*
 * Shows a list of SkyDataMap rows in a dialog and records which row the user picks. Every
 * constructor adds the given rows to this dialog's own list and fills the response map with a
 * default RESULT of CANCEL, plus WHAT when one is given. It then builds the views, fills them and
 * shows the dialog at once. A row pick reported by the adapter marks that row SELECT_YN=Y and
 * stores RESULT=OK with the row as DATA. Tapping the close icon or the outer layout stores CANCEL,
 * and callers read the outcome from getResponse.
 */
package com.sky.and.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

public class ComboSelectDialog extends Dialog implements
View.OnClickListener , OnSkyListener {
	private Context				 		base=null;
	private ComboSelectAdapter			adapter;
	private SkyDataList           		source=new SkyDataList();
	/**
	 * Response handed out by getResponse. It starts as RESULT=CANCEL, so any close that does not
	 * go through a row pick reports CANCEL.
	 */
	private SkyDataMap					res=new SkyDataMap();
	private String 						viewkey=null;
	private String 						title=null;
	private View						layOut=null;
	private TextView					tvTitle=null;
	private ImageView  					butX=null;
	private ListView           			lstMain=null;
	public ComboSelectDialog(Context base, SkyDataList source,String viewkey) {
		super(base,R.style.FromUpToDownDialog);
		this.base=base;
		afterConstruct(null, source, viewkey, null);
	}
	public ComboSelectDialog(Context base, SkyDataList source,String viewkey,String what) {
		super(base,R.style.FromUpToDownDialog);
		this.base=base;
		afterConstruct(null, source, viewkey, what);
	}
	public ComboSelectDialog(Context base,String title, SkyDataList source,String viewkey,String what) {
		super(base,R.style.FromUpToDownDialog);
		this.base=base;
		afterConstruct(title, source, viewkey, what);
	}
	private void afterConstruct(String title, SkyDataList source,String viewkey,String what){
		this.viewkey=viewkey;
		this.source.clear();
		this.source.addAll(source);
		res.put("RESULT", "CANCEL");
		if(what!=null){
			res.put("WHAT",what);
		}
		this.title=title;
		this.setCanceledOnTouchOutside(true);
		this.setLayout();
		this.setData();
		this.show();
		scrollSet();
	}
	/**
	 * Scrolls to the last row flagged SELECT_YN=Y. If rows 1 and 3 are flagged, index ends at 3;
	 * with none flagged it stays 0, which is the top of the list.
	 */
	private void scrollSet() {
		int index=0;
		for(int i=0; i<source.size(); i++){
			if(source.get(i).isEqual("SELECT_YN","Y")){
				index=i;
			}
		}
		lstMain.setSelection(index);
	}
	public SkyDataMap getResponse(){
		return res;
	}
	private void setLayout() {
		setContentView(R.layout.dialog_combo_select);
		layOut=findViewById(R.id.layOut);
		lstMain=(ListView)findViewById(R.id.lstMain);
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		butX=(ImageView)findViewById(R.id.butX);
		adapter= new ComboSelectAdapter(base,viewkey);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		layOut.setOnClickListener(this);
		butX.setOnClickListener(this);
	}
	private void setData() {
		// With no title, the title view is hidden entirely (GONE), which is the case for both
		// constructors that take no title argument.
		if(title==null){
			tvTitle.setVisibility(View.GONE);
		}else{
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
		}
		adapter.setList(source);
	}
	@Override
	public void OnSkyEvent(SkyEvent se) {
		SkyDataMap map;
		int target = se.obj.getId();
		// Only events coming from the list view are handled. The event's intValue is used as the
		// row position to fetch the map from the adapter.
		if(target==R.id.lstMain){
			View v	=(View)se.objValue;
			int id 	= v.getId();
			map=(SkyDataMap)adapter.getItem(se.intValue);
			// Clears the flag on every row in this dialog's list before marking the picked one.
			for(int i=0; i<source.size(); i++){
				source.get(i).put("SELECT_YN","N");
			}
			map.put("SELECT_YN","Y");
			adapter.notifyDataSetChanged();
			res.put("RESULT", "OK");
			res.put("DATA", map);
			dismiss();
		}
	}
	@Override
	public void onClick(View v) {
		int tid=v.getId();
		// The close icon and the surrounding layout both count as a cancel.
		if(tid==R.id.butX || tid==R.id.layOut){
			res.put("RESULT", "CANCEL");
			this.dismiss();
		}
	}
}
