/*
 * Lets an intake form page report which of its three save buttons was tapped.
 */
package com.britevan.oni.views;

public interface IntakeFormCallback {
     void onSaveCloseButtonTapped();
     void onSaveAndContinueButtonTapped();
     void onSaveNextButtonTapped();
}
