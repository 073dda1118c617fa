/*
 * Constant identifiers for data binding in this package; only _all, with value zero, is defined.
 */
package com.ixravo.app;

public class BR {
    public static final int _all = 0;
}
