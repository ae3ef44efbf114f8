/*
 * Single notification a sub-form sends once its data has been saved.
 */
package com.britevan.oni.views;

public interface IntakeSubFormCallback {
     void onSaved();
}
