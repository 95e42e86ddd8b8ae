// Stand-in for the unserved library "okhttputils" (com.zhy.http.okhttp): a small working replacement on
// OkHttp, written from this app's calls.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/** Receives the response body as text, on the main thread. */
public abstract class StringCallback {
    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(String response);
}
