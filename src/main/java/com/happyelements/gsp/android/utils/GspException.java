/*
 * A checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.happyelements.gsp.android.utils;

public class GspException extends Exception {

    public GspException(String message) {
        super(message);
    }

    public GspException(String message, Throwable cause) {
        super(message, cause);
    }
}
