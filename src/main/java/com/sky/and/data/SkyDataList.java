package com.sky.and.data;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of SkyDataMap rows; its trans string is a JSON array of objects (see SkyDataMap).
 */
public class SkyDataList extends ArrayList<SkyDataMap> {

	private static final long serialVersionUID = 1L;

	public SkyDataList() {
		super();
	}

	public SkyDataMap getAsMap( int index ){
		return get( index );
	}

	/**
	 * A null collection adds nothing.
	 */
	@Override
	public boolean addAll( Collection<? extends SkyDataMap> c ) {
		return c != null && super.addAll( c );
	}

	public String toTransString(){
		return toJson().toString();
	}

	/**
	 * Adds the rows of s; null, "" or text that is not a JSON array adds nothing.
	 */
	public void parseFromTransSt( String s ){
		if( s == null || s.trim().length() == 0 ) return;
		try{
			fromJson( new JSONArray( s ) );
		}catch( JSONException e ){
			// not a list: nothing to add
		}
	}

	JSONArray toJson(){
		JSONArray json = new JSONArray();
		for( int i = 0 ; i < size() ; i++ ){
			SkyDataMap m = get( i );
			json.put( m == null ? new JSONObject() : m.toJson() );
		}
		return json;
	}

	void fromJson( JSONArray json ){
		for( int i = 0 ; i < json.length() ; i++ ){
			SkyDataMap m = new SkyDataMap();
			JSONObject o = json.optJSONObject( i );
			if( o != null ) m.fromJson( o );
			add( m );
		}
	}
}
