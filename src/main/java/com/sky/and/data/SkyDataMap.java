package com.sky.and.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map every screen, web call and push frame carries. Values are read back through their
 * string form, so Integer, Character and Editable values read the same as Strings.
 * toTransString / parseFromTransSt use JSON: a map is an object, a SkyDataList an array, every
 * other value travels as its string form and null values are left out.
 */
public class SkyDataMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public SkyDataMap() {
		super();
	}

	/**
	 * Shallow copy: nested maps and lists are shared with src.
	 */
	public SkyDataMap( SkyDataMap src ) {
		super();
		if( src != null ) super.putAll( src );
	}

	/**
	 * String form of the value, or null when the key is absent.
	 */
	public String getAsString( String key ){
		Object o = get( key );
		return o == null ? null : String.valueOf( o );
	}

	/**
	 * Numbers as they are, text parsed; absent or unparsable values give 0.
	 */
	public int getAsInt( String key ){
		Object o = get( key );
		if( o == null ) return 0;
		if( o instanceof Number ) return ((Number)o).intValue();
		try{
			return Integer.parseInt( String.valueOf( o ).trim() );
		}catch( NumberFormatException e ){
			try{
				return (int)Double.parseDouble( String.valueOf( o ).trim() );
			}catch( NumberFormatException e2 ){
				return 0;
			}
		}
	}

	/**
	 * The stored map itself (not a copy), or null when absent or not a map.
	 */
	public SkyDataMap getAsSkyMap( String key ){
		Object o = get( key );
		return o instanceof SkyDataMap ? (SkyDataMap)o : null;
	}

	/**
	 * The stored list itself, or null when absent or not a list.
	 */
	public SkyDataList getAsSkyList( String key ){
		Object o = get( key );
		return o instanceof SkyDataList ? (SkyDataList)o : null;
	}

	/**
	 * A missing key is never equal.
	 */
	public boolean isEqual( String key , String value ){
		Object o = get( key );
		return o != null && String.valueOf( o ).equals( value );
	}

	/**
	 * True when the value is present and not blank.
	 */
	public boolean checkSt( String key ){
		Object o = get( key );
		return o != null && String.valueOf( o ).trim().length() > 0;
	}

	public void copyField( String from , String to ){
		put( to , get( from ) );
	}

	/**
	 * Copies other's fields, but the keys this map already holds keep their values.
	 */
	public void putAllExceptMe( SkyDataMap other ){
		if( other == null ) return;
		for( Map.Entry<String, Object> e : other.entrySet() ){
			if( !containsKey( e.getKey() ) ) put( e.getKey() , e.getValue() );
		}
	}

	/**
	 * A null map adds nothing.
	 */
	@Override
	public void putAll( Map<? extends String, ? extends Object> m ) {
		if( m != null ) super.putAll( m );
	}

	public String toTransString(){
		return toJson().toString();
	}

	/**
	 * Adds the fields of s to this map; null, "" or text that is not a JSON object adds nothing.
	 */
	public void parseFromTransSt( String s ){
		if( s == null || s.trim().length() == 0 ) return;
		try{
			fromJson( new JSONObject( s ) );
		}catch( JSONException e ){
			// not a map: nothing to add
		}
	}

	JSONObject toJson(){
		JSONObject json = new JSONObject();
		try{
			for( Map.Entry<String, Object> e : entrySet() ){
				Object v = e.getValue();
				if( e.getKey() == null || v == null ) continue;
				if( v instanceof SkyDataMap ) json.put( e.getKey() , ((SkyDataMap)v).toJson() );
				else if( v instanceof SkyDataList ) json.put( e.getKey() , ((SkyDataList)v).toJson() );
				else json.put( e.getKey() , String.valueOf( v ) );
			}
		}catch( JSONException e ){
			throw new IllegalStateException( e );
		}
		return json;
	}

	void fromJson( JSONObject json ){
		Iterator<String> keys = json.keys();
		while( keys.hasNext() ){
			String k = keys.next();
			Object v = json.opt( k );
			if( v instanceof JSONObject ){
				SkyDataMap m = new SkyDataMap();
				m.fromJson( (JSONObject)v );
				put( k , m );
			}else if( v instanceof JSONArray ){
				SkyDataList l = new SkyDataList();
				l.fromJson( (JSONArray)v );
				put( k , l );
			}else if( v != null && v != JSONObject.NULL ){
				put( k , String.valueOf( v ) );
			}
		}
	}
}
