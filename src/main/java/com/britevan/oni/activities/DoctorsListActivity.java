/*
 * Shows the coordinator directory for the current patient, with a live clock in the header. The
 * list comes from DoctorlistPresenter ten entries at a time, first in onCreate and then whenever
 * the user scrolls to the end. Results return through the DoctorListView callbacks, which clear
 * isLoading; that flag blocks a new page request while one is still in flight. Tapping call on a
 * coordinator opens MeetingActivity as the caller. Finish tells the socket server the technician
 * is leaving the appointment's allocation, then returns to AppointmentListActivity.
 */
package com.britevan.oni.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.adapters.CoordinatorListAdapter;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.CardUser;
import com.britevan.oni.models.Coordinator;
import com.britevan.oni.models.Doctor;
import com.britevan.oni.presenters.DoctorlistPresenter;
import com.britevan.oni.views.DoctorListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DoctorsListActivity extends BaseActivity implements DoctorListView {

    /**
     * Filled only by onSuccess and read by the confirm dialog's buttons by position.
     */
    private ArrayList<Doctor> doctorsArrayList = new ArrayList<>();
    /**
     * The adapter's backing list and the paging offset: its size becomes the "start" of the next
     * request, and onCallTapped reads it by position.
     */
    private ArrayList<Coordinator> coordinatorArrayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private DoctorlistPresenter doctorlistPresenter;
    private CoordinatorListAdapter coordinatorListAdapter;
    private EditText editSearch;
    private TextView textName, textIdnum;
    private ImageView patientImage;
    private MaterialButton btnReturn;
    private TextView txtHour, txtMinutes,txtSeconds, hours,minutes,seconds,hourTens,minuteTens,secondTens;
    private Button btnFinish ;
    private String sec, hour, min;
    private ChipGroup chipGroupFilters;
    /**
     * Sent as search_type and search_string with every page request.
     */
    private String filterType = "doctorname";
    private String searchString = "";
    /**
     * True from setDatas until onSuccess, onSuccessFetchCoordinator or onError; while true,
     * scrolling asks for no more pages.
     */
    private boolean isLoading = false;
    private CardUser cardUser;
    private Appointment appointment;
    private String technicianId;
    private String technicianName;
    private String patientName;
    private String followupId;
    private BroadcastReceiver broadcastReceiver;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctors_list);
        // The appointment held by the app instance is the default; an "appointment" extra in the
        // intent replaces it.
        appointment = TiaPerpheralApp.getInstance().getAppointment();
        setToolBar(getResources().getString(R.string.doctor_directory));
        setNavigationDrawer();
        // Makes sure the socket is up, since Finish sends the technician leave request through it.
        if (!SocketConnection.isConnected()) {
            SocketConnection.connect();
        }
        if (getIntent().hasExtra("appointment")) {
            appointment = getIntent().getParcelableExtra("appointment");
        }
        if (getIntent().hasExtra("patient_details")) {
            cardUser = getIntent().getParcelableExtra("patient_details");
        }
        initViews();
        initControls();
        // Loads the first page without paging, so the list is replaced rather than appended.
        if (!isLoading) {
            setDatas(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver registered here is unregistered in onStop.
        registerReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so it is active only while the screen is in
        // the foreground.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

    private void initViews() {
        textName = findViewById(R.id.text_name);
        textIdnum = findViewById(R.id.text_id_num);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        patientImage = findViewById(R.id.image_patient);
        // The patient name and card number are shown only when an appointment exists; otherwise
        // the layout's defaults stay.
        patientImage.setImageBitmap(Session.getPatientImage());
        if (appointment != null) {
            textName.setText(appointment.getPatientName());
            textIdnum.setText(appointment.getPatient_card_no());
        }
        btnReturn = findViewById(R.id.btnReturn);
        txtHour = findViewById(R.id.hou);
        hours = findViewById(R.id.txtHour);
        minutes = findViewById(R.id.txtMin);
        seconds = findViewById(R.id.txtSec);
        hourTens = findViewById(R.id.text1);
        minuteTens = findViewById(R.id.text2);
        secondTens = findViewById(R.id.text3);
        btnFinish = findViewById(R.id.btn_finish);
        new SimpleDateFormat("HH:mm a");
        // The handler is made on the main thread, so updateTime touches views on the UI thread.
        // The runnable reposts itself every 1000 ms after its first run, until onDestroy.
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTime();
                handler.postDelayed(this, 1000);
            }

            private void updateTime() {
                Calendar cal= Calendar.getInstance();
                // Padding to two digits guarantees that charAt(0) and charAt(1) exist. For
                // 9:05:07, "09", "05" and "07" put tens 0, 0, 0 in hourTens, minuteTens and
                // secondTens and units 9, 5, 7 in hours, minutes and seconds.
                hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
                min = String.format("%02d", cal.get(Calendar.MINUTE));
                sec = String.format("%02d", cal.get(Calendar.SECOND));
                hourTens.setText(String.valueOf(hour.charAt(0)));
                minuteTens.setText(String.valueOf(min.charAt(0)));
                secondTens.setText(String.valueOf(sec.charAt(0)));
                hours.setText(String.valueOf(hour.charAt(1)));
                minutes.setText(String.valueOf(min.charAt(1)));
                seconds.setText(String.valueOf(sec.charAt(1)));

                Log.d("timer", String.valueOf(sec));
            }
        });
    }


    private void initControls() {
        doctorlistPresenter = new DoctorlistPresenter(this);
        // Tapping call marks the session as a call to a doctor and starts MeetingActivity as the
        // caller, passing the tapped coordinator's user id and name and the session patient id.
        // Tapping queue does nothing.
        coordinatorListAdapter = new CoordinatorListAdapter(this, coordinatorArrayList, new CoordinatorListAdapter.CoordinatorListEventListener() {
            @Override
            public void onCallTapped(int position) {
                Session.setCallToDoctor(true);
                Intent intent = new Intent(DoctorsListActivity.this, MeetingActivity.class);
                intent.putExtra("isInitiater", true);
                intent.putExtra("callFromEmergency", false);
                intent.putExtra("doctorId", coordinatorArrayList.get(position).getCoordinator_user_id());
                intent.putExtra("doctorName", coordinatorArrayList.get(position).getCoordinator_name());
                intent.putExtra("patientId", Session.getPatientId());
                startActivity(intent);
            }

            @Override
            public void onQueueTapped(int position) {
            }
        });
        recyclerView.setAdapter(coordinatorListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Asks for the next page only on a downward scroll that reaches the last item.
                // With 10 items, 6 on screen and the first visible at position 4, 6 + 4 = 10 >=
                // 10, so setDatas(true) runs with start "10".
                int visibleItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getChildCount();
                int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (dy > 0 && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount && !isLoading) {
                    setDatas(true);
                }
            }
        });

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DoctorsListActivity.this, AppointmentListActivity.class);
                // Tells the socket server the technician is leaving this allocation before going
                // back to the appointment list. Without an appointment there is none to leave.
                if (appointment != null)
                    SocketConnection.technicianLeaveRequest(appointment.getAllocation_id(), Session.getUserId(), Session.getUserName(),appointment.getPatientId());
                startActivity(intent);
            }
        });
    }

    /**
     * Asks about the doctor at the given position. Yes opens AppointmentListActivity flagged as an
     * emergency call; No marks a call to a doctor and opens CallConfirmationActivity as the
     * caller. Both pass the doctor's user id and name.
     */
    private void showConfirmDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_patient, null);
        builder.setView(view);
        final Dialog dialog = builder.create();
        // A transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        dialog.show();

        MaterialButton btnYes, btnNo;

        btnYes = view.findViewById(R.id.btnYes);
        btnNo = view.findViewById(R.id.btnNo);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog before leaving; both buttons read doctorsArrayList at the time
                // of the click, not when the dialog opened.
                dialog.hide();
                Intent intent = new Intent(DoctorsListActivity.this, AppointmentListActivity.class);
                intent.putExtra("callEmergency", true);
                intent.putExtra("doctorId", doctorsArrayList.get(position).getDoctorUserId());
                intent.putExtra("doctorName", doctorsArrayList.get(position).getName());

                startActivity(intent);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.hide();
                Session.setCallToDoctor(true);
                Intent intent = new Intent(DoctorsListActivity.this, CallConfirmationActivity.class);
                intent.putExtra("isInitiater", true);
                intent.putExtra("callFromEmergency", false);
                intent.putExtra("doctorId", doctorsArrayList.get(position).getDoctorUserId());
                intent.putExtra("doctorName", doctorsArrayList.get(position).getName());

                startActivity(intent);
            }
        });
    }

    /**
     * Requests 10 entries with the current filter and search text. isLoading is set first and
     * cleared when the request succeeds or fails. With 20 coordinators held, start is "20".
     */
    private void setDatas(boolean paginate) {
        isLoading = true;
        HashMap<String, String> datamap = new HashMap<String, String>();
        datamap.put("user_id", Session.getUserId());
        datamap.put("search_type", filterType);
        datamap.put("search_string", searchString);
        datamap.put("start", String.valueOf(coordinatorArrayList.size()));
        datamap.put("limit", "10");
        doctorlistPresenter.fetchCoordinatorList(datamap, paginate);
    }

    /**
     * The receiver only reads the action and handles none of them.
     */
    private void registerReceivers() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "100113":
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("100113");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onSuccess(ArrayList<Doctor> doctorArray, boolean paginate) {
        // A page is appended to the list; a non-paged result replaces it.
        if (paginate) {
            doctorsArrayList.addAll(doctorArray);
        } else {
            doctorsArrayList = doctorArray;
        }
        isLoading = false;
    }

    @Override
    public void onSuccessFetchCoordinator(ArrayList<Coordinator> coordinatorList, boolean paginate) {
        // A paged result is appended; otherwise the field points at the new list, which is then
        // given to the adapter so later taps and offsets use it.
        if (paginate) {
            coordinatorArrayList.addAll(coordinatorList);
        } else {
            coordinatorArrayList = coordinatorList;
        }
        isLoading = false;
        coordinatorListAdapter.update(coordinatorArrayList);
    }

    @Override
    public void onError(String error) {
        // Clearing the flag lets the next scroll try the page again.
        isLoading = false;
        showToast(error);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded because the receiver exists only once onStart has run.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending clock runnable, which would otherwise keep reposting itself after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onfinishedAssesment() {
        Intent intent = new Intent(this, AppointmentListActivity.class);
        // With CLEAR_TOP, an AppointmentListActivity already in the back stack is brought forward
        // and the activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
