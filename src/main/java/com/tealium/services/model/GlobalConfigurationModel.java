/*
 * Immutable snapshot of the global settings, built by
 * TealiumConfigurationService.initGlobalConfiguration from the globalConfiguration node. enabled
 * acts as the master switch: the service honours the utag sync and custom UDO flags only when it
 * is true. account, profile and environment fill the utag.js URL and the account JSON.
 * globalCustomUDO holds the entries written before any page-type entries.
 */
package com.tealium.services.model;

public class GlobalConfigurationModel {

    private final boolean enabled;
    private final String account;
    private final String profile;
    private final String environment;
    private final boolean enableUtagSyncJs;
    private final boolean enableCustomUDO;
    private final CustomUDOImpl globalCustomUDO;

    public GlobalConfigurationModel(boolean enabled, String account, String profile, String environment, boolean enableUtagSyncJs, boolean enableCustomUDO, CustomUDOImpl globalCustomUDO) {
        this.enabled = enabled;
        this.account = account;
        this.profile = profile;
        this.environment = environment;
        this.enableUtagSyncJs = enableUtagSyncJs;
        this.enableCustomUDO = enableCustomUDO;
        this.globalCustomUDO = globalCustomUDO;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAccount() {
        return account;
    }

    public String getProfile() {
        return profile;
    }

    public String getEnvironment() {
        return environment;
    }

    public boolean isEnableUtagSyncJs() {
        return enableUtagSyncJs;
    }

    public boolean isEnableCustomUDO() {
        return enableCustomUDO;
    }

    public CustomUDOImpl getGlobalCustomUDO() {
        return globalCustomUDO;
    }

}
