/*
 * Interceptor that turns relative API paths into absolute URLs and adds two fixed parameters to
 * every request.
 */
package com.garbenor.waiqing.vediolive.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

/***
 * 请求拦截添加公共参数
 *
 */
public class VideoHttpPlugin implements HttpCommonParamsIntercepter{

    @Override
    public String onInterceptAddCommonParams(Event e, String url /* API地址 */, RequestParams param) throws Exception {
        // The prefix check also matches "https", so absolute URLs of either scheme are left as
        // they are.
        if (!url.startsWith("http")) {
            url = VedioLiveApplication.getApplication().getApiUrl() + url;
        }
        param.add("_user_type", "2");
        param.add("_source", "chuxiong");
        return url;
    }
}
