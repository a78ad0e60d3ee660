/*
 * Immutable settings for one page template. The service matches templatePath as a suffix against a
 * given template path, and uses customUDO only when enableCustomUDO is true.
 */
package com.tealium.services.model;

public class PageTypeModel {

    private final String templatePath;
    private final boolean enableCustomUDO;
    private final CustomUDOImpl customUDO;

    public PageTypeModel(String templatePath, boolean enableCustomUDO, CustomUDOImpl customUDO) {
        this.templatePath = templatePath;
        this.enableCustomUDO = enableCustomUDO;
        this.customUDO = customUDO;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public boolean isEnableCustomUDO() {
        return enableCustomUDO;
    }

    public CustomUDOImpl getCustomUDO() {
        return customUDO;
    }

}
