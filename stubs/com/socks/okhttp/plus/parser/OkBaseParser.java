/*
 * Stand-in for OkHttpPlus's parser type: turns a successful response into the callback's value.
 */
package com.socks.okhttp.plus.parser;

import java.io.IOException;

import okhttp3.Response;

public abstract class OkBaseParser<T> {

    public abstract T parse(Response response) throws IOException;
}
