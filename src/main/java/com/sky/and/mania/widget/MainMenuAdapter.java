/*
 * Renders a list of menu-entry maps as rows inside a supplied LinearLayout, without being an
 * Android Adapter. Every change to the backing list (setList, addAll, removeAll) calls
 * rebuildView, which clears the layout and inflates one fresh row per entry through getView. Each
 * row shows the entry's menu text and an optional badge, and passes a tap to the owning activity's
 * mainMenuAction along with that entry.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;

public class MainMenuAdapter {
	
	public String tag = getClass().getName();
	
	private CommonActivity base = null;
	
	private SkyDataList source = new SkyDataList();
	private LinearLayout parent = null;
	
	public MainMenuAdapter( CommonActivity base , LinearLayout parent ){
		this.base = base;
		this.parent = parent;
	}
	
	/**
	 * Scans the list in order and returns the first entry whose "menu_class" matches classname, or
	 * null when none does.
	 */
	public SkyDataMap getClassMenu( String classname ){
		for( int i = 0 ; i < source.size() ; i++ ){
			if( source.get(i).isEqual("menu_class", classname) ) return source.get(i);
		}
		return null;
	}

	
	public int getCount() {
		return source.size();
	}

	public void setList( SkyDataList list ){
		// Clearing before addAll replaces the contents and rebuilds the layout only once, not
		// twice.
		source.clear();
		addAll( list );
	}
	
	public void removeAll(){
		source.clear();
		rebuildView();
	}
	
	public void addAll( SkyDataList list ){
		source.addAll(list);
		rebuildView();
	}
	
	public void rebuildView(){
		// With no parent layout the list still changes, but nothing is drawn.
		if( parent != null ){
			parent.removeAllViews();
			if( getCount() != 0 ){
				for( int i = 0 ; i < getCount() ; i++ ){
					final View view = getView(i);
					parent.addView( view );
				}
			}
		}
	}

	public Object getItem(int position) {
		// When the list is empty, an empty map is returned instead of indexing into it.
		if( source != null && source.size() != 0 ){
			return source.get( position );
		}else{
			return new SkyDataMap();
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView( final int position  ) {
		
		final LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		final View convertView = inflater.inflate(R.layout.row_main_menu, null);
		
		final SkyDataMap one = (SkyDataMap) getItem(position);
		final View layButton = (View) convertView.findViewById(R.id.layButton);
		
		
		final TextView tvMenu = (TextView)convertView.findViewById(R.id.tvMenu);
		final TextView tvBadge = (TextView)convertView.findViewById(R.id.tvBadge);
		
		tvMenu.setText( one.getAsString( "menu_string") );
		
		// A badge entry gets a visible badge and the highlighted colour; any other entry hides the
		// badge and uses the normal colour.
		if( one.checkSt("badge") ){
			tvBadge.setVisibility( View.VISIBLE );
			tvBadge.setText( one.getAsString("badge"));
			tvMenu.setTextColor( base.getResources().getColor( R.color.main_menu_b ) );
		}else{
			tvBadge.setVisibility( View.GONE );
			tvMenu.setTextColor( base.getResources().getColor( R.color.main_menu_n ) );
		}
		
		final View.OnClickListener butL = new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the captured entry, so a tap reports the entry this row was built from,
				// even after later rebuilds.
				base.mainMenuAction( one );
			}
		};
		
		layButton.setOnClickListener(butL);
		
		return convertView;
	}
}
