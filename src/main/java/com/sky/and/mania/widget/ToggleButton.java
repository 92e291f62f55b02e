/*
 * A tab-style toggle that inflates its own layout into itself and repaints its label, selection
 * colour, underline and numeric badge from three fields. Both constructors inflate first and then
 * call setUpLayout, which has to look up the child views before setupUi touches them. setOnOff and
 * setBadgeNumber each change one field and repaint.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.mania.Base.R;

public class ToggleButton extends LinearLayout{
	
	private String tag = getClass().getName();

	private boolean onoff = false;
	private String text;
	/**
	 * Zero or below hides the badge; any positive count is shown as its decimal text.
	 */
	private int badgenum = 0;
	
	
	private View base = null;
	private TextView tvText = null;
	private View vLine = null;
	
	
	private static final String namespace = "http://schemas.android.com/apk/res-auto";
	
	public ToggleButton(Context context) {
		super(context);
		init(context);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * Built from code alone, text stays null, so the label shows empty, and onoff stays false.
	 */
	private void init( Context context ){
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		layoutInflater.inflate( R.layout.widget_toggle , this);
		setUpLayout();
	}
	
	private void init( Context context , AttributeSet attrs ){

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		layoutInflater.inflate( R.layout.widget_toggle , this);
		
		// A value starting with '@' is read as a numeric resource id and swapped for that string.
		// A missing or failed lookup, or a non-numeric id, leaves the label as an empty string.
		text = attrs.getAttributeValue( namespace , "text" );
		// "@<id>" refers to a string resource
		if( text != null && text.length() > 1 && text.charAt(0) == '@' ){
			try{
				final int titid = Integer.parseInt( text.substring( 1 ));
				text =  getContext().getResources().getString( titid );
			}catch( Exception e ){
				text = "";
			}
		}
		
		// Defaults to off when the attribute is absent.
		onoff = attrs.getAttributeBooleanValue( namespace , "onoff" , false );
		Log.d(tag,"text:" + onoff );
		
		setUpLayout();
	}
	
	public void setBadgeNumber( int num ){
		Log.d(tag,"public void setBadgeNumber(int num)");
		badgenum = num;
		setupUi();
	}
	
	private void setupUi(){
		tvText.setText( text );
		if( onoff ){
			tvText.setTextColor(getResources().getColor(R.color.TabSelectTextColor));
			vLine.setVisibility(View.VISIBLE);
		}else{
			tvText.setTextColor(getResources().getColor(R.color.TabTextColor));
			vLine.setVisibility(View.GONE);
		}
		if( badgenum <= 0 ){
			((TextView)findViewById( R.id.tvBadgeNum )).setVisibility( View.GONE );
		}else{
			((TextView)findViewById( R.id.tvBadgeNum )).setVisibility( View.VISIBLE );
			((TextView)findViewById( R.id.tvBadgeNum )).setText( String.valueOf(badgenum) );;
		}
	}
	
	public void setOnOff( boolean b){
		// Repaints only when the state actually changes.
		if( onoff != b){
			onoff = b;
			setupUi();
		}
	}
	
	public boolean getOnOff(){
		return onoff;
	}
	
	private void setUpLayout(){
		
		// These lookups must come before setupUi, which dereferences tvText and vLine.
		base = (View)findViewById( R.id.layBase );
		tvText = (TextView)findViewById( R.id.tvText );
		vLine = (View)findViewById( R.id.vLine );
		setupUi();
	}
}
