/*
 * Reads the info.json asset that ships with the app, parses it with Gson into a LocalInfo, and
 * returns its sub_bundle. When the asset cannot be opened or read, or parses to nothing, it
 * returns "root" instead.
 */
package com.almevo.film.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.almevo.film.Bean.LocalInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommonUtils {

    //在Assets文件中读出信息
    public static String readSubBundleFromAPK(Context context) {
        LocalInfo info;
        // Try-with-resources closes the asset stream on success and on failure alike.
        try (InputStream inputStream = context.getAssets().open("info.json")) {
            Gson gson = new GsonBuilder().create();
            info = gson.fromJson(new InputStreamReader(inputStream), LocalInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset yields the fixed fallback "root" rather than null.
            return "root";
        }
        // Gson returns null for empty input, which also maps to "root". A file without a
        // sub_bundle key still returns null.
        return info == null ? "root" : info.getSub_bundle();
    }
}
