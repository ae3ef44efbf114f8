/*
 * Reads a national ID card through the NA library and hands the card data on to patient
 * registration or appointment verification. onCreate copies the licence asset to external storage,
 * opens the library and shows its software and licence info. The buttons send string commands to
 * MyHandler on a worker HandlerThread. There each NA request is followed by a sleep loop that
 * waits for the matching responseListener callback, which stores its result in the shared iRes,
 * sRes, aRes or byteRes fields and raises bReturnResponseFinish. After a text read, runnable waits
 * on the UI thread for the photo, then setReaderData parses the '#'-separated text into a CardUser
 * and either opens registration or sets up the verify button, which uploads the photo through the
 * presenter.
 */
package com.britevan.oni.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.CardUser;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.RegisterPatient;
import com.britevan.oni.presenters.PatientListPresenter;
import com.britevan.oni.utilities.LocationUtils;
import com.britevan.oni.views.PatientsView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rd.nalib.NA;
import rd.nalib.ResponseListener;

public class ThaiCardReaderActivity extends BaseActivity implements PatientsView {

    private String NAVersion = "0.0.57";
    private TextView tv_Reader, tv_LicenseInfo, tv_Result, tv_SoftwareInfo,tv_CardId;
    private Button bt_SelectReader, bt_Read;
    private NA NALibs;
    private HandlerThread myThread;
    private Handler mHandler;
    private ProgressDialog progressDialog;
    /**
     * Holds the photo bytes from onGetNIDPhotoNA; clearReturnResponse sets it back to null before
     * each request.
     */
    private byte[] byteRes = null;
    /**
     * Set to false before each asynchronous NA request and set to true by the matching
     * responseListener callback; the worker thread sleeps in sleepTime steps until it becomes
     * true.
     */
    private boolean bReturnResponseFinish = false;
    private String mNIDReader = "/NASample";                                                                                                  //indicate the name of folder that in SD card
    /**
     * Evaluated once when the activity instance is built; writeFile creates this folder, and the
     * licence path given to openLibNA lies inside it.
     */
    private String RootFolder = Environment.getExternalStorageDirectory() + mNIDReader;

    /**
     * Both handlers are created with the activity on the main thread, so anything posted to them
     * runs on the UI thread, including posts made from the worker thread.
     */
    private Handler handler = new Handler();
    private Handler myhandler = new Handler();
    /**
     * -999 means no result yet; clearReturnResponse restores it before each request, and each
     * callback overwrites it with the library's result code.
     */
    private int iRes = -999;
    private ArrayList<String> aRes = null;
    private String sRes = "";

    /**
     * With 10 ms, a response that takes one second is checked about 100 times before the loop
     * exits.
     */
    private int sleepTime = 10;            //sleep time to check ReturnResponseFinish, unit is msec

