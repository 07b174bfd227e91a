// Stand-in for okhttputils' StringCallback (served by no registry here): the answer as a string.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Unlike okhttputils, where StringCallback extends Callback<String> and reads the response body as
 * a string, this stub is only two abstract methods.
 */
public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
