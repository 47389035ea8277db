/*
 * Answers single general-config lookups by reading the stored config file afresh on every call and
 * walking down to the section and then the key. If any level is missing (the file, the settings,
 * the section or the key), the caller's default comes back.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

/**
 * Looks up values of the stored config.
 */
public class ConfigLoader {

    private final QuinoaContext quinoaContext;
    private final ConfigFileReader configFileReader;

    public ConfigLoader(QuinoaContext quinoaContext, ConfigFileReader configFileReader) {
        this.quinoaContext = quinoaContext;
        this.configFileReader = configFileReader;
    }

    /**
     * The value under the key in the stored general section, as the default's type, or the default
     * when there is no such value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getGeneralConfigValue(GeneralConfigType type, String key, T defaultValue) {
        ConfigSettingsStatusResult stored = configFileReader.loadFromJson(ConfigDownloadService.getConfigFilePath(quinoaContext));
        SensorConfigSettings settings = stored != null ? stored.getSensorConfigSettings() : null;
        GeneralConfigSection section = settings != null ? settings.getGeneralSections().get(type.toString()) : null;
        Object value = section != null ? section.getValue(key) : null;
        // A Double from the file would fail the type check below, so it is narrowed to the
        // default's type: 600.0 with a default of 0L becomes 600L, and 2.9 with a default of 0
        // becomes 2.
        if (value instanceof Number && defaultValue instanceof Integer) {
            value = ((Number) value).intValue();
        } else if (value instanceof Number && defaultValue instanceof Long) {
            value = ((Number) value).longValue();
        }
        // A value of another type, such as a String where a Long is wanted, yields the default;
        // with a null default, any non-null value is returned unchecked.
        return value != null && (defaultValue == null || defaultValue.getClass().isInstance(value)) ? (T) value : defaultValue;
    }
}
