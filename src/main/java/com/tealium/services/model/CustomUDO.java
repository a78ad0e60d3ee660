/*
 * Contract for a set of UDO entries. updateDynamicValues resolves placeholders against the
 * supplied values, and its result is then passed to writeUDOToJson.
 */
package com.tealium.services.model;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CustomUDO {

    Set<String> getDynamicValues();

    void writeUDOToJson(JsonObject jsonObject, List<CustomUDOEntity> mergedDynamicValues, boolean includeEmptyElement);

    List<CustomUDOEntity> updateDynamicValues(Map<String, List<String>> dynamicDataValues);

}
