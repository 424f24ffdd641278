/*
 * Seeds local storage with sample message and call rows through the data access classes, and
 * builds sample snapshots for list screens. Each test method inserts twenty records with the test
 * context and asserts nothing, so it passes unless an insert throws. createFakeSnapshotList is
 * static and needs no context.
 */
package com.orange.weihu.test;

import android.test.AndroidTestCase;

import com.orange.weihu.activity.WHSnapshot;
import com.orange.weihu.activity.WHCallType;
import com.orange.weihu.common.Constants;
import com.orange.weihu.data.WHCallLog;
import com.orange.weihu.data.WHCallLogDao;
import com.orange.weihu.data.WHFriend;
import com.orange.weihu.data.WHMessageLog;
import com.orange.weihu.data.WHMessageLogDao;

import java.util.ArrayList;
import java.util.Random;

public class JUnitServerTest extends AndroidTestCase {
	public void testInsertWHMessages() throws Throwable {
		for (int i = 0; i < 20; i++) {
			WHMessageLog message = new WHMessageLog();
			message.uid = 0;
			message.message = "message message message test message message" +
					" message test message message message test message" +
					" message message test";
			// Rows are spaced ten minutes apart (i * 600000 ms), so the last row is 190 minutes
			// after now.
			message.time = System.currentTimeMillis() + i * 10 * 60 * 1000;		
			WHMessageLogDao.insertWHMessageLog(getContext(), message);
		}
	}
	
	public void testInsertWHCallLogs() throws Throwable {
		for (int i = 0; i < 20; i++) {
			WHCallLog call = new WHCallLog();
			call.uid = i;
			// Even indices are missed and odd ones received, giving ten of each.
			call.status = ((i % 2 == 0) ? WHCallType.MISSED : WHCallType.RECEIVED);
			call.starttime = System.currentTimeMillis() + i * 10 * 60 * 1000;
			// Duration grows with the index, so row 19 lasts 11,400,000 ms (190 minutes).
			call.duration = i * 10 * 60 * 1000;
			WHCallLogDao.insertWHCallLog(getContext(), call);
		}
	}
	
	public static ArrayList<WHSnapshot> createFakeSnapshotList() {
		ArrayList<WHSnapshot> snapshotList = new ArrayList<WHSnapshot>();
		for (int i = 0; i < 10; i++) {
			WHSnapshot snapshot = new WHSnapshot();
			WHFriend friend = new WHFriend();
			snapshot.friend = friend;
			friend.setScreenName("test_nick_name");
			Random rand = new Random();
			// callCount falls in 0..19 and unReadCount is 0 or 1.
			snapshot.callCount = rand.nextInt(20);
			snapshot.lastCallTime = System.currentTimeMillis();
			// nextInt(4) - 1 yields a value from -1 to 2.
			snapshot.lastCallType = rand.nextInt(4) - 1;
			snapshot.unReadCount = rand.nextInt(2);
			snapshot.lastMsgTime = System.currentTimeMillis();
			friend.state = Constants.OFF_LINE;
			snapshotList.add(snapshot);
		}
		
		return snapshotList;
	}
}
