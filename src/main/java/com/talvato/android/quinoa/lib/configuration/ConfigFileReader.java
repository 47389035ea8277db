/*
 * Turns the stored JSON config file back into SensorConfigSettings and wraps it as a
 * DOWNLOAD_SUCCESS result with a null isSdkActive. Every call reads from disk, and nothing is
 * cached.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads back the config settings ConfigFileWriter wrote: null when there is no readable file.
 */
public class ConfigFileReader {

    private static final Tracer TRACER = new Tracer("ConfigFileReader");

    public ConfigSettingsStatusResult loadFromJson(File file) {
        // isFile is false both for a missing path and for a directory, so neither of them reaches
        // the reader.
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            SensorConfigSettings settings = GlobalGson.INSTANCE.fromJson(reader, SensorConfigSettings.class);
            return new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_SUCCESS, settings, null);
        } catch (Exception e) {
            TRACER.traceError(e);
            return null;
        }
    }
}
