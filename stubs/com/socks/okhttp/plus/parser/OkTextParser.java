/*
 * Stand-in for OkHttpPlus's text parser: the response body as a string.
 */
package com.socks.okhttp.plus.parser;

import java.io.IOException;

import okhttp3.Response;

public class OkTextParser extends OkBaseParser<String> {

    @Override
    public String parse(Response response) throws IOException {
        return response.body().string();
    }
}
