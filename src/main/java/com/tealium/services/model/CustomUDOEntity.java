/*
 * Models one UDO key with an ordered list of values, each marked static or dynamic, where a
 * dynamic value holds a placeholder name. The constructors either start with no values or split a
 * comma-separated string into trimmed parts. getValueAsJsonElement turns the entity into a JSON
 * string or array, depending on the multiple flag.
 */
package com.tealium.services.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomUDOEntity {

    private String key;
    private List<CustomUDOValue> customUDOValues = new ArrayList<>();
    /**
     * Decides the output form: a JSON array when true, otherwise a single string taken from the
     * first value.
     */
    private boolean multiple = false;
    private boolean dynamic = false;

    public CustomUDOEntity(String key, boolean multiple, boolean dynamic) {
        this.key = key;
        this.multiple = multiple;
        this.dynamic = dynamic;
    }

    /**
     * multiple is inferred from commas: "a, b" gives the values "a" and "b" with multiple true,
     * while "a" gives false. Empty parts are dropped, so "a,,b" yields two values.
     */
    public CustomUDOEntity(String key, String multipleValue, boolean isDynamic) {
        this.key = key;
        for (String value : StringUtils.split(multipleValue, ",")) {
            customUDOValues.add(new CustomUDOValue(value.trim(), isDynamic));
        }
        this.multiple = StringUtils.countMatches(multipleValue, ",") > 0;
        this.dynamic = isDynamic;
    }

    /**
     * The caller decides multiple, so "a,b" with isMultiple false stores two values but writes
     * only the first.
     */
    public CustomUDOEntity(String key, String value, boolean isDynamic, boolean isMultiple) {
        this.key = key;
        for (String valuePart : StringUtils.split(value, ",")) {
            customUDOValues.add(new CustomUDOValue(valuePart.trim(), isDynamic));
        }
        this.multiple = isMultiple;
        this.dynamic = isDynamic;
    }

    /**
     * multiple can only turn from false to true, once a second value is added, and is never reset.
     */
    public void addCustomUDOValue(CustomUDOValue customUDOValue) {
        customUDOValues.add(customUDOValue);
        if (!this.multiple) {
            this.multiple = customUDOValues.size() > 1;
        }
    }

    /**
     * With no values, the method returns null when includeEmptyElement is false, and otherwise []
     * or "". An array leaves out dynamic values, so it can be shorter than the list. A single
     * value that is dynamic is written as "".
     */
    public JsonElement getValueAsJsonElement(boolean includeEmptyElement) {
        List<CustomUDOValue> customUDOValues = getCustomUDOValues();
        if (customUDOValues.isEmpty()) {
            if (!includeEmptyElement) {
                return null;
            }
            if (isMultiple()) {
                return new JsonArray();
            } else {
                return new JsonPrimitive("");
            }

        }

        if (isMultiple()) {
            JsonArray customUDOEntityValue = new JsonArray();
            for (CustomUDOValue customUDOValue : customUDOValues) {
                if (!customUDOValue.isDynamic()) {
                    customUDOEntityValue.add(new JsonPrimitive(customUDOValue.getValue()));
                }

            }
            return customUDOEntityValue;
        } else {
            CustomUDOValue customUDOValue = customUDOValues.get(0);
            if (!customUDOValue.isDynamic()) {
                return new JsonPrimitive(customUDOValue.getValue());
            } else {
                return new JsonPrimitive("");
            }
        }
    }

    public String getKey() {
        return key;
    }

    public List<CustomUDOValue> getCustomUDOValues() {
        return customUDOValues;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * The dynamic flag is left out of equals, and hashCode uses the same three fields, so the two
     * stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomUDOEntity that = (CustomUDOEntity) o;

        if (multiple != that.multiple) return false;
        if (!key.equals(that.key)) return false;
        return customUDOValues.equals(that.customUDOValues);

    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + customUDOValues.hashCode();
        result = 31 * result + (multiple ? 1 : 0);
        return result;
    }
}
