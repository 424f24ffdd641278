/*
 * Single-method callback that receives a boolean parse status together with a frame index.
 */
package com.orange.component.gif;

public interface GifAction {
	public void parseOk(boolean parseStatus, int frameIndex);
}
