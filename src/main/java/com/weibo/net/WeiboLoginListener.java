/*
 * Callbacks that report how a Weibo login web flow ended.
 */
package com.weibo.net;

import android.os.Bundle;

public interface WeiboLoginListener {
	public void onComplete(Bundle values);
	
	public void onError(DialogError error);
	
	public void onCancel();
	public void onWeiboException(WeiboException e);
	
}
