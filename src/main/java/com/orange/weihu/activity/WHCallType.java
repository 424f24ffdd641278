/*
 * Status codes matched against call log status and a group's lastCallType.
 */
package com.orange.weihu.activity;

public interface WHCallType {
	
	public static final int NONE = -1;
	public static final int MISSED = 0;
	public static final int RECEIVED = 1;
	public static final int PLACED = 2;
	

}