    private LinearLayout instructionsLayout, cardConnectedDetailsLayout;
    /**
     * Cleared on each Read click and set by the photo post on the UI thread; runnable keeps
     * waiting while it is null.
     */
    private Bitmap imgBitmap;
    private  Appointment appointment;
    private ImageView cardReaderImage, technicianImage;
    private Button btn_verify;
    private Button bt_skip;
    private LocationUtils locationUtils;
    private PatientListPresenter patientListPresenter;
    /**
     * Built by setReaderData from the latest successful read and read again by the verify click
     * listener.
     */
    private CardUser cardUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thai_card_reader);
        appointment= TiaPerpheralApp.getInstance().getAppointment();
        setToolBar(getResources().getString(R.string.card_reader));
        setNavigationDrawer();
        initLocationClient();
        // NA requests and their wait loops run on this thread, so sleeping until a callback
        // arrives does not block the UI thread.
        myThread = new HandlerThread("Worker Thread");   //creates a new HandlerThread object with a name for the thread
        myThread.start();
        Looper mLooper = myThread.getLooper();
        mHandler = new MyHandler(mLooper);                      // looper which will route messages to and from our new worker thread

        //*********************Setting UI***************************//
        tv_SoftwareInfo = findViewById(R.id.tv_SoftwareInfo);
        tv_LicenseInfo = findViewById(R.id.tv_LicenseInfo);
        tv_Reader = findViewById(R.id.tv_Reader);
        bt_SelectReader = findViewById(R.id.bt_SelectReader);
        cardReaderImage = findViewById(R.id.cardReaderImage);
        bt_skip = findViewById(R.id.bt_skip);
        btn_verify = findViewById(R.id.btnVerify);
        bt_Read = findViewById(R.id.bt_Read);
        tv_CardId=findViewById(R.id.idnumber);
        technicianImage=findViewById(R.id.tech_photo);
        instructionsLayout=findViewById(R.id.instructionsLayout);
        cardConnectedDetailsLayout=findViewById(R.id.cardConnectedDetailsLayout);

        // The caller passes the "action" extra; when it is "registration", the same check in
        // setReaderData sends the card data to CardReaderRegisterActivity.
        if ("registration".equals(getIntent().getStringExtra("action"))) {
            // A card read for a new patient has no appointment to skip to or verify against.
            bt_skip.setVisibility(View.GONE);
            btn_verify.setVisibility(View.GONE);
        }
        // The appointment comes from the app singleton in onCreate; its patient id goes into both
        // the intent and Session before PatientHistoryActivity opens.
        bt_skip.setOnClickListener(view -> {
                    Intent intent = new Intent(ThaiCardReaderActivity.this,PatientHistoryActivity.class);
                    intent.putExtra("patient_id",appointment.getPatientId());
                    intent.putExtra("appointment", appointment);
                    Session.setPatientId(appointment.getPatientId());
                    startActivity(intent);
                }
        );

        patientListPresenter =new PatientListPresenter(this);

        bt_SelectReader.setOnClickListener(new View.OnClickListener() {			//within the UIThread, sendMessage to the HandlerThread.
            @Override
            public void onClick(View v) {
                // tv_Result is looked up further down in onCreate, which is early enough because
                // clicks arrive only after onCreate returns.
                tv_Result.setText("");
                Message msg = mHandler.obtainMessage();
                msg.obj = "findreader";
                mHandler.sendMessage(msg);
            }
        });

        bt_Read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays up through the whole read and is hidden either on a failure
                // path in MyHandler or by setReaderData.
                showLoading(ThaiCardReaderActivity.this,getResources().getString(R.string.msg_please_wait));
                tv_Result.setText("");
                // Clearing the old bitmap makes runnable wait for this read's photo instead of
                // taking the one from the previous card.
                imgBitmap = null;
                Message msg = mHandler.obtainMessage();
                msg.obj = "read";
                mHandler.sendMessage(msg);
            }
        });

        tv_Result = findViewById(R.id.tv_Result);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.scan_bluetooth));

        NALibs = new NA(this);
        String LICFileName = "/rdnidlib.dls";

        // Copies the licence asset only when the file is not there yet, so an existing licence
        // file is kept.
        writeFile(RootFolder + LICFileName, "rdnidlib.dls");

        NALibs.setListenerNA(responseListener);
        // Resets iRes to -999 so that the check below reflects only this openLibNA call.
        clearReturnResponse();
        NALibs.openLibNA(RootFolder + LICFileName);

        // iRes is read right after openLibNA returns, so it holds that call's result only if
        // onOpenLibNA has already run; otherwise it is still -999 and both buttons are disabled.
        if (iRes != 0) {
            tv_Result.setText(getResources().getString(R.string.open_lib_failed));
            bt_SelectReader.setEnabled(false);
            bt_Read.setEnabled(false);
        }

        //Get NA Software Info
        clearReturnResponse();
        // A one-element array works as an out parameter; if the library fills nothing, data[0]
        // stays null and the label keeps its layout text.
        String[] data = new String[1];
        NALibs.getSoftwareInfoNA(data);
        if (data[0] != null)
        {
            tv_SoftwareInfo.setText(getResources().getString(R.string.software_info) + " " + data[0]);
        }

        clearReturnResponse();
        //Get NA License Info
        data = new String[1];
        NALibs.getLicenseInfoNA(data);
        if (data[0] != null)
        {
            tv_LicenseInfo.setText(getResources().getString(R.string.license_info) + data[0]);
        }

        hideLoading();
        bt_SelectReader.setEnabled(true);
        // Layout 0 is the waiting-for-card state: instructions are visible and the card details
        // and verify button are hidden.
        setLayout(0);
    }

    @Override
    protected void onStop() {
        // Disconnects and drops the location client created by initLocationClient in onCreate.
        super.onStop();
        Log.d("peripheralssocket","onStop: disconnectClient");
        if(locationUtils!=null){
            locationUtils.disconnectClient();
            locationUtils=null;
        }


    }

    private void initLocationClient() {
        locationUtils = new LocationUtils(this);
        locationUtils.initializeClient();
        locationUtils.connectClient();
    }

    /**
     * Accepts 0 (no card read yet) or 1 (card read, details and verify button shown); any other
     * value leaves the views unchanged.
     */
    private void setLayout(int layout){
        switch (layout){
            case 0:
                cardReaderImage.setImageResource(R.drawable.card_machine);
                bt_SelectReader.setVisibility(View.VISIBLE);
                btn_verify.setVisibility(View.GONE);
                instructionsLayout.setVisibility(View.VISIBLE);
                cardConnectedDetailsLayout.setVisibility(View.GONE);
                break;
            case 1:
                cardReaderImage.setImageResource(R.drawable.card_machine_connected);
                bt_SelectReader.setVisibility(View.VISIBLE);
                btn_verify.setVisibility(View.VISIBLE);
                instructionsLayout.setVisibility(View.GONE);
                cardConnectedDetailsLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so each registration
        // is paired with one removal.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Releases the reader and the library when the user leaves with back, as onRegisterSuccess
        // does when registration finishes.
        NALibs.deselectReaderNA();
        NALibs.closeLibNA();
    }

    /**
     * Lets the worker thread change a TextView by posting the change to the UI-thread handler.
     */
    public void setText(final TextView tv, final String message) {
        handler.post(new Runnable() {
            public void run() {
                tv.setText(message);
            }
        });
    }

    /**
     * Runs on myThread's looper, so each case runs its NA calls and wait loops in order without
     * touching the UI thread directly.
     */
    class MyHandler extends Handler {					//Handler for the HandlerThread

        MyHandler(Looper myLooper) {
            super(myLooper);							// Constructor will take a Looper as an argument
        }

        @Override
        public void handleMessage(Message msg) {		//override the handleMessage() method.
            // Every sender in this class sets obj to one of the case strings; any other string
            // falls through to default and does nothing.
            String op = (String) msg.obj;				//gets the Message.obj field.
            switch (op) {

                case "findreader":                              //For connect to reader and get serial number of reader
                {
                    // Only the first two flags take effect in setEnableButton; all four false
                    // disables Select Reader and Read while the scan runs.
                    setEnableButton(false, false,false,false);

                    setText(tv_Reader, getResources().getString(R.string.reader_scanning));
                    bReturnResponseFinish = false;
                    clearReturnResponse();
                    // The reader list arrives through onGetReaderListNA, which sets iRes and aRes;
                    // the loop below waits for it.
                    NALibs.getReaderListNA(211);
                    while (!bReturnResponseFinish) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // A result of zero or less counts as failure; a positive result is taken to
                    // mean aRes holds at least one reader, and the first one is used.
                    if (iRes <= 0) {
                        setText(tv_Result,getResources().getString(R.string.reader_list_failed));
                        setText(tv_Reader, getResources().getString(R.string.reader_not_found));
                        setEnableButton(true, false,true,true);
                    } else {
                        String readerSelect = aRes.get(0);

                        bReturnResponseFinish = false;
                        clearReturnResponse();

                        setText(tv_Reader, getResources().getString(R.string.reader_selecting));

                        // The outcome comes back through onSelectReaderNA, which sets only iRes.
                        NALibs.selectReaderNA(readerSelect);
                        while (!bReturnResponseFinish) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // 0 means the reader is selected. -2 and -12 show licence messages but
                        // still report the reader as found, and any other code reports it as not
                        // found; every branch enables both buttons again.
                        if (iRes == 0) {
                            setText(tv_Reader, readerSelect +" "+ getResources().getString(R.string.found) );
                            setEnableButton(true, true,true,true);

                        } else {

                            if(iRes == -2)
                            {
                                setText(tv_Result,getResources().getString(R.string.no_license_error));
                                setText(tv_Reader, readerSelect +getResources().getString(R.string.found) );
                            }
                            else if(iRes == -12)
                            {
                                setText(tv_Result,getResources().getString(R.string.license_file_error));
                                setText(tv_Reader, readerSelect +getResources().getString(R.string.found));
                            }
                            else
                            {
                                setText(tv_Result,getResources().getString(R.string.connect_failed));
                                setText(tv_Reader, getResources().getString(R.string.reader_not_found));
                            }

                            setEnableButton(true, true,true,true);
                        }
                    }
                }
                break;

                case "read":                   //to control which reader to connect, start connection, read thai Id card
                {
                    long startTime = System.currentTimeMillis();
                    setEnableButton(false, false,false,false);
                    setText(tv_Result, "");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    // connectCardNA returns its result directly, so no wait loop follows; -16 is
                    // shown as card not found and any other non-zero value as a connection error.
                    int result = NALibs.connectCardNA();

                    // The loading dialog is hidden on each failure path. After a successful read
                    // it stays up until setReaderData hides it.
                    if (result == -16) {
                        hideLoading();
                        setEnableButton(true, true,true,true);
                        setText(tv_Result, getResources().getString(R.string.card_not_found));
                    } else if (result != 0) {
                        hideLoading();
                        setEnableButton(true, true,true,true);
                        setText(tv_Result, getResources().getString(R.string.card_connection_error));

                    } else {
                        //// read info here////
                        bReturnResponseFinish = false;
                        clearReturnResponse();

                        // The card text arrives in onGetNIDTextNA as the '#'-separated string
                        // stored in sRes.
                        NALibs.getNIDTextNA();
                        while (!bReturnResponseFinish) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (iRes == 0)
                        {

                            // readData outlives the next clearReturnResponse, which clears sRes
                            // before the photo request.
                            readData=sRes;
                            // The first check runs after 2 s and then repeats every second until
                            // the photo is set or a failed photo read removes the callback.
                            myhandler.postDelayed(runnable,2000);
                            long stopTime = System.currentTimeMillis();
                            long elapsedTime = stopTime - startTime;
                            double elapsedSeconds = elapsedTime / 1000.0;
                            BigDecimal b = new BigDecimal(elapsedSeconds);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                            bReturnResponseFinish = false;
                            clearReturnResponse();

                            // The photo bytes arrive in onGetNIDPhotoNA and are stored in byteRes.
                            NALibs.getNIDPhotoNA();
                            while (!bReturnResponseFinish) {
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // decodeByteArray returns null when byteRes cannot be decoded, which counts
                            // as a failed photo read: the runnable stops waiting for it.
                            final Bitmap bMap = iRes == 0 ? BitmapFactory.decodeByteArray(byteRes, 0, byteRes.length) : null;
                            if (bMap != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // imgBitmap is set on the UI thread, the same thread that
                                        // runs runnable, so the next poll sees it.
                                        imgBitmap=bMap;
                                        technicianImage.setImageBitmap(bMap);
                                    }
                                });
                            } else {
                                // Removing the pending poll means setReaderData never runs for
                                // this read, so the text already read is not shown.
                                myhandler.removeCallbacks(runnable);
                                hideLoading();
                                setText(tv_Result, getResources().getString(R.string.read_photo_failed));
                            }

                            // The card is disconnected whether or not the photo could be decoded.
                            NALibs.disconnectCardNA();

                            setEnableButton(true, true,true,true);
                            stopTime = System.currentTimeMillis();
                            elapsedTime = stopTime - startTime;
                            elapsedSeconds = elapsedTime / 1000.0;
                            b = new BigDecimal(elapsedSeconds);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        } else {
                            // A failed text read hides the dialog here because runnable was never
                            // posted for this read.
                            hideLoading();
                            setEnableButton(true, true,true,true);
                            setText(tv_Result, getResources().getString(R.string.read_data_failed));
                            NALibs.disconnectCardNA();
                        }
                    }
                }
                break;

                // Updates the licence file. 0 refreshes the licence label, 1 reports that the
                // latest licence is installed, -15 shows the internet error, and any other code
                // shows the update failure.
                case "updatelicense":
                {
                    setEnableButton(false, false,false,false);
                    bReturnResponseFinish = false;
                    clearReturnResponse();

                    NALibs.updateLicenseFileNA();

                    while (!bReturnResponseFinish) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (iRes == 0)
                    {
                        String[] data = new String[1];
                        // getLicenseInfoNA fills data before it returns, as in onCreate, so no
                        // wait loop is needed here.
                        NALibs.getLicenseInfoNA(data);
                        if (data[0] != null)
                        {
                            setText(tv_LicenseInfo, getResources().getString(R.string.license_info) +" "+ data[0]);
                        }

                        setText(tv_Result, getResources().getString(R.string.license_updated));
                    }
                    else if(iRes == 1)
                    {
                        setText(tv_Result, getResources().getString(R.string.latest_license_installed));
                    }
                    else if(iRes == -15)
                    {
                        setText(tv_Result, getResources().getString(R.string.internet_error));
                    }
                    else
                    {
                        setText(tv_Result, getResources().getString(R.string.license_update_failed));
                    }

                    setEnableButton(true, true,true,true);
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Must run before each NA request so that the worker reads only values set by that request's
     * callback and not ones left from an earlier call.
     */
    public void clearReturnResponse() {
        iRes = -999;
        sRes = "";
        aRes = null;
        byteRes = null;
    }

    /**
     * Only SelectReader and Read are applied. Read set to true also makes bt_Read visible, while
     * false disables it but leaves it visible.
     */
    public void setEnableButton(final boolean SelectReader, final boolean Read,final boolean UpdateLicense,final boolean Exit) {
        handler.post(new Runnable() {
            public void run() {
                bt_SelectReader.setEnabled(SelectReader);
                if (Read)
                {
                    bt_Read.setVisibility(View.VISIBLE);
                }
                bt_Read.setEnabled(Read);
            }
        });
    }

    /**
     * Copies the named asset to Path in 1024-byte chunks unless Path already exists. The folder
     * created is always RootFolder, whatever the parent of Path is, and an IOException is only
     * printed.
     */
    public void writeFile(String Path, String Filename)
    {
        AssetManager assetManager = getAssets();
        InputStream is = null;
        try
        {
            is = assetManager.open(Filename);
            File out = new File(Path);
            if(out.exists())
            {
                return;
            }
            else
            {
                File Folder = new File(RootFolder);
                Folder.mkdirs();

                byte[] buffer = new byte[1024];
                FileOutputStream fos = new FileOutputStream(out);
                int nb = 0;
                // read returns -1 at end of stream, which ends the loop; each chunk writes only
                // the nb bytes actually read.
                while ((nb=is.read(buffer, 0, 1024)) >= 0)
                {
                    fos.write(buffer,0,nb);
                }
                fos.flush();
                fos.close();
                is.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each callback stores its result fields first and sets bReturnResponseFinish last, so a
     * worker leaving its wait loop reads values that this callback has already written.
     */
    ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onOpenLibNA(int result) {
            iRes = result;
            bReturnResponseFinish = true;
        }

        @Override
        public void onGetReaderListNA(ArrayList<String> readers, int result) {
            iRes = result;
            aRes = readers;
            bReturnResponseFinish = true;
        }

        @Override
        public void onSelectReaderNA(int result) {
            iRes = result;
            bReturnResponseFinish = true;
        }

        @Override
        public void onGetNIDNumberNA(String number, int result) {
            // Stores the number in sRes, the same field the text callback uses, so the last of the
            // two callbacks to run decides its value.
            iRes = result;
            sRes = number;
            bReturnResponseFinish = true;
        }

        @Override
        public void onGetNIDTextNA(String text, int result) {
            iRes = result;
            sRes = text;
            bReturnResponseFinish = true;
        }

        @Override
        public void onGetNIDPhotoNA(byte[] photo, int result) {
            iRes = result;
            byteRes = photo;
            bReturnResponseFinish = true;

        }

        @Override
        public void onUpdateLicenseFileNA(int iResult) {
            iRes = iResult;
            bReturnResponseFinish = true;
        }
    };

    @Override
    public void onPatientSearchSuccess(ArrayList<Patient> response) {
    }

    @Override
    public void showErrorMessage(String message) {
        hideLoading();
    }

    @Override
    public void onVitalUploadSuccess(String response, boolean fromSaveAndContinue) {
    }

    @Override
    public void onUploadRecordSuccess(String status) {

    }

    @Override
    public void onRegisterSuccess(RegisterPatient response) {
        // Runs on the main thread whichever thread delivers the callback. The card photo is stored
        // in Session first, then the library is released and this activity finishes.
        runOnUiThread(() -> {
            hideLoading();
            Session.setPatientImage(imgBitmap);
            Intent intent=new Intent(ThaiCardReaderActivity.this,PatientHistoryActivity.class);
            startActivity(intent);
            NALibs.deselectReaderNA();
            NALibs.closeLibNA();
            finish();
        });
    }
    /**
     * Written by the worker thread after a successful text read and read by runnable on the UI
     * thread.
     */
    private String readData="";
    // Polls until both the card text and the photo are available, then shows them
    Runnable runnable=new Runnable() {
        @Override
        public void run() {

            // myhandler runs on the UI thread, so this check sees imgBitmap as set by the photo
            // post. It re-posts itself until the photo arrives or a failed photo read removes it.
            if(imgBitmap==null || TextUtils.isEmpty(readData)){
                // Re-posts itself with a 1 s delay; only removeCallbacks in the photo-failure path
                // or the arrival of both values ends the polling.
                myhandler.postDelayed(this,1000);
            }else{
                // runnable already runs on the UI thread, so runOnUiThread runs setReaderData at
                // once instead of queuing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setReaderData(readData);
                    }
                });
            }

        }
    };



    /**
     * Expects sRes as '#'-separated fields with at least 23 entries, since index 22 is read. Empty
     * fields are kept; a shorter record is reported as a failed read.
     */
    private void setReaderData(String sRes) {

        // The -1 limit keeps trailing empty fields: "a#b##" splits into 4 entries, where the
        // default split would drop the trailing empty ones and give 2.
        final String[] splitedData = sRes.split("#", -1);
        // For example, a record with only 22 fields (indices 0 to 21) fails here and no CardUser
        // is built.
        if (splitedData.length < 23) {
            hideLoading();
            tv_Result.setText(getResources().getString(R.string.read_data_failed));
        } else {

            cardUser = new CardUser();

            cardUser.setIdentificationNumber(splitedData[0]);
            // Fields 1 to 4 are joined with single spaces, so an empty field leaves a double
            // space: "A","B","","C" becomes "A B  C".
            cardUser.setThaiName(splitedData[1] + " " + splitedData[2] + " " + splitedData[3] + " " + splitedData[4]);
            cardUser.setTitle(splitedData[5]);
            cardUser.setFirstName(splitedData[6]);
            cardUser.setMiddleName(splitedData[7]);
            cardUser.setLastName(splitedData[8]);
            // Fields 9 to 16 form the address in the same way. Fields 17, 18, 20, 21 and 22 are
            // mapped below, and field 19 is not used.
            cardUser.setAddress(splitedData[9] + " " + splitedData[10] + " " + splitedData[11] + " " + splitedData[12] + " " + splitedData[13] + " " + splitedData[14] + " " + splitedData[15] + " " + splitedData[16]);
            cardUser.setIssueDate(splitedData[20]);
            cardUser.setExpiyDate(splitedData[21]);
            cardUser.setGender(splitedData[17]);
            cardUser.setDob(splitedData[18]);
            cardUser.setImageId(splitedData[22]);

            hideLoading();
            btn_verify.setEnabled(true);
            setLayout(1);
            // tv_Result was cleared when the read started, so after a successful read the appended
            // name is its only text.
            tv_Result.append(cardUser.getFirstName() + " " + cardUser.getMiddleName() + " " + cardUser.getLastName());
            tv_CardId.setText(cardUser.getIdentificationNumber());
            // In registration mode the card data and the photo go to CardReaderRegisterActivity,
            // and this activity stays on the back stack.
            if ("registration".equals(getIntent().getStringExtra("action"))) {
                startActivity(new Intent(this, CardReaderRegisterActivity.class).putExtra("action", "registration")
                        .putExtra("card_details", cardUser).putExtra("bitmapImage", imgBitmap));
            }
            // Replaced on every successful read; the listener reads the cardUser and imgBitmap
            // fields when clicked, so it uses the latest card.
            btn_verify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Verification goes on only when an appointment exists and the card number
                        // equals its patient card number; otherwise the click does nothing.
                        if(appointment!=null) {
                            if (cardUser.getIdentificationNumber().equals(appointment.getPatient_card_no())) {

                                ThaiCardReaderActivity.this.showLoading(ThaiCardReaderActivity.this, getResources().getString(R.string.msg_please_wait));

                                File path = ThaiCardReaderActivity.this.getCacheDir();
                                File dir = new File(path, "Test");
                                dir.mkdirs();

                                // The timestamp in the name gives each verify attempt its own file
                                // in the cache "Test" folder.
                                @SuppressLint("DefaultLocale") String fileName = String.format("painScale%d.jpg", System.currentTimeMillis());
                                File outFile = new File(dir, fileName);
                                try {
                                    FileOutputStream fos = new FileOutputStream(outFile);
                                        // Quality 100 is the highest JPEG quality; the compressed
                                        // photo is written to outFile, which is then uploaded.
                                        imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.close();
                                    MultipartBody.Part file_upload[];
                                    file_upload = new MultipartBody.Part[1];
                                    RequestBody requestFile =
                                            RequestBody.create(MediaType.parse("multipart/form-data"), outFile);
                                    // A single part under the "file_upload[]" field carries the
                                    // JPEG, with the file name as its filename.
                                    file_upload[0] = MultipartBody.Part.createFormData("file_upload[]", outFile.getName(), requestFile);

                                    HashMap<String, RequestBody> hashMap = new HashMap<>();
                                    // The text fields come from Session and from the card, and the
                                    // coordinates from Session; each becomes a plain form part.
                                    hashMap.put("user_id", RequestBody.create(MultipartBody.FORM, Session.getUserId()));
                                    hashMap.put("allocation_id", RequestBody.create(MultipartBody.FORM, Session.getAllocationId()));
                                    hashMap.put("identification_number", RequestBody.create(MultipartBody.FORM, cardUser.getIdentificationNumber()));
                                    hashMap.put("latitude", RequestBody.create(MultipartBody.FORM, Session.getLat()));
                                    hashMap.put("longitude", RequestBody.create(MultipartBody.FORM, Session.getLng()));
                                    // The loading dialog shown above is hidden by
                                    // onRegisterSuccess or showErrorMessage, whichever of the two
                                    // is called.
                                    patientListPresenter.registerPatient(hashMap, file_upload);


                                } catch (Exception e) {
                                    // Any failure while writing the image or building the request
                                    // hides the dialog and shows the image-not-saved toast.
                                    e.printStackTrace();
                                    hideLoading();
                                    showToast(getString(R.string.image_not_saved));
                                }
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                        // Catches a string lookup failure from getResources; it is only printed.
                        e.printStackTrace();

                    }
                }
            });
        }

    }


}
