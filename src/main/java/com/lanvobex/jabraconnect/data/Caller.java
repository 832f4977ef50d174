/*
 * Holds one call record (name, number, location, time as a number and as text, call type, view
 * type) and finds a record by id in a list.
 */
package com.lanvobex.jabraconnect.data;

import java.util.ArrayList;

public class Caller {

	public static final int TYPE_DATA = 0;
	public static final int TYPE_DUMMY = 1;
	
	public static final int CALL_TYPE_INC_RECEIVED = 1;
	public static final int CALL_TYPE_INC_MISSED = 2;
	public static final int CALL_TYPE_OUT_OUTGOING = 3;
	
	public int id;
	public String callerName;
	public String callerNumber;
	public double locLatitude;
	public double locLongitude;
	public String callTimeText;
	public long callTime;
	public int callType;
	
	public int viewType;
	
	public Caller() {
		
	}
	
	/**
	 * Linear scan that returns the first record with a matching id, or null if there is none. When
	 * ids are duplicated, the later records are never returned.
	 */
	public static Caller getCallerById(int id, ArrayList<Caller> callers) {
		
		for (Caller caller : callers) {
			if (caller.id == id) {
				return caller;
			}
		}
		
		return null;
	}

}
