/*
 * Immutable pair of a user id and a testing feature id, handed to the downloader; a feature id of
 * 0 stands for no testing feature.
 */
package com.talvato.android.quinoa.lib.configuration;

/**
 * What a config download asks for: the user's config, for a testing feature when its id is not 0.
 */
public class ConfigDownloadRequest {

    private final String userId;
    private final int testingFeatureId;

    public ConfigDownloadRequest(String userId, int testingFeatureId) {
        this.userId = userId;
        this.testingFeatureId = testingFeatureId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Any non-zero id counts, negatives included; TestingFeatureType.DATA_COLLECTION uses 1.
     */
    public boolean hasTestingFeature() {
        return testingFeatureId != 0;
    }

    public int getTestingFeatureId() {
        return testingFeatureId;
    }
}
