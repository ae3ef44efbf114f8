/*
 * Outcomes of password change and forgot-password requests; all three callbacks default to doing
 * nothing.
 */
package com.britevan.oni.views;

public interface PasswordView {

     default void  onSuccessChange(String message){

    }
     default void onSuccessForgot(String message){

    }
    default void  onError(String message){

    }
}
