/*
 * Declares an empty class with a no-argument constructor and no fields or behavior.
 */
package com.ixravo.app;

public class DataBindingTriggerClass {

    public DataBindingTriggerClass() {
    }
}
