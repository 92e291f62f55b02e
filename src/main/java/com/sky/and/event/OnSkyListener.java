/*
 * Callback through which custom views hand a SkyEvent to their owner.
 */
package com.sky.and.event;

public interface OnSkyListener {
	public void OnSkyEvent(SkyEvent se);
}
