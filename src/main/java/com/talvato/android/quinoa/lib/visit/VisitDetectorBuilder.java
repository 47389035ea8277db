/*
 * Static factory that builds a new VisitDetector over the given QuinoaContext on each call and
 * caches nothing.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Builds the app's visit detector over its stored state.
 */
public class VisitDetectorBuilder {

    public static VisitDetector build(QuinoaContext quinoaContext) {
        return new VisitDetector(quinoaContext);
    }
}
