/*
 * Tests the patient-uploads screen against a stub server. open picks an appointment, builds the
 * screen and lays out its window, so touches and child lookups work. The tests cover the
 * earlier-uploads list and its large view, and a camera photo that is refused until permission is
 * given and then uploaded and loaded back. They also cover marks tapped on both body-image pages
 * and saved together, and a save that fails when the pictures folder is blocked. touch is shared
 * with the pain-scale test.
 */
package com.britevan.oni.patients;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.britevan.oni.R;
import com.britevan.oni.activities.PatientUploadsActivity;
import com.britevan.oni.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import static com.britevan.oni.TestSupport.waitFor;
import static com.britevan.oni.patients.PatientsSupport.await;
import static com.britevan.oni.patients.PatientsSupport.count;
import static com.britevan.oni.patients.PatientsSupport.laidOut;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: earlier uploads listed and one shown large, a camera photo uploaded, marks on the body images saved. */
@RunWith(RobolectricTestRunner.class)
public class PatientUploadsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = com.britevan.oni.TestSupport.server();
        PatientsSupport.loggedIn();
    }

    /**
     * The appointment must be picked before the screen is built, since the screen takes its
     * patient when it opens.
     */
    private PatientUploadsActivity open(String allocationId) {
        PatientsSupport.pick(server, allocationId);
        PatientUploadsActivity screen = Robolectric.buildActivity(PatientUploadsActivity.class).setup().get();
        laidOut((ViewGroup) screen.getWindow().getDecorView());
        return screen;
    }

    /** A tap at (x, y) of the layout, whose children get it as a finger's tap. */
    static void touch(ViewGroup view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void earlierUploadsAreListedAndOneOpensLarge() {
        // A1001 has two earlier uploads; the image in the second row opens a dialog that the close
        // button dismisses.
        PatientUploadsActivity screen = open("A1001");
        RecyclerView list = screen.findViewById(R.id.recycler_View);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        laidOut(list).getChildAt(1).findViewById(R.id.upload_image).performClick();
        Dialog large = ShadowDialog.getLatestDialog();
        assertTrue(large.isShowing());
        large.findViewById(R.id.closeButton).performClick();
        assertFalse(large.isShowing());
    }

    @Test
    public void aCameraPhotoIsUploadedAndListedOnceTheCameraMayBeUsed() throws Exception {
        // A1003 starts with no records, so after the upload the list holds exactly one.
        PatientUploadsActivity screen = open("A1003");
        RecyclerView list = screen.findViewById(R.id.recycler_View);
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.image_camera).performClick();
        // Without the camera permission the click must not start image capture; it requests a set
        // of permissions that includes CAMERA.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadow.getNextStartedActivityForResult().intent.getAction());
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        com.britevan.oni.TestSupport.freshFileProvider();
        screen.findViewById(R.id.image_camera).performClick();
        // The bytes takePhoto returns are compared with what the stub received and what it later
        // serves back.
        byte[] photo = com.britevan.oni.TestSupport.takePhoto(screen);

        StubServer.Request upload = await(server, "uploadrecords", 0);
        assertEquals("P203", upload.get("patient_id"));
        assertEquals("add", upload.get("type"));
        assertEquals("file_upload[]", upload.files.get(0).field);
        assertArrayEquals(photo, upload.files.get(0).bytes);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The uploaded photo shows in the list, loaded back from the server.
        waitFor(() -> ((ImageView) laidOut(list).getChildAt(0).findViewById(R.id.upload_image)).getDrawable() instanceof BitmapDrawable);
        String url = server.data().getAsJsonObject("patient_records").getAsJsonArray("P203").get(0)
                .getAsJsonObject().get("record_url").getAsString();
        // Fetching the stored record URL checks that the stub serves back exactly the uploaded
        // bytes.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void marksOnBothBodyImagesAreSaved() {
        PatientUploadsActivity screen = open("A1001");
        ViewPager pager = screen.findViewById(R.id.viewPager);
        ViewGroup back = (ViewGroup) pager.getChildAt(0);
        touch(back, 100, 40);
        // Page 0 starts with one child, and the tap adds one mark, giving 2.
        assertEquals(2, back.getChildCount());
        screen.findViewById(R.id.linear_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The right arrow moves to page 1 and is then hidden, not removed.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.linear_right).getVisibility());
        ViewGroup side = (ViewGroup) pager.getChildAt(1);
        touch(side, 80, 60);
        assertEquals(2, side.getChildCount());

        screen.findViewById(R.id.btnSave).performClick();
        StubServer.Request save = await(server, "saveMarkedImages", 0);
        assertEquals("P201", save.get("patient_id"));
        assertEquals("101", save.get("user_id"));
        // One marked image is sent per page. With the one seeded image already stored, the patient
        // ends up with 1 + 2 = 3.
        assertEquals(2, save.files.size());
        waitFor(screen::isFinishing);
        assertEquals(3, server.data().getAsJsonObject("patient_marked_images").getAsJsonArray("P201").size());
    }

    @Test
    public void marksThatCannotBeWrittenAreReportedAndNotSent() throws Exception {
        PatientUploadsActivity screen = open("A1001");
        // A file stands where the pictures' folder goes.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder is created first so the blocking file can be made inside it.
        pictures.mkdirs();
        assertTrue(new File(pictures, "Test").createNewFile());
        touch((ViewGroup) ((ViewPager) screen.findViewById(R.id.viewPager)).getChildAt(0), 100, 40);
        screen.findViewById(R.id.btnSave).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(server, "saveMarkedImages"));
        // On the failed write the screen stays open and no marked images are sent.
        assertFalse(screen.isFinishing());
    }
}
