/*
 * Stand-in for OkHttpPlus's callback: parses the answer off the main thread and reports it on the
 * main thread; a failed call, a non-2xx status or a parse error reaches onFailure, a cancelled call
 * neither.
 */
package com.socks.okhttp.plus.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.socks.okhttp.plus.parser.OkBaseParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class OkCallback<T> implements Callback {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkBaseParser<T> parser;

    public OkCallback(OkBaseParser<T> parser) {
        this.parser = parser;
    }

    public abstract void onSuccess(int code, T t);

    public abstract void onFailure(Throwable e);

    /** Drops the reports not yet made of the calls with this tag. */
    public static void cancel(Object tag) {
        mainHandler.removeCallbacksAndMessages(tag);
    }

    /** Runs report on the main thread, under the call's tag, unless the call is cancelled by then. */
    private static void report(final Call call, final Runnable report) {
        mainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    report.run();
                }
            }
        }, call.request().tag(), SystemClock.uptimeMillis());
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        report(call, new Runnable() {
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
            report(call, new Runnable() {
                @Override
                public void run() {
                    onSuccess(code, t);
                }
            });
        } catch (final Exception e) {
            report(call, new Runnable() {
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
