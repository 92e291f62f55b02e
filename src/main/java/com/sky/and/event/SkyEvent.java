/*
 * Carries a source View plus an optional int, String and arbitrary object to OnSkyEvent handlers.
 * Each constructor fills only the fields it takes and leaves the rest at Java defaults, so
 * intValue is 0 and stValue and objValue are null unless passed.
 */
package com.sky.and.event;

import android.view.View;

public class SkyEvent {
	public View obj;
	public int intValue;
	public String stValue;
	public Object objValue;
	
	public SkyEvent(View obj, int ival, String stval) {
		this.obj = obj;
		this.intValue = ival;
		this.stValue = stval;
	}
	public SkyEvent(View obj, Object objval) {
		this.obj = obj;
		this.objValue = objval;
	}
	public SkyEvent(View obj, Object objval, int ival) {
		this.obj = obj;
		this.objValue = objval;
		this.intValue = ival;
	}
	public SkyEvent(View obj) {
		this.obj = obj;
	}
	public SkyEvent(View obj, int ival) {
		this.obj = obj;
		this.intValue = ival;
	}
	@Override
	public String toString() {
		// intValue is a primitive and is always printed; the View, string and object lines appear
		// only when those fields are non-null.
		StringBuffer result = new StringBuffer("SkyEvent : \n");
		if(this.obj != null)result.append("obj : "+obj.toString()+"\n");
		result.append("intValue : "+this.intValue+"\n");
		if(this.stValue != null)result.append("stValue : "+this.stValue+"\n");
		if(this.objValue != null)result.append("objValue : "+this.objValue.toString()+"\n");
		return result.toString();
	}
}
