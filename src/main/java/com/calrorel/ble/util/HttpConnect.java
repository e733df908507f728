/*
 * A thin wrapper that posts a JSON body to a URL through xUtils, using Constant.contentType as the
 * body type.
 */
package com.calrorel.ble.util;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpConnect {

    /**
     * The request is asynchronous: results, errors and cache hits all arrive through the given
     * callback, not as a return value.
     */
    public void requestHttp(String path, String content, Callback.CacheCallback<String> callback){
        RequestParams params = new RequestParams(path);
        params.setAsJsonContent(true);
        params.setBodyContent(content);
        params.setBodyContentType(Constant.contentType);
        x.http().post(params, callback);
    }

}
