/*
 * Holds one configuration in four insertion-ordered maps, one per section family, each keyed by
 * the enum constant's toString(), which for these enums is its name. General sections are wrapped
 * as GeneralConfigSection so that ConfigLoader can look values up by key; the other families keep
 * their raw maps. Only the general sections have a getter, while toString reports the key sets of
 * all four.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A downloaded configuration: its id and name, and its sections keyed by their type's name.
 */
public class SensorConfigSettings {

    private final Integer id;
    private final String name;
    private final Map<String, Map<String, Object>> sensorSections = new LinkedHashMap<>();
    private final Map<String, GeneralConfigSection> generalSections = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> continuousSections = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> dataCollectionSections = new LinkedHashMap<>();

    public SensorConfigSettings(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Adding a second section of the same type replaces its settings but keeps that key's first
     * position in the LinkedHashMap.
     */
    public void addSensorSection(SensorComponentType type, Map<String, Object> settings) {
        sensorSections.put(type.toString(), settings);
    }

    public void addGeneralSection(GeneralConfigType type, Map<String, Object> settings) {
        generalSections.put(type.toString(), new GeneralConfigSection(type, settings));
    }

    public void addContinuousSection(ContinuousComponentType type, Map<String, Object> settings) {
        continuousSections.put(type.toString(), settings);
    }

    public void addDataCollectionSection(DataCollectionConfigType type, Map<String, Object> settings) {
        dataCollectionSections.put(type.toString(), settings);
    }

    public Map<String, GeneralConfigSection> getGeneralSections() {
        return generalSections;
    }

    @Override
    public String toString() {
        // Only section names are printed, never their values, so logging this object does not
        // expose settings.
        return "SensorConfigSettings{id=" + id + ", name='" + name + "', general=" + generalSections.keySet()
                + ", sensors=" + sensorSections.keySet() + ", continuous=" + continuousSections.keySet()
                + ", dataCollection=" + dataCollectionSections.keySet() + '}';
    }
}
