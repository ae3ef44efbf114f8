/*
 * Sends password-change and forgot-password requests through the DataManager singleton and passes
 * each reply to the PasswordView given at construction. Each public method builds a string map
 * whose first entry is the current session id. It then calls DataManager with a RetrofitCallback
 * that routes success to a view method specific to that request and failure to the shared onError.
 */
package com.britevan.oni.presenters;

import com.britevan.oni.Sessions.Session;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import com.britevan.oni.views.PasswordView;

import java.util.HashMap;

public class PassWordPresenter {
    PasswordView passwordView;

    public PassWordPresenter(PasswordView passwordView){
        this.passwordView=passwordView;
    }

    /**
     * The old and new passwords are sent under login_password and password_new, and a success
     * string goes to onSuccessChange.
     */
    public void changePassWord(String passwordOld,String passwordNew){
        DataManager.getDataManager().changePassWord(changeParams(passwordOld,passwordNew), new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String model) {
                passwordView.onSuccessChange(model);
            }

            @Override
            public void onError(String errorMEssage) {
                        passwordView.onError(errorMEssage);
            }
        });
    }

    public void forgotPassWord(String emailId){
        DataManager.getDataManager().forgotPassWord(forgotParams(emailId), new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String model) {
                passwordView.onSuccessForgot(model);
            }

            @Override
            public void onError(String errorMEssage) {
                        passwordView.onError(errorMEssage);
            }
        });
    }

    /**
     * The email address is sent under the key emailId next to the session id, which is read from
     * Session each time this is called.
     */
    private HashMap<String, String> forgotParams(String emailId) {
        HashMap<String,String> parmas=new HashMap<>();
        parmas.put("session_id", Session.getSessionId());
        parmas.put("emailId",emailId);
               return parmas;
    }

    private HashMap<String, String> changeParams(String passwordOld,String passwordNew) {
        HashMap<String,String> params=new HashMap<>();
        params.put("session_id",Session.getSessionId());
        params.put("login_password",passwordOld);
        params.put("password_new",passwordNew);
        return params;
    }
}
