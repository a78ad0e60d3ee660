/*
 * Read-only contract for tag settings: feature switches, the utag.js link, UDO data strings and
 * account information.
 */
package com.tealium.services;

public interface TealiumConfiguration {

    boolean isEnabled();

    boolean isEnabledUtagSyncJs();

    boolean isEnabledCustomUDO();

    String getLinkToUtagJs();

    String getUtagData();

    String getFilledUtagData();

    String getTealiumAccountInformation();
}
