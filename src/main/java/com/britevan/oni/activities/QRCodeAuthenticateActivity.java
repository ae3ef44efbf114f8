/*
 * Reads an ID card through a card reader library, shows the holder's text fields and photo, and
 * then uploads that photo with the card's identification number and the intent's "userId" extra
 * through LoginPresenter. initViews copies a license asset, opens the library and wires the
 * buttons. A button click posts a string tag to MyHandler on a worker HandlerThread, which calls a
 * library method and spins until responseListener stores the result in iRes, sRes, aRes or byteRes
 * and sets bReturnResponseFinish. View updates are posted to the main-thread handler, and a
 * polling runnable waits for both text and photo before setReaderData fills the layout.
 */
package com.britevan.oni.activities;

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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.models.CardUser;
import com.britevan.oni.models.User;
import com.britevan.oni.presenters.LoginPresenter;
import com.britevan.oni.utilities.PermissionUtil;
import com.britevan.oni.views.LoginView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rd.nalib.NA;
import rd.nalib.ResponseListener;

/**
 * Implements LoginView so LoginPresenter can report back through onVerifyUser or onError after
 * verifyUserId.
 */
public class QRCodeAuthenticateActivity extends BaseActivity implements LoginView {
	private Button bt_SelectReader,bt_Read;
	private Button btn_verify;
	private String qrCode;
	private ImageView image,imageIcon;
	private ImageView tecImage;
	private LoginPresenter loginPresenter;
	private PermissionUtil.PermissionRequestObject mPermissionRequest;
    private TextView  tv_Reader,tv_SoftwareInfo,tv_LicenseInfo,tv_Result;
	private TextView  tv_Card_Reader_id;
    private LinearLayout linearLayout,instructionsLayout,cardConnectedDetailsLayout;
   	/**
   	 * Bound to myThread's looper, so the blocking waits inside handleMessage run off the main
   	 * thread.
   	 */
   	private MyHandler mHandler;
   	private CardUser cardUser;
    /**
     * Photo bytes from onGetNIDPhotoNA, decoded into imgBitmap by the worker after the wait loop
     * ends.
     */
    private byte[] byteRes=null;
    /**
     * Set false by the worker before each library call and set true by every responseListener
     * callback; the worker loops until it flips.
     */
    private boolean bReturnResponseFinish = false;
    private String mNIDReader = "/NASample";
    /**
     * Folder under external storage where writeFile places the license file that openLibNA is
     * given.
     */
    private String  RootFolder = Environment.getExternalStorageDirectory() + mNIDReader ;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the main
     * thread; setText and setEnableButton rely on this to touch views from the worker.
     */
    private Handler handler=new Handler();
    /**
     * Also bound to the main thread; it schedules and removes the polling runnable.
     */
    private Handler myhandler = new Handler();
    /**
     * Written only inside a runnable posted to handler, read by the polling runnable and
     * compressed by the verify button.
     */
    private Bitmap imgBitmap;
    private NA NALibs;


    /**
     * -999 is the reset value from clearReturnResponse; each callback overwrites it with the
     * library's code.
     */
    private int iRes = -999;
    private ArrayList<String> aRes = null;
    private String sRes = "";

