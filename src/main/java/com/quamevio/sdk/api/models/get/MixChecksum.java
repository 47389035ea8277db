/*
 * Answer of mix_checksums as Gson reads it; updatedMixes is null when the answer has no such list.
 */
package com.quamevio.sdk.api.models.get;

import java.util.List;

/**
 * Ids of the mixes changed since the requested modified_date.
 */
public class MixChecksum {

    private List<String> updatedMixes;

    public List<String> getUpdatedMixes() {
        return updatedMixes;
    }
}
