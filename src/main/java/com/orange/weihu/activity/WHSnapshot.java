/*
 * Plain holder of a friend's call and message figures, with no logic of its own.
 */
package com.orange.weihu.activity;

import com.orange.weihu.data.WHFriend;

public class WHSnapshot {
	public WHFriend friend;
	public int callCount;
	public long lastCallTime;
	public int lastCallType;
	public int msgCount;
	public long lastMsgTime;
	public int unReadCount;
}
