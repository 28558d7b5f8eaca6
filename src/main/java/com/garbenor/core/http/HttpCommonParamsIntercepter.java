package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.module.AppBaseListener;
import com.loopj.android.http.RequestParams;

/**
 * App manager that adds the common params to every XHttpRunner request; it returns the url to
 * request (it may complete a relative one).
 */
public interface HttpCommonParamsIntercepter extends AppBaseListener {
	String onInterceptAddCommonParams(Event e, String url, RequestParams param) throws Exception;
}
