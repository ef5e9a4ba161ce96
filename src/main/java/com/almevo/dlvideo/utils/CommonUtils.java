/*
 * Reads the sub_bundle value from the info.json asset with Gson and falls back to "root" when the
 * asset cannot be opened or read, or when it parses to nothing.
 */
package com.almevo.dlvideo.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.almevo.dlvideo.Bean.LocalInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommonUtils {

    public static String readSubBundleFromAPK(Context context) {
        // try-with-resources closes the asset stream on both the success and the exception path.
        try (InputStream inputStream = context.getAssets().open("info.json")) {
            Gson gson = new GsonBuilder().create();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            LocalInfo info = gson.fromJson(inputStreamReader, LocalInfo.class);
            // Empty input makes Gson return null, which also yields "root"; a file that has no
            // sub_bundle key returns null instead.
            return info == null ? "root"
                    : info.getSub_bundle();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "root";
    }
}
