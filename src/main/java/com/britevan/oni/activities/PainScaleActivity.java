/*
 * Lets the user place markers on a pain image, then uploads a JPEG snapshot of the marked header
 * for the current patient. Each touch on the image adds a marker view to headerLayout and records
 * it in imageViews, and undo removes markers from the end of that list. Save renders headerLayout
 * to a bitmap, writes it to the cache directory and sends it through PainScalePresenter. Both the
 * success and error callbacks delete the temporary file; success also returns RESULT_OK and closes
 * the screen.
 */
package com.britevan.oni.activities;

import android.graphics.Bitmap;
import android.os.Bundle;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.presenters.PainScalePresenter;
import com.britevan.oni.views.PainScaleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PainScaleActivity extends BaseActivity implements PainScaleView {

    private PainScalePresenter presenter;
    ImageView imageView;
    RelativeLayout headerLayout;
    /**
     * Markers are kept in the order they were added, in step with the marker children of
     * headerLayout, so undo removes the newest one from both.
     */
    private ArrayList<ImageView> imageViews = new ArrayList<>();
    private File markedImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pain_scale);
        setToolBar(getResources().getString(R.string.marked_images));
        setNavigationDrawer();
        initConnectionStatusViews();
        presenter = new PainScalePresenter(this);
        imageView = findViewById(R.id.image_pain);
        headerLayout = findViewById(R.id.rlHeader);
        Button save = findViewById(R.id.btn_save);
        Button undo = findViewById(R.id.btn_undo);
        undo.setOnClickListener(view -> {
            // nothing to undo when no marker has been placed
            if (imageViews.isEmpty()) {
                return;
            }
            // The view is removed from the layout before its list entry, so the same last index
            // refers to it in both calls.
            headerLayout.removeView(imageViews.get(imageViews .size() - 1));
            imageViews.remove(imageViews.size() - 1);
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showLoading(PainScaleActivity.this,
                            getResources().getString(R.string.uploading));
                    // Enabling and building the drawing cache gives a bitmap of headerLayout with
                    // every marker drawn over the image.
                    headerLayout.setDrawingCacheEnabled(true);
                    headerLayout.buildDrawingCache();
                    Bitmap bmp = headerLayout.getDrawingCache();
                    File dir = new File(getCacheDir(), "Test");
                    dir.mkdirs();
                    // The millisecond timestamp gives each snapshot its own name, for example
                    // painScale12345.jpg.
                    String fileName = String.format("painScale%d.jpg", System.currentTimeMillis());
                    File file = new File(dir, fileName);
                    // A file still tracked from an earlier save is deleted before the new one
                    // takes its place, so at most one snapshot is tracked at a time.
                    deleteMarkedImageFile();
                    markedImageFile = file;
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        // Quality 100 is the highest JPEG setting. The stream is closed before the
                        // file is wrapped in the request body.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        MultipartBody.Part[] files = new MultipartBody.Part[1];
                        RequestBody requestFile =
                                RequestBody.create(MediaType.parse("multipart/form-data"), file);
                        files[0] = MultipartBody.Part.createFormData("files[]", file.getName(), requestFile);
                        presenter.saveMarkedImages(Session.getPatientId(), files);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        onErrorImage(getString(R.string.image_not_saved));
                    } catch (IOException e) {
                        e.printStackTrace();
                        onErrorImage(getString(R.string.image_not_saved));
                    }

                }catch (Exception e){
                    // Failures other than file I/O reach the same error path, so the loading
                    // indicator is still hidden and the file removed.
                    Log.d("Test", e.getMessage());
                    onErrorImage(getString(R.string.image_not_saved));
                }
            }

        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                ImageView marker = new ImageView(PainScaleActivity.this);
                marker.setImageDrawable(ContextCompat.getDrawable(PainScaleActivity.this, R.drawable.personal_rem_bg));
                // The marker is offset from the touch point: a touch at (100, 200) puts its
                // top-left corner at (60, 150). The coordinates are relative to imageView but are
                // applied within headerLayout.
                marker.setX(x - 40);
                marker.setY(y - 50);
                imageViews.add(marker);
                headerLayout.addView(marker);
                // Returning false leaves the event unconsumed by this listener, so the image
                // view's own touch handling still runs.
                return false;
            }
        });


    }


    @Override
    public void onSaveImageSuccess(String message) {
        hideLoading();
        deleteMarkedImageFile();
        // PainScaleHistoryActivity reloads its list only when it receives this result.
        setResult(RESULT_OK);
        finish();

    }

    @Override
    public void onErrorImage(String errorMessage) {
        hideLoading();
        deleteMarkedImageFile();
        showToast(errorMessage);
    }

    private void deleteMarkedImageFile() {
        if (markedImageFile != null) {
            markedImageFile.delete();
            markedImageFile = null;
        }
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
}
