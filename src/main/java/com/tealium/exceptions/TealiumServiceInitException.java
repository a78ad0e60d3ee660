/*
 * Checked exception for failed service start-up. TealiumConfigurationService.init throws it when
 * the configuration page has no content node, but it also catches it there and logs it.
 */
package com.tealium.exceptions;

public class TealiumServiceInitException extends Exception {

    public TealiumServiceInitException() {
    }

    public TealiumServiceInitException(String message) {
        super(message);
    }

    public TealiumServiceInitException(String message, Throwable cause) {
        super(message, cause);
    }

    public TealiumServiceInitException(Throwable cause) {
        super(cause);
    }

    public TealiumServiceInitException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
