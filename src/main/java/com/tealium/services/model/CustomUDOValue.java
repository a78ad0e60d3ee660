package com.tealium.services.model;

/**
 * One value of a UDO entry. A dynamic value is a placeholder name to be filled from request data.
 */
public class CustomUDOValue {

    private final String value;
    private final boolean dynamic;

    public CustomUDOValue(String value, boolean dynamic) {
        this.value = value;
        this.dynamic = dynamic;
    }

    public String getValue() {
        return value;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomUDOValue that = (CustomUDOValue) o;

        if (dynamic != that.dynamic) return false;
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        int result = value.hashCode();
        result = 31 * result + (dynamic ? 1 : 0);
        return result;
    }
}
