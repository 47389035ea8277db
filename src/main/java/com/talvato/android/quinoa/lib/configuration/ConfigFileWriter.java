/*
 * Serializes SensorConfigSettings to a file as UTF-8 JSON through the shared GlobalGson;
 * ConfigFileReader reads this format back.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes config settings as JSON.
 */
public class ConfigFileWriter {

    public void write(File file, SensorConfigSettings settings) throws IOException {
        // Opening the stream empties any existing file, and try-with-resources flushes and closes
        // it; I/O failures are thrown to the caller.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GlobalGson.INSTANCE.toJson(settings, writer);
        }
    }
}