    /**
     * Milliseconds slept between checks of bReturnResponseFinish.
     */
    private int sleepTime = 10;
    private ImageView cardReaderImage;
    private HandlerThread myThread;
    /**
     * Card text kept from sRes when getNIDTextNA succeeds; the polling runnable waits until it is
     * non-empty.
     */
    private String readData = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_authenticate);

		setToolBar(getResources().getString(R.string.read_card));
		setBackNavigation();

		FirebaseApp.initializeApp(this);
		// The token arrives asynchronously and is stored with Session.setFCMToken; on failure only
		// a warning is logged and nothing is stored.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w("", "getInstanceId failed", task.getException());
							return;
						}

						// Get new Instance ID token
						String token = task.getResult().getToken();
						Session.setFCMToken(token);

						Log.w("tokatoken", token);
					}
				});

		initViews();
	}

	private void initViews() {
		loginPresenter =  new LoginPresenter(QRCodeAuthenticateActivity.this);
		// The HandlerThread must be started before getLooper, which waits until the thread's
		// looper exists.
		myThread = new HandlerThread("Worker Thread");
		myThread.start();
		Looper mLooper = myThread.getLooper();
		mHandler = new MyHandler(mLooper);

		tv_Reader = findViewById(R.id.tv_Reader);

		tv_SoftwareInfo = findViewById(R.id.tv_SoftwareInfo);
		tv_LicenseInfo = findViewById(R.id.tv_LicenseInfo);
		tv_Reader = findViewById(R.id.tv_Reader);

		bt_SelectReader = findViewById(R.id.bt_SelectReader);
		bt_Read = findViewById(R.id.bt_Read);
		btn_verify=findViewById(R.id.btnVerify);
		tv_Card_Reader_id=findViewById(R.id.card_reader_id);
		linearLayout=findViewById(R.id.linearLayout);
		linearLayout.setVisibility(View.GONE);
		instructionsLayout=findViewById(R.id.instructionsLayout);
		cardConnectedDetailsLayout=findViewById(R.id.cardConnectedDetailsLayout);
		imageIcon=findViewById(R.id.imgDrawerIcon);

		tecImage=findViewById(R.id.tech_image);
		imageIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(QRCodeAuthenticateActivity.this, MenuActivity.class);
				startActivity(intent);
			}
		});
		// Saves imgBitmap as a quality-100 JPEG in the cache, wraps it as a multipart part and
		// calls verifyUserId; the outcome arrives later through onVerifyUser or onError.
		btn_verify.setOnClickListener(view -> {
			try {
				showLoading(this, getResources().getString(R.string.msg_please_wait));
				File path = getCacheDir();
				File dir = new File(path, "Test");
				dir.mkdirs();
				// The file name carries the current time in milliseconds, so a value of 123 gives
				// painScale123.jpg and each press writes a new file.
				String fileName = String.format("painScale%d.jpg", System.currentTimeMillis());
				File outFile = new File(dir, fileName);

				try {
					FileOutputStream fos = new FileOutputStream(outFile);
					imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					MultipartBody.Part files[] = new MultipartBody.Part[1];
					RequestBody requestFile =
							RequestBody.create(MediaType.parse("multipart/form-data"), outFile);

					 // The form field is "file_upload[]" and the file's own name is sent as the
					 // part's file name.
					 files[0] = MultipartBody.Part.createFormData("file_upload[]", outFile.getName(), requestFile);

					// cardUser is only set by setReaderData, so this needs a completed card read.
					loginPresenter.verifyUserId(getIntent().getStringExtra("userId"), cardUser.getIdentificationNumber(), files);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					onError(getString(R.string.image_not_saved));
				} catch (IOException e) {
					e.printStackTrace();
					onError(getString(R.string.image_not_saved));
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		});
		cardReaderImage=findViewById(R.id.cardReaderImage);
		
		 
    	// Clears the last result and hands the "findreader" tag to the worker, which maps it to
    	// request 0.
    	bt_SelectReader.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                tv_Result.setText("");
            	Message msg = mHandler.obtainMessage();   
            	msg.obj="findreader";
            	mHandler.
            	sendMessage(msg);  
            }
        });
    	// The loading dialog shown here is hidden by a failure branch in MyHandler or by
    	// setReaderData once the card data is shown.
    	bt_Read.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
				showLoading(QRCodeAuthenticateActivity.this,getResources().getString(R.string.msg_please_wait));
				tv_Result.setText("");
            	Message msg = mHandler.obtainMessage();   
            	msg.obj="read";
            	mHandler.
            	sendMessage(msg);  
            }
        });
    	tv_Result = findViewById(R.id.tv_Result);
		ProgressDialog barProgressDialog = new ProgressDialog(this);

		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		barProgressDialog.setMessage(getResources().getString(R.string.scan_bluetooth));
		// The license is copied first so openLibNA can find it at RootFolder plus LICFileName.
		NALibs = new NA(this);
		String LICFileName ="/rdnidlib.dls";
		writeFile(RootFolder+LICFileName,"rdnidlib.dls");
		// The listener is set before any library call, and clearReturnResponse puts iRes at -999
		// so a stale value cannot pass the check below.
		NALibs.setListenerNA(responseListener);
		clearReturnResponse();
        NALibs.openLibNA(RootFolder+LICFileName);
        // iRes is read straight after openLibNA without polling; 0 keeps both buttons, any other
        // value shows open_lib_failed and disables them.
        if(iRes==0) {

        } else  {
            tv_Result.setText(getResources().getString(R.string.open_lib_failed));
            bt_SelectReader.setEnabled(false);
            bt_Read.setEnabled(false);
        }
        clearReturnResponse();
        String[] data= new String[1];
        // The one-element array carries the library's text back; a null entry leaves the label
        // unchanged.
        NALibs.getSoftwareInfoNA(data);
        if (data[0] != null) {
            tv_SoftwareInfo.setText(getResources().getString(R.string.software_info) + " " +  data[0]);
        }

        clearReturnResponse();
        data= new String[1];
        NALibs.getLicenseInfoNA(data);
        if (data[0] != null) {
            tv_LicenseInfo.setText(getResources().getString(R.string.license_info) + data[0]);
        }
		hideLoading();
		bt_SelectReader.setEnabled(true);
		// Starts in the not-connected layout with the verify button hidden.
		setLayout(0);

	}
	/**
	 * 0 gives the plain reader image and instructions, 1 the connected image, card details and
	 * verify button; any other value changes nothing.
	 */
	private void setLayout(int val)
	{
		if(val==0)
		{
			cardReaderImage.setImageResource(R.drawable.card_machine);
			bt_SelectReader.setVisibility(View.VISIBLE);
			btn_verify.setVisibility(View.GONE);
			 instructionsLayout.setVisibility(View.VISIBLE);
			 cardConnectedDetailsLayout.setVisibility(View.GONE);
		} else if(val==1){
			cardReaderImage.setImageResource(R.drawable.card_machine_connected);
			bt_SelectReader.setVisibility(View.VISIBLE);
			btn_verify.setVisibility(View.VISIBLE);
			instructionsLayout.setVisibility(View.GONE);
			cardConnectedDetailsLayout.setVisibility(View.VISIBLE);
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so each visible period has one matching
		// pair.
		registerReceiver(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		unRegisterConnectionReceiver(this);
	}



	@Override
	public void onVerifyUser(User user) {
		hideLoading();
		showToast(getResources().getString(R.string.login_success));

		loginPresenter.saveUserDetails(user);
		SocketConnection.setUser(this);
		gotoFreshActivity(AppointmentListActivity.class);
		Session.setTechnicianImage(imgBitmap);

		finish();

	}
	class MyHandler extends Handler {
      
        MyHandler(Looper looper) {
            super(looper);
        } 
        @Override
        public void handleMessage(Message msg) {
        	// Tags map to request codes 0 to 2; an unknown tag gives -1, which no case handles, so
        	// the message is dropped.
        	String data = (String) msg.obj;

        	int requestCode;

        	switch (data) {
        		case "findreader":   requestCode = 0;   break;
        		case "read":   requestCode = 1;   break;
        		case "updatelicense":   requestCode = 2;   break;
        		default:   requestCode = -1;   break;
        	}

        	switch (requestCode) {        
            case 0://GetReaderListNA    
            	setEnableButton(false,false,false,false);
            	setText(tv_Reader, getResources().getString(R.string.reader_scanning));
            	// The flag and results are reset before the call so the loop below waits for this
            	// call's callback rather than ending on a previous one.
            	bReturnResponseFinish = false;
            	clearReturnResponse();

                NALibs.getReaderListNA(211);
                // Wait until the library callback reports the result
                while(!bReturnResponseFinish) {
                	try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
                }
        
              // A code of 0 or less counts as no reader; otherwise the first name in aRes is
              // chosen, so with a code of 2 and two names the first is selected.
              if(iRes<=0) {            	  
            	  setText(tv_Result, getResources().getString(R.string.reader_list_failed));
            	  setText(tv_Reader, getResources().getString(R.string.reader_not_found));
                  setEnableButton(true,false,true,true);
              } else {                
	              String readerSelect = aRes.get(0);
		          bReturnResponseFinish = false;
		          clearReturnResponse();
		          setText(tv_Reader, getResources().getString(R.string.reader_selecting));
		          NALibs.selectReaderNA(readerSelect);
		          while(!bReturnResponseFinish){
		        	try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
		          }
		          
		          // 0 means the reader was selected; -2 and -12 show a license message while still
		          // naming the reader, and any other code shows connect_failed. Every path enables
		          // all buttons again.
		          if (iRes == 0){
		        	  setText(tv_Reader, readerSelect + " " + getResources().getString(R.string.found));
		        	  setEnableButton(true,true,true,true);
		          }else{
			          if(iRes==-2){
			        	  setText(tv_Result, getResources().getString(R.string.no_license_error));
			        	  setText(tv_Reader,readerSelect + getResources().getString(R.string.found));
					  }else if(iRes==-12){
			        	  setText(tv_Result, getResources().getString(R.string.license_file_error));
			        	  setText(tv_Reader, readerSelect + getResources().getString(R.string.found));
					  }else{
			        	  setText(tv_Result, getResources().getString(R.string.connect_failed));
			        	  setText(tv_Reader, getResources().getString(R.string.reader_not_found));
					  }			          
			          setEnableButton(true,true,true,true);			          
		          }        	  
              }                       
                break;
            case 1:

                    long startTime = System.currentTimeMillis();
                    setEnableButton(false, false, false, false);
                    setText(tv_Result, "");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    // connectCardNA returns its code directly: -16 shows card_not_found, any other
                    // non-zero code card_connection_error, and both hide the loading dialog.
                    int result = NALibs.connectCardNA();
                    if (result == -16) {
                        hideLoading();
                        setEnableButton(true, true, true, true);
                        setText(tv_Result, getResources().getString(R.string.card_not_found));
                    } else if (result != 0) {
                        hideLoading();
                        setEnableButton(true, true, true, true);
                        setText(tv_Result, getResources().getString(R.string.card_connection_error));
                    } else {
                        bReturnResponseFinish = false;
                        clearReturnResponse();
                        NALibs.getNIDTextNA();
                        while (!bReturnResponseFinish) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (iRes == 0) {
							// The text is kept and the polling runnable starts 2 seconds later; it
							// keeps checking until the photo below has also arrived.
							readData =sRes;
							myhandler.postDelayed(runnable, 2000);

                            long difference = System.currentTimeMillis() - startTime;
                            BigDecimal time = new BigDecimal(difference / 1000.0);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                            bReturnResponseFinish = false;
                            clearReturnResponse();
                            // The photo is requested only after the text succeeded, using the same
                            // reset-call-wait sequence.
                            NALibs.getNIDPhotoNA();
                            while (!bReturnResponseFinish) {
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (iRes == 0) {
                                // Decoded on the worker thread, but assigned to imgBitmap on the
                                // main thread, where the polling runnable reads it.
                                Bitmap bMap = BitmapFactory.decodeByteArray(byteRes, 0, byteRes.length);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imgBitmap=bMap;
                                        tecImage.setImageBitmap(bMap);
                                    }
                                });
                            } else {
                                // imgBitmap is left as it was, and the runnable that waits for it
                                // is removed.
                                myhandler.removeCallbacks(runnable);
                                hideLoading();
                                setText(tv_Result, getResources().getString(R.string.read_photo_failed));
                            }

                            // The card is disconnected after the photo attempt whether it
                            // succeeded or not.
                            NALibs.disconnectCardNA();
                            setEnableButton(true, true, true, true);
                            long difference1 = System.currentTimeMillis() - startTime;
                            BigDecimal time1 = new BigDecimal(difference1 / 1000.0);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        } else {
                            // When the text read fails no photo is requested and no polling
                            // runnable is started.
                            hideLoading();
                            setEnableButton(true, true, true, true);
                            setText(tv_Result, getResources().getString(R.string.read_data_failed));
                            NALibs.disconnectCardNA();
                        }
                    }
                    break;
            case 2:
            	setEnableButton(false,false,false,false);
            	bReturnResponseFinish = false;
            	clearReturnResponse();
                NALibs.updateLicenseFileNA();
                while(!bReturnResponseFinish) {
                	try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
                }

                // 0 refreshes the license label, 1 shows latest_license_installed, -15
                // internet_error, and anything else license_update_failed.
                if (iRes == 0){
                    String[] data1= new String[1];
                    NALibs.getLicenseInfoNA(data1);
                    if (data1[0] != null) {
                    	setText(tv_LicenseInfo, getResources().getString(R.string.license_info) + " " + data1[0]);
                    }                               
                	setText(tv_Result, getResources().getString(R.string.license_updated));
                } else if(iRes == 1){
                	setText(tv_Result, getResources().getString(R.string.latest_license_installed));
                } else if(iRes == -15) {
                	setText(tv_Result, getResources().getString(R.string.internet_error));
                } else {
                	setText(tv_Result, getResources().getString(R.string.license_update_failed));
                }
                setEnableButton(true,true,true,true);
                break;
        	}
        }
    }
	@Override
	public void onError(String errorMessage) {
		hideLoading();
		showToast(errorMessage);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Releases the reader and the library on leaving, as setReaderData also does after a
		// successful read.
		NALibs.deselectReaderNA();
		NALibs.closeLibNA();
	}

   /**
    * Each callback stores its code and any payload before setting bReturnResponseFinish, so the
    * waiting worker finds the results in place once the flag is true.
    */
   ResponseListener responseListener= new ResponseListener() {
        @Override
        public void onOpenLibNA(int res) {
            iRes = res;
            bReturnResponseFinish = true;
        }
        @Override
        public void onGetReaderListNA(ArrayList<String> res,int resCode) {
            iRes = resCode;
            aRes = res;
            bReturnResponseFinish = true;
        }
        @Override
        public void onSelectReaderNA(int res) {            
           iRes = res;
           bReturnResponseFinish = true;
        }
        @Override
        public void onGetNIDNumberNA(String res, int resCode) {
            iRes = resCode;
            sRes = res;
            bReturnResponseFinish = true;
        }
        @Override
        public void onGetNIDTextNA(String res, int resCode) {
            iRes = resCode;
            sRes = res;
            bReturnResponseFinish = true;
        }
        @Override
        public void onGetNIDPhotoNA(byte[] res, int resCode) {
            iRes = resCode;
            byteRes = res;
            bReturnResponseFinish = true;
        }
        @Override
        public void onUpdateLicenseFileNA(int res) {
          iRes = res;
          bReturnResponseFinish = true;
        }
    };
    public void setText(TextView tv, String txt) {
        // Lets the worker thread change a TextView by running the change on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tv.setText(txt);
            }
        });
    }
    public void clearReturnResponse(){
        // Puts every result field back to its empty state so a later check cannot see data from an
        // earlier call.
        iRes = -999;
        sRes = "";
        aRes = null;
        byteRes= null;
    }
    /**
     * Read true also makes bt_Read visible; false disables it but leaves its visibility as it was.
     */
    public void setEnableButton(final boolean SelectReader, final boolean Read, final boolean UpdateLicense, final boolean Exit){
        handler.post(new Runnable() {
            @Override
            public void run() {
                	bt_SelectReader.setEnabled(SelectReader);
                	if (Read){
                		bt_Read.setVisibility(View.VISIBLE);
                	}
                    bt_Read.setEnabled(Read);
            }
        });

    }
    /**
     * Copies the asset only when the target file is missing, so an existing license file is kept
     * as it is.
     */
    public void writeFile(String Path, String Filename){
        AssetManager am = getAssets();
        InputStream is = null;
        try {
            is = am.open(Filename);
            File out = new File(Path);
            if(out.exists()){
                return;
            }
            // Creates RootFolder and any missing parents before the output stream opens.
            File parent = new File(RootFolder);
            parent.mkdirs();
            byte buf[] = new byte[1024];
            int len;
            FileOutputStream fos = new FileOutputStream(out);
            // read returns -1 at end of stream, which ends the loop; a zero-length read writes
            // nothing.
            while ((len = is.read(buf, 0, buf.length)) >= 0) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();
        } catch (IOException e) {
        	e.printStackTrace();        
        }
    }
    // Polls until both the card text and the photo are available, then shows them
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Needs both a decoded photo and non-empty text; while either is missing it
            // reschedules itself every 1000 ms, and it stops once both are present or the photo
            // failure branch removes it.
            if (imgBitmap!=null&&(!TextUtils.isEmpty(readData)))
            {
                runOnUiThread(new Runnable(){
                    public void run() {
                        setReaderData(readData);
                    }
                });
            }
            else
                {
                myhandler.postDelayed(runnable, 1000);
            }
        }
    };
    private void setReaderData(String data)
    {
        if (!data.isEmpty())
        {

            // Fields are '#'-separated and at least 23 are needed; since String.split drops
            // trailing empty fields, the last used fields must survive that.
            String[] splitedData = data.split("#");

            cardUser = new CardUser();
            // Index 0 is the identification number and 1 to 4 are joined with spaces for
            // setThaiName; 5 to 8 hold title, first, middle and last name.
            cardUser.setIdentificationNumber(splitedData[0]);

            cardUser.setThaiName(splitedData[1] + " " + splitedData[2] + " " + splitedData[3] + " " + splitedData[4]);
            cardUser.setTitle(splitedData[5]);
            cardUser.setFirstName(splitedData[6]);
            cardUser.setMiddleName(splitedData[7]);
            cardUser.setLastName(splitedData[8]);

            // Indices 9 to 16 are joined with single spaces into the address; 17 is gender, 18
            // date of birth, 20 and 21 issue and expiry, 22 the image id, and 19 is not read.
            cardUser.setAddress(splitedData[9] + " " + splitedData[10] + " " + splitedData[11] + " " + splitedData[12] + " " + splitedData[13] + " " + splitedData[14] + " " + splitedData[15] + " " + splitedData[16]);


            cardUser.setIssueDate( splitedData[20]);
            cardUser.setExpiyDate(splitedData[21]);
            cardUser.setGender(splitedData[17]);
            cardUser.setDob(splitedData[18]);
            cardUser.setImageId(splitedData[22]);


            // The reader and library are released once the card data is taken, before the layout
            // switches to the connected state.
            NALibs.deselectReaderNA();
            NALibs.closeLibNA();

            hideLoading();
           btn_verify .setEnabled(true);

					  setLayout(1);
			// Appends to tv_Result, which the Read button cleared before the read began.
			tv_Result.append(cardUser.getFirstName()+" "+cardUser.getMiddleName()+" "+cardUser.getLastName());
			tv_Card_Reader_id.setText(cardUser.getIdentificationNumber());
        }

    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
