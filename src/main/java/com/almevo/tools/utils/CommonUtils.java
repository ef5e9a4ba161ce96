/*
 * Reads a bundled JSON asset into a LocalInfo object with Gson and returns its sub-bundle value.
 * It falls back to a fixed default when the asset cannot be opened or parses to nothing.
 */
package com.almevo.tools.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.almevo.film.Bean.LocalInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommonUtils {

    /**
     * 用于从APK中读取出当前参与编译的子模块名称,
     * 数据来自 assets/info.json
     *
     * @return 子模块名称，读取失败时返回 "root"
     */
    public static String readSubBundleFromAPK(Context context) {
        LocalInfo projectInfo = null;
        // try-with-resources closes the asset stream on every exit, including the early return.
        try (InputStream inputStream = context.getAssets().open("info.json")) {
            Gson gson = new GsonBuilder().create();
            InputStreamReader reader = new InputStreamReader(inputStream);
            projectInfo = gson.fromJson(reader, LocalInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
            return "root";
        }
        // Gson's fromJson yields null for an empty asset, so this check also returns the default.
        if (projectInfo == null)
            return "root";
        return projectInfo.getSub_bundle();
    }
}
