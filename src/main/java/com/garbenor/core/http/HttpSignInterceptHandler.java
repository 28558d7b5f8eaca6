package com.garbenor.core.http;

import com.garbenor.core.module.AppBaseListener;
import com.loopj.android.http.RequestParams;

/**
 * App manager called with every XHttpRunner request's params after the common params are added,
 * to add the params used for signing.
 */
public interface HttpSignInterceptHandler extends AppBaseListener {
	void onInterceptHttpSign(RequestParams param);
}
