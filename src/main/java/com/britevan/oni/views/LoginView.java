/*
 * Results of login, logout, resource loading, QR scanning and user verification. Only onError is
 * abstract, so every implementer must handle failures while the other callbacks default to doing
 * nothing.
 */
package com.britevan.oni.views;

import com.britevan.oni.models.AppData;
import com.britevan.oni.models.User;

public interface LoginView {

     default void onSuccessLogin(User user){

     }
     void onError(String message);
     default void onLogOutSuccess(String message){}
     default void  onSuccessResource(AppData data, boolean isVitalOnly){}
     default void  onQRCOdeScanSuccess(String message){}
     default void  onVerifyUser(User user){}
}
