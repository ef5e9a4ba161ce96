/*
 * Stand-in for OkHttpPlus's callback: parses the answer off the main thread and reports it on the
 * main thread; a failed call, a non-2xx status or a parse error reaches onFailure.
 */
package com.socks.okhttp.plus.callback;

import android.os.Handler;
import android.os.Looper;

import com.socks.okhttp.plus.parser.OkBaseParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class OkCallback<T> implements Callback {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkBaseParser<T> parser;

    public OkCallback(OkBaseParser<T> parser) {
        this.parser = parser;
    }

    public abstract void onSuccess(int code, T t);

    public abstract void onFailure(Throwable e);

    @Override
    public void onFailure(Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        final int code = response.code();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + code + " " + response.message());
            }
            final T t = parser.parse(response);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(code, t);
                }
            });
        } catch (final Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(e);
                }
            });
        } finally {
            response.close();
        }
    }
}
