/*
 * Runs a camera barcode scanner with two modes, chosen by the "action" extra. In "registration"
 * mode the scanned text is parsed as XML into an Appointment, which opens
 * QRCodeRegistrationActivity. In any other mode the raw text goes to the login presenter, and
 * success opens QRCodeAuthenticateActivity. The camera starts in onResume once the camera, coarse
 * location and storage permissions are held, and stops in onStop. Errors resume the preview so the
 * user can scan again. xmlParser stores the parsed element in patientDetails, and checkdata reads
 * it, so checkdata only works after a parse.
 */
package com.britevan.oni.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.britevan.oni.R;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.presenters.LoginPresenter;
import com.britevan.oni.retrofit.DataManager;
import com.britevan.oni.utilities.PermissionUtil;
import com.britevan.oni.views.LoginView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class QrCodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler, LoginView {

    private ZXingScannerView mScannerView;
    private PermissionUtil.PermissionRequestObject mPermissionRequest;
    private static int camId = 0; // 0 for back camera, 1 for front cam
    private LoginPresenter loginPresenter;
    private RelativeLayout viewQRCode;
    private TextView txtHead;
    private JSONObject patientDetails;
    private int tapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);
        loginPresenter = new LoginPresenter(QrCodeScannerActivity.this);
        mScannerView = new ZXingScannerView(this);
        viewQRCode = findViewById(R.id.viewQRCode);
        txtHead = findViewById(R.id.txtHead);
        viewQRCode.addView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three permissions must already be granted to start straight away. Otherwise they are
        // requested with code 9, and the grant callback starts the camera.
        if (PermissionUtil.with(QrCodeScannerActivity.this).has(Manifest.permission.CAMERA) &&
                PermissionUtil.with(QrCodeScannerActivity.this).has(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                PermissionUtil.with(QrCodeScannerActivity.this).has(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startCamera();
        } else {
            mPermissionRequest = PermissionUtil.with(QrCodeScannerActivity.this)
                    .request(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, () -> {
                        startCamera();
                    }).ask(9);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the pending request object, which is created only in onResume's
        // request branch.
        mPermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void handleResult(Result rawResult) {
        String scanResult = rawResult.getText();
        Log.e("QRCodeScanner", rawResult.getBarcodeFormat().toString());
        // Registration scans are handled locally and return before any loading dialog or server
        // call.
        if ("registration".equals(getIntent().getStringExtra("action"))) {
            Appointment appointment = xmlParser(scanResult);
            if (appointment == null) {
                onError(getResources().getString(R.string.registration_not_patient_qr));
            } else {
                startActivity(new Intent(this, QRCodeRegistrationActivity.class).putExtra("appointment", appointment));
                finish();
            }
            return;
        }
        // The data manager is initialised before the scan text goes to the server. The answer
        // comes back in onQRCOdeScanSuccess or onError.
        DataManager.getDataManager().init();
        showLoading(this, getResources().getString(R.string.msg_please_wait));
        loginPresenter.qrCodeScan(scanResult);
    }

    @Override
    public void onQRCOdeScanSuccess(String userId) {
        hideLoading();
        // NEW_TASK together with CLEAR_TOP opens authentication as the top of a task, and the
        // scanner finishes.
        startActivity(new Intent(this, QRCodeAuthenticateActivity.class).putExtra("userId", userId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        hideLoading();
        // Resumes the preview of the open camera and the result handler so another code can be
        // scanned after a failed one.
        mScannerView.resumeCameraPreview(this);
    }

    public Appointment xmlParser(String xml) {
        try {
            // XML.toJSONObject turns the scanned XML into JSON. The root element must be
            // PrintLetterBarcodeData, otherwise getJSONObject throws and the method returns null.
            JSONObject jJSOnobj = XML.toJSONObject(xml);
            patientDetails = jJSOnobj.getJSONObject("PrintLetterBarcodeData");
            Appointment appointment = new Appointment();
            if (checkdata("uid"))
                appointment.setUid(patientDetails.get("uid").toString());
            if (checkdata("name"))
                appointment.setPatientName(patientDetails.get("name").toString());
            if (checkdata("gender"))
                appointment.setSex(patientDetails.get("gender").toString());
            // Address parts that are present are joined in the order house, street, po, dist,
            // state, pc, each followed by a newline except pc. For example, house "12" and pc
            // "560001" alone give "12\n560001".
            String address = "";
            if (checkdata("house"))
                address = address + patientDetails.get("house").toString() + "\n";
            if (checkdata("street"))
                address = address + patientDetails.get("street").toString() + "\n";
            if (checkdata("po"))
                address = address + patientDetails.get("po").toString() + "\n";
            if (checkdata("dist"))
                address = address + patientDetails.get("dist").toString() + "\n";
            if (checkdata("state"))
                address = address + patientDetails.get("state").toString() + "\n";
            if (checkdata("pc"))
                address = address + patientDetails.get("pc").toString();
            appointment.setAddress(address);
            if (checkdata("dob"))
                appointment.setDob(patientDetails.get("dob").toString());
            return appointment;
        } catch (JSONException ex) {
            return null;
        }

    }

    /**
     * Reads patientDetails, so it must only be called after xmlParser has set it.
     */
    public boolean checkdata(String value) {
        if (patientDetails.has(value)) {
            return true;
        } else {
            return false;
        }
    }

    private void startCamera() {
        // Programmatically initialize the scanner view
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(this);
            setContentView(mScannerView);
        }
        // Register ourselves as a handler for scan results.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(camId);
    }

    public void onImageLogoClick(View view) {
        // Eight taps on the logo reset the count and open AppCodeActivity in place of the scanner.
        tapCount ++;
        if(tapCount == 8){
            tapCount = 0;
            gotoFreshActivity(AppCodeActivity.class);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The camera started in onResume is released here so it is not held while the screen is
        // hidden.
        mScannerView.stopCamera();
    }

}
