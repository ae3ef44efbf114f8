/*
 * Drives the login screen's server calls and keeps Session in step with them. Login, logout,
 * QR-code lookup and user verification each build a request map, call DataManager and forward the
 * result or the error to the LoginView. Logout reads the ids that saveUserDetails stores.
 * fetchResources unpacks a Base64-encoded JSON payload into AppData and saves the app code only
 * when that payload names a base URL. The certificate helpers download a file into the app's
 * external Downloads directory and check for it under the same derived name.
 */
package com.britevan.oni.presenters;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.AppData;
import com.britevan.oni.models.User;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.retrofit.RetrofitCallback;
import android.util.Base64;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.views.LoginView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class LoginPresenter {

    private LoginView loginView;

    public LoginPresenter(LoginView loginView) {
        this.loginView = loginView;
    }


    public void login(String userName, String password) {
        DataManager.getDataManager().login(loginParams(userName, password), new RetrofitCallback<User>() {
            @Override
            public void onSuccess(User response) {
                loginView.onSuccessLogin(response);
            }

            @Override
            public void onError(String errorMessage) {
                loginView.onError(errorMessage);
            }
        });
    }

    public void logOut() {
        DataManager.getDataManager().logOut(logOutParams(), new RetrofitCallback<String>() {
            @Override
            public void onSuccess(String response) {
                loginView.onLogOutSuccess(response);
            }

            @Override
            public void onError(String errorMessage) {
                loginView.onError(errorMessage);
            }
        });
    }

    public void fetchResources(String appCode, String version) {
        DataManager.getDataManager().fetchResources(appCode, version, new RetrofitCallback<AppData>() {
            @Override
            public void onSuccess(AppData response) {
                try {
                    // A response with no encoded data, or whose decoded JSON has an empty base
                    // URL, is treated as a wrong app code and reported with the same message.
                    if (response.getAppData() != null) {
                        // Flag 0 is Base64.DEFAULT. The decoded bytes are read as UTF-8 JSON and
                        // mapped onto a second AppData.
                        byte[] data = Base64.decode(response.getAppData(), 0);
                        String decodedData = new String(data, "UTF-8");
                        Gson gson = new Gson();
                        AppData baseurlData = gson.fromJson(decodedData, AppData.class);
                        if (!TextUtils.isEmpty(baseurlData.getBaseUrl())) {
                            // The app code is saved only after the decoded data proves usable. The
                            // updated flag comes from the outer response, not from the decoded
                            // one.
                            Session.setAppCode(appCode);
                            loginView.onSuccessResource(baseurlData, response.isUpdated());
                        } else {
                            loginView.onError("Please enter correct App code");
                        }
                    } else {
                        loginView.onError("Please enter correct App code");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String errorMessage) {
                loginView.onError(errorMessage);
            }
        });
    }


    /**
     * Public so callers can reach the DownloadManager after downloadCertificate sets it; it stays
     * null until the first download request.
     */
    public DownloadManager downloadManager;

    public void downloadCertificate(String certificatePath) {
        downloadManager = (DownloadManager) TiaPerpheralApp.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(certificatePath);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The download may use Wi-Fi or mobile data, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setMimeType(Utils.getMimeType(uri.toString()));
        request.setTitle("File Downloading ...");
        request.setVisibleInDownloadsUi(true);
        // Saves under TiaMD plus the last path segment. For example, a path ending in /certs/a.pem
        // becomes TiaMD/a.pem in the app's Downloads directory. A path with no slash makes
        // substring(-1) throw. isCertificateExistsOnLocal must derive the same name.
        request.setDestinationInExternalFilesDir(TiaPerpheralApp.appContext, Environment.DIRECTORY_DOWNLOADS,
                "/TiaMD" + certificatePath.substring(certificatePath.lastIndexOf("/")));
        if (downloadManager != null) {
            // enqueue only queues the download and returns at once, so the file may not exist yet
            // when this method ends.
            downloadManager.enqueue(request);
        }
    }


    /**
     * Returns true only once a file with the name that downloadCertificate would give already
     * exists in the app's Downloads directory. It does not check the file's content or whether a
     * download is still running.
     */
    public boolean isCertificateExistsOnLocal(String certificatePath) {
        File certificateFile = new File(TiaPerpheralApp.appContext.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), "/TiaMD" + certificatePath.substring(certificatePath.lastIndexOf("/")));
        return certificateFile.exists();
    }


    public void qrCodeScan(String qrCodeData) {
        HashMap<String, String> params = new HashMap<>();
        params.put("qrcode", qrCodeData);
        DataManager.getDataManager().qrCodeScanData(params, new RetrofitCallback<User>() {
            @Override
            public void onSuccess(User response) {
                // Only the id from the returned user reaches the view.
                loginView.onQRCOdeScanSuccess(response.getId());
            }

            @Override
            public void onError(String errorMessage) {
                loginView.onError(errorMessage);
            }
        });

    }


    public void saveUserDetails(User user) {
        Session.setSessionId(user.getSessionId());
        Session.setUserId(user.getUserId());
        Session.setUserName(user.getUserName());
        Session.setLocation(user.getLocation());
        Session.setCardReaderId(user.getCardReaderId());
        // A null or empty timeout is stored as an empty string, so Session receives a non-null
        // value from this branch.
        if (user.getTimeOut() != null && !TextUtils.isEmpty(user.getTimeOut())) {
            Session.setTimeOut(user.getTimeOut());
        } else {
            Session.setTimeOut("");
        }
    }

    /**
     * Sends the same device fields as loginParams, but wraps each one as a form-data RequestBody
     * so they travel in one multipart request with the file parts.
     */
    public void verifyUserId(String userId, String verifyId, MultipartBody.Part[] file) {
        HashMap<String, RequestBody> params = new HashMap<>();
        params.put("user_id", RequestBody.create(MultipartBody.FORM, userId));
        params.put("verifyId", RequestBody.create(MultipartBody.FORM, verifyId));
        params.put("device_token", RequestBody.create(MultipartBody.FORM, Session.getFCMToken()));
        params.put("app_type", RequestBody.create(MultipartBody.FORM, "Cart"));
        params.put("device_type", RequestBody.create(MultipartBody.FORM, "0"));
        params.put("app_name", RequestBody.create(MultipartBody.FORM, "tiamdmobile"));
        DataManager.getDataManager().verifyUserId(params, file, new RetrofitCallback<User>() {
            @Override
            public void onSuccess(User response) {
                loginView.onVerifyUser(response);
            }

            @Override
            public void onError(String errorMessage) {
                loginView.onError(errorMessage);
            }
        });
    }


    /**
     * Login body: the credentials, the device's FCM token, and the fixed app_type, device_type and
     * app_name values that verifyUserId repeats.
     */
    private HashMap<String, String> loginParams(String userName, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("login_username", userName);
        params.put("login_password", password);
        params.put("device_token", Session.getFCMToken());
        params.put("app_type", "Cart");
        params.put("device_type", "0");
        params.put("app_name", "tiamdmobile");

        return params;

    }

    /**
     * Reads the ids that saveUserDetails stored, so a logout before any successful login sends
     * whatever Session holds at that moment.
     */
    private HashMap<String, String> logOutParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", Session.getSessionId());
        params.put("user_id", Session.getUserId());
        return params;

    }


}
