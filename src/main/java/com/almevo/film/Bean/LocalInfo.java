/*
 * Holds the single sub_bundle string that CommonUtils reads from the bundled info.json asset.
 */
package com.almevo.film.Bean;

public class LocalInfo {

    private String sub_bundle;

    public String getSub_bundle() {
        return sub_bundle;
    }

    public void setSub_bundle(String sub_bundle) {
        this.sub_bundle = sub_bundle;
    }
}
