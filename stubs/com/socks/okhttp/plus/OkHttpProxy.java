/*
 * Stand-in for OkHttpPlus, which no registry serves: only the members the apps call, on OkHttp 3.
 */
package com.socks.okhttp.plus;

import com.socks.okhttp.plus.callback.OkCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpProxy {

    private static final OkHttpClient client = new OkHttpClient();

    public static Builder get() {
        return new Builder(false);
    }

    public static Builder post() {
        return new Builder(true);
    }

    /** Cancels the calls made with this tag: their callbacks are not called any more. */
    public static void cancel(Object tag) {
        List<Call> calls = new ArrayList<>(client.dispatcher().queuedCalls());
        calls.addAll(client.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        OkCallback.cancel(tag);
    }

    public static class Builder {
        private final Request.Builder request = new Request.Builder();
        private final FormBody.Builder params = new FormBody.Builder();
        private final boolean post;

        Builder(boolean post) {
            this.post = post;
        }

        public Builder url(String url) {
            request.url(url);
            return this;
        }

        public Builder tag(Object tag) {
            request.tag(tag);
            return this;
        }

        public Builder addParams(String key, String value) {
            params.add(key, value);
            return this;
        }

        public <T> void enqueue(OkCallback<T> callback) {
            if (post) {
                request.post(params.build());
            }
            client.newCall(request.build()).enqueue(callback);
        }
    }
}
