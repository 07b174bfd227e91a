// Stand-in for okhttputils' OkHttpUtils (served by no registry here), handing on to okhttp3: GET
// params go in the query, POST params as a form; the callback runs on the main thread, and an
// answer that is not 2xx is an error.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static RequestCall get() {
        return new RequestCall(false);
    }

    public static RequestCall post() {
        return new RequestCall(true);
    }

    public static class RequestCall {
        private final boolean post;
        private final Map<String, String> params = new LinkedHashMap<String, String>();
        private String url;

        RequestCall(boolean post) {
            this.post = post;
        }

        public RequestCall url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestCall build() {
            return this;
        }

        /**
         * This stub calls only onError or onResponse, always with id 0, whereas the library's
         * RequestCall also calls the callback's onBefore and onAfter and passes the id set on the
         * builder.
         */
        public void execute(final StringCallback callback) {
            Request.Builder request = new Request.Builder();
            if (post) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
                request.url(url).post(form.build());
            } else {
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.addQueryParameter(param.getKey(), param.getValue());
                }
                request.url(query.build());
            }
            final Handler main = new Handler(Looper.getMainLooper());
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("request failed, response's code is : " + response.code()));
                        return;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body, 0);
                        }
                    });
                }
            });
        }
    }
}
