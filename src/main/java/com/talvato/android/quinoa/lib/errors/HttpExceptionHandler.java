/*
 * Sorts a failed HTTP call for tracing by the exception's type alone.
 */
package com.talvato.android.quinoa.lib.errors;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

/**
 * Traces a failed HTTP call: a network failure as a warning, anything else as an error.
 */
public class HttpExceptionHandler {

    public void handle(Tracer tracer, Exception exception) {
        // Subclasses count too, so timeouts and unknown hosts are traced as warnings.
        if (exception instanceof IOException) {
            tracer.traceWarning("Network failure: " + exception);
        } else {
            tracer.traceError(exception);
        }
    }
}
