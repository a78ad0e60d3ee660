package com.tealium.models;

/**
 * One UDO entry as stored in a udo property, read by Gson from JSON such as
 * {"udoName":"page_title","udoValue":"pageTitle","dynamic":true,"array":false}.
 */
public class TealiumConfigurationEntity {

    private String udoName;
    private String udoValue;
    private boolean dynamic;
    private boolean array;

    public String getUdoName() {
        return udoName;
    }

    public String getUdoValue() {
        return udoValue;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isArray() {
        return array;
    }
}
