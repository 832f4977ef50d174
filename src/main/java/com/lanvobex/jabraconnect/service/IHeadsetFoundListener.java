/*
 * Callback through which HeadsetSearcher reports a headset address and whether the report was
 * forced.
 */
package com.lanvobex.jabraconnect.service;

public interface IHeadsetFoundListener {
	public void onHeadsetFound(String address, boolean force_if_registered);
}
