/*
 * Listener contract for receiving IMNotice objects; implementations act on the passed notice.
 */
package com.garbenor.im;

import com.garbenor.core.module.AppBaseListener;

public interface IMNoticePlugin extends AppBaseListener{

	public void onHandleIMNotice(IMNotice notice);
}
