/*
 * Holds the UDO entries built from configuration entities. updateDynamicValues resolves
 * placeholders into a new list on each call without changing the stored entries, and
 * writeUDOToJson writes the result into a shared JSON object. getDynamicValues reports which
 * placeholder names an entity set expects.
 */
package com.tealium.services.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tealium.models.TealiumConfigurationEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUDOImpl implements CustomUDO {

    private static final Logger LOG = LoggerFactory.getLogger(CustomUDOImpl.class);

    /**
     * Each value within an entity shares the entity's dynamic flag, because the four-argument
     * CustomUDOEntity constructor gives every part the same flag.
     */
    private List<CustomUDOEntity> entities;

    public CustomUDOImpl(List<TealiumConfigurationEntity> configurationEntities) {
        this.entities = new ArrayList<>();
        for (TealiumConfigurationEntity entity : configurationEntities) {
            String name = entity.getUdoName();
            String value = entity.getUdoValue();
            // An entity with a blank name or value is dropped with a warning, so it never reaches
            // the JSON output.
            if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
                entities.add(new CustomUDOEntity(name, value, entity.isDynamic(), entity.isArray()));
            } else {
                LOG.warn("Configuration is not in valid state. Skipping this entity {}", entity);
            }
        }
    }

    public CustomUDOImpl() {
        this.entities = new ArrayList<>();
    }

    /**
     * Returns the placeholder names, meaning the raw value strings of dynamic values in dynamic
     * entities.
     */
    public Set<String> getDynamicValues() {
        Set<String> dynamicValues = new HashSet<>();
        for (CustomUDOEntity entity : entities) {
            if (entity.isDynamic()) {
                for (CustomUDOValue customUDOValue : entity.getCustomUDOValues()) {
                    if (customUDOValue.isDynamic()) {
                        dynamicValues.add(customUDOValue.getValue());
                    }

                }
            }
        }
        return dynamicValues;
    }

    public void writeUDOToJson(JsonObject jsonObject, List<CustomUDOEntity> mergedDynamicValues, boolean includeEmptyElement) {
        for (CustomUDOEntity customUDOEntity : mergedDynamicValues) {
            JsonElement value = customUDOEntity.getValueAsJsonElement(includeEmptyElement);
            // A null result means an empty entity while empty elements are excluded, so its key is
            // left out. A key already present in jsonObject is overwritten.
            if (value != null) {
                jsonObject.add(customUDOEntity.getKey(), value);
            }
        }
    }

    /**
     * Example: a dynamic entity "tags" whose value is the placeholder "kw", with the map {"kw":
     * ["a","b"]}, becomes "tags" with the static values "a" and "b". The second add turns multiple
     * on, so the output is ["a","b"]. If "kw" is not in the map, the entity gets one "" value, so
     * the key is still written.
     */
    public List<CustomUDOEntity> updateDynamicValues(Map<String, List<String>> dynamicDataValues) {
        List<CustomUDOEntity> customUDOEntities = new ArrayList<>();
        for (CustomUDOEntity entity : entities) {
            if (entity.isDynamic()) {
                // A fresh copy with no values, so the stored entity keeps its placeholders for
                // later calls.
                CustomUDOEntity mergedCustomUDOEntity = new CustomUDOEntity(entity.getKey(), entity.isMultiple(), entity.isDynamic());
                for (CustomUDOValue customUDOValue : entity.getCustomUDOValues()) {
                    if (customUDOValue.isDynamic()) {
                        boolean found = false;
                        for (Map.Entry<String, List<String>> entry : dynamicDataValues.entrySet()) {
                            if (customUDOValue.getValue().equals(entry.getKey())) {
                                found = true;
                                for (String entryValue : entry.getValue()) {
                                    // Resolved values are marked static so that
                                    // getValueAsJsonElement writes them.
                                    mergedCustomUDOEntity.addCustomUDOValue(new CustomUDOValue(entryValue, false));
                                }
                            }
                        }
                        if (!found) {
                            mergedCustomUDOEntity.addCustomUDOValue(new CustomUDOValue("", false));
                        }

                    } else {
                        mergedCustomUDOEntity.addCustomUDOValue(customUDOValue);
                    }
                }
                customUDOEntities.add(mergedCustomUDOEntity);
            } else {
                // Static entities are passed through as the same objects, not copies.
                customUDOEntities.add(entity);
            }
        }

        return customUDOEntities;
    }

}
