/*
 * Links each testing feature to the non-zero id passed in ConfigDownloadRequest, where 0 means no
 * feature.
 */
package com.talvato.android.quinoa.lib.testing;

/**
 * Testing features a config download can run for; each has its id with the backend.
 */
public enum TestingFeatureType {
    DATA_COLLECTION(1);

    private final int id;

    TestingFeatureType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
