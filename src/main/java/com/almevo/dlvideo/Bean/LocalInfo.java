/*
 * Holds one sub_bundle string read from a local asset; it is null until set and has no default.
 */
package com.almevo.dlvideo.Bean;

/**
 * 描述：本地Assets文件
 */
public class LocalInfo {
    private String sub_bundle;

    public String getSub_bundle() {
        return sub_bundle;
    }

    public void setSub_bundle(String sub_bundle) {
        this.sub_bundle = sub_bundle;
    }
}
