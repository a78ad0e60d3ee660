/*
 * Unchecked exception for component bean failures. Each constructor hands its message, cause and
 * the suppression and stack-trace flags straight to RuntimeException, so callers need not declare
 * or catch it.
 */
package com.tealium.exceptions;

public class TealiumComponentBeanException extends RuntimeException {

    public TealiumComponentBeanException() {
    }

    public TealiumComponentBeanException(String message) {
        super(message);
    }

    public TealiumComponentBeanException(String message, Throwable cause) {
        super(message, cause);
    }

    public TealiumComponentBeanException(Throwable cause) {
        super(cause);
    }

    public TealiumComponentBeanException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
