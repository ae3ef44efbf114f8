/*
 * Shows a patient's earlier uploads in a horizontal list and a pager of pain-scale images. It
 * either uploads a camera photo as a new record or renders each pager page to a JPEG and sends
 * them all as one multipart request. onCreate wires the views and calls setDatas, which asks
 * recordPresenter for the records. Results come back through the view callbacks at the end of the
 * class: fetched records fill the list, a finished upload fetches the list again, and a finished
 * pain-scale save closes the screen. mCurrentPhotoPath links the file made before the camera
 * starts to onActivityResult, and currentImage keeps the arrow buttons in step with the pager
 * page.
 */
package com.britevan.oni.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.adapters.ImageAdapter;
import com.britevan.oni.adapters.PatientUploadAdapter;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.CardUser;
import com.britevan.oni.models.Patient;
import com.britevan.oni.models.PatientRecord;
import com.britevan.oni.presenters.PainScalePresenter;
import com.britevan.oni.presenters.PatientRecordPresenter;
import com.britevan.oni.views.PainScaleView;
import com.britevan.oni.views.PatientRecordsView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PatientUploadsActivity extends BaseActivity implements PatientRecordsView ,PainScaleView {

    /**
     * This horizontal manager replaces the vertical one that is set just before it in initViews.
     */
    private LinearLayoutManager HorizontalLayout;
    private ImageAdapter adapter;
    private PatientUploadAdapter uploadAdapter;
    private PainScalePresenter presenter;
    private PatientRecordPresenter recordPresenter;
    private TextView userName, cardreaderid;
    private Appointment appointment;
    private ImageView imagLeftArrow, imagRightArrow;
    private LinearLayout imageLeftArrow;
    private LinearLayout imageRightArrow;
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    private ImageView imagePhoto;
    private ImageButton imgDelete;
    private Button btnSave, btnReturn;
    private String mCurrentPhotoPath, filePaths;
    private ImageView imgPatient;
    private Patient emergencyPatient;
    private CardUser cardUser;

    /**
     * Holds the last fetched records, indexed by the same positions the upload adapter uses. It
     * stays empty until the first fetch returns.
     */
    private ArrayList<PatientRecord> recordArrayData = new ArrayList<>();

    /**
     * Index of the pager page shown. It is changed only by the arrow buttons.
     */
    private int currentImage = 0;
    private Button upload;

    /**
     * The same code 9 is used for the permission request and for the camera launch, and
     * onActivityResult checks it.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_uploads);

        // The app-wide appointment is only a default; an "appointment" intent extra read in
        // initViews replaces it.
        appointment = TiaPerpheralApp.getInstance().getAppointment();
        recordPresenter = new PatientRecordPresenter(this);
        presenter = new PainScalePresenter(this);

        setNavigationDrawer();

        initViews();
        setDatas();
    }
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this);

    }
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }


    private void initViews() {

        if (getIntent().hasExtra("appointment"))
            appointment = getIntent().getParcelableExtra("appointment");

        if (getIntent().hasExtra("patient_details"))
            cardUser = getIntent().getParcelableExtra("patient_details");

        if (getIntent().hasExtra("emergency_patient"))
            emergencyPatient = getIntent().getParcelableExtra("emergency_patient");

        userName = findViewById(R.id.userName);
        cardreaderid = findViewById(R.id.cardreaderid);
        viewPager = findViewById(R.id.viewPager);
        // A fake drag that is left open makes ViewPager swallow real touch events, so pages change
        // only through the arrow buttons below.
        viewPager.beginFakeDrag();
        imgDelete = findViewById(R.id.imgDelete);
        btnSave = findViewById(R.id.btnSave);
        btnReturn = findViewById(R.id.btn_back);
        imageLeftArrow = findViewById(R.id.linear_left);
        imageRightArrow = findViewById(R.id.linear_right);
        imgPatient = findViewById(R.id.imgPatient);

        // currentImage is still 0 here, so the screen always opens with the left arrow hidden and
        // the right arrow shown.
        if (currentImage == 0) {
            imageLeftArrow.setVisibility(View.INVISIBLE);
            imageRightArrow.setVisibility(View.VISIBLE);
        }

        recyclerView = findViewById(R.id.recycler_View);
        //specify fixed size
        recyclerView.setHasFixedSize(true);
        //layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (appointment != null) {
            userName.setText(appointment.getPatientName());
            cardreaderid.setText(appointment.getPatient_card_no());
        }

        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The adapter starts with an empty list and is filled by onImagefetchsuccess. An edit tap
        // opens the dialog for that position.
        uploadAdapter = new PatientUploadAdapter(PatientUploadsActivity.this,
                new ArrayList<PatientRecord>(),
                new PatientUploadAdapter.UploadEventListener() {
            @Override
            public void onEditTapped(int position) {
                showEditDialog(position);
            }
        });

        recyclerView.setAdapter(uploadAdapter);

        HorizontalLayout
                = new LinearLayoutManager(
                PatientUploadsActivity.this,
                LinearLayoutManager.HORIZONTAL,
                false);
        recyclerView.setLayoutManager(HorizontalLayout);
        imagePhoto = findViewById(R.id.image_camera);

        adapter = new ImageAdapter(this);
        viewPager.setAdapter(adapter);

        // Set  Click Listener
        imageRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClicked(view);
            }
        });

        imageLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClicked(view);
            }
        });

        imagePhoto.setOnClickListener(view -> {
            // Only the camera permission is checked, but camera and both storage permissions are
            // requested together. The chooser opens directly only when the camera permission is
            // already granted.
            if (ContextCompat.checkSelfPermission(PatientUploadsActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PatientUploadsActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE      },
                        REQUEST_IMAGE_CAPTURE);
            } else {
                cameraChooserIntent();
            }
        });

        //Saving the Images
        btnSave.setOnClickListener(view -> saveMarkedImages());

        //Delete Button
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new adapter gives the pager fresh pages in place of whatever was shown before.
                adapter = new ImageAdapter(PatientUploadsActivity.this);
                viewPager.setAdapter(adapter);
            }
        });


    }

    // Calling Button Click Method
    public void onViewClicked(View view) {
        // Each arrow moves currentImage by one and then sets which arrows are visible. With 3
        // pages, pressing right from 0 gives 1, where 1 < 2 so both arrows show; pressing right
        // again gives 2, which hides the right arrow. Pressing left back to 0 hides the left
        // arrow.
        switch (view.getId()) {
            //Calling Left Button
            case R.id.linear_left: {
                currentImage--;
                viewPager.setCurrentItem(currentImage, true);
                if (currentImage == 0) {
                    imageLeftArrow.setVisibility(View.INVISIBLE);
                    imageRightArrow.setVisibility(View.VISIBLE);
                } else {
                    imageLeftArrow.setVisibility(View.VISIBLE);
                    imageRightArrow.setVisibility(View.VISIBLE);
                }
            }
            break;

            //Calling Right Button
            case R.id.linear_right: {
                currentImage++;
                viewPager.setCurrentItem(currentImage, true);
                if (currentImage < viewPager.getAdapter().getCount() - 1) {
                    imageLeftArrow.setVisibility(View.VISIBLE);
                    imageRightArrow.setVisibility(View.VISIBLE);
                } else {
                    imageLeftArrow.setVisibility(View.VISIBLE);
                    imageRightArrow.setVisibility(View.INVISIBLE);
                }
            }
            break;
            default:
                break;
        }
    }

    // To cover the PainScale Images to bitmap and upload to the services
    private void saveMarkedImages() {

        // One slot per page view attached to the pager. If writing a page fails, nothing is
        // uploaded.
        MultipartBody.Part[] files = new MultipartBody.Part[viewPager.getChildCount()];

        // Each attached page is rendered from its drawing cache and written as a JPEG at quality
        // 100 into a "Test" folder under the shared Pictures directory.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i) ;

            page.setDrawingCacheEnabled(true);
            page.buildDrawingCache();
            Bitmap bmp = page.getDrawingCache();
            java.io.File file;
            File storageLoc = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dir = new File(storageLoc + "/Test");
            dir.mkdirs();

            // The millisecond timestamp makes each file name distinct between saves.
            String filename = String.format("painScale%d.jpg", System.currentTimeMillis());
            file = new File(dir, filename);

            try {

                FileOutputStream fos = new FileOutputStream(file);

                // Use the compress method on the BitMap object to write image to the OutputStream
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                // Each file becomes a multipart part under the field "files[]" with its own file
                // name, so the server receives all pages in one array field.
                RequestBody requestFile =
                        RequestBody.create(MediaType.parse("multipart/form-data"), file);

                // MultipartBody.Part is used to send also the actual file name
                files[i] = MultipartBody.Part.createFormData("files[]", file.getName(), requestFile);

            } catch (FileNotFoundException e) {
                // Any write failure reports an error and returns before the presenter is called,
                // so either all pages are sent or none are.
                e.printStackTrace();
                onErrorImage(getString(R.string.image_not_saved));
                return;
            } catch (IOException e) {
                e.printStackTrace();
                onErrorImage(getString(R.string.image_not_saved));
                return;
            }
        }
        // All parts go out in one call for the patient id held in the session, and success or
        // failure comes back through onSaveImageSuccess or onErrorImage.
        presenter.saveMarkedImages(Session.getPatientId(), files);
    }



    /**
     * Shows a dialog with the record's image loaded from its URL. The spinner stays up until Glide
     * reports a load or a failure.
     */
    private void showEditDialog(int position) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_notes, null);

        final ImageView imageView = dialogView.findViewById(R.id.imageViews);
        final ProgressBar progressBar = dialogView.findViewById(R.id.progress_Bar);

        // The position is only valid because recordArrayData and the adapter are replaced together
        // in onImagefetchsuccess.
        PatientRecord patientRecord = recordArrayData.get(position);
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(patientRecord.getRecordUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still set the loaded image or the error
                        // drawable on the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .apply(new RequestOptions()
                .placeholder(R.drawable.ic_upload_thumbnail)
                .error(R.drawable.ic_upload_thumbnail))
                .into(imageView);

        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        Button closeButton = dialogView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
            }
        });
    }


    /**
     * If the file cannot be created, the camera is not started. The URI comes from a second
     * createImageFile call, and because each call overwrites mCurrentPhotoPath, that path names
     * the file the camera writes to. The authority string must match a FileProvider declared for
     * the app.
     */
    protected void cameraChooserIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            return;
        }
        if (photoFile != null) {
            try {
                Uri photoURI = FileProvider.getUriForFile(this, "com.britevan.oni.provider", createImageFile());
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } catch (IOException e) {
            }
        }
    }

    private File createImageFile() throws IOException {

        // The name has the form JPEG_<timestamp>_ plus the unique part that createTempFile adds,
        // and the file lives in the app-specific external Pictures folder.
        String   timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File   storageDir =  getExternalFilesDir( Environment.DIRECTORY_PICTURES    );
        File   image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The "file:" prefix lets onActivityResult turn this string back into a path with
        // Uri.parse(...).getPath().
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void setDatas() {
        // Also called after a successful upload, so the list and the patient image reload from the
        // session each time.
        imgPatient.setImageBitmap(Session.getPatientImage());

        //UI RecyclerView with the previous uploads
        HashMap<String, String> hashMap = new HashMap<>();
        // Records are fetched by the session's user id and patient id, so both must be set before
        // this screen opens.
        hashMap.put("user_id", Session.getUserId());
        hashMap.put("patient_id", Session.getPatientId());
        recordPresenter.fetchPatientRecords(hashMap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture for request code 9 is handled. A cancelled capture leaves the
        // created file unused.
        if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            Log.d("tiamdmobile","Activity request camera");
            Uri imageUri = Uri.parse(mCurrentPhotoPath);
            filePaths = imageUri.getPath();
            File file = new File(imageUri.getPath());

            // The scan makes the new photo known to the media store. Its completion callback does
            // nothing.
            MediaScannerConnection.scanFile(this, new String[] { imageUri.getPath() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

            if (!TextUtils.isEmpty(imageUri.getPath())) {
                // The loading dialog opened here is closed by onImageUploadSuccess or
                // showErrorMessage.
                showLoading(PatientUploadsActivity.this,"Uploading");
                recordPresenter.uploadRecordDatas(Session.getPatientId(),"", filePaths,"", "add");
            }
        }
    }




    @Override
    public void onImageUploadSuccess(String response) {
        hideLoading();
        showToast(response);

        // Fetching again makes the new upload appear in the list.
        setDatas();
    }

    @Override
    public void onImagefetchsuccess(ArrayList<PatientRecord> recordArrayList) {
        // The records and the adapter are updated together, so dialog positions match the rows
        // shown.
        recordArrayData = recordArrayList;
        uploadAdapter.update(recordArrayList);
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        hideLoading();
        showToast(errorMessage);
    }

    @Override
    public void onSaveImageSuccess(String success) {
        showToast(success);
        hideLoading();
        // A successful pain-scale save ends the screen and returns to the previous one.
        finish();
    }

    @Override
    public void onErrorImage(String errorMessage) {
        hideLoading();
        showToast(errorMessage);

    }



}
