/*
 * Shows the appointments for one day picked on a compact calendar, with the user's name, card
 * reader id and photo taken from Session. currentDate starts as today and is fetched through
 * AppointmentListPresenter on every resume and day tap. The presenter answers through
 * onFetchAppointmentList, which refills the list the adapter holds. Tapping an appointment stores
 * it in the app object, and its patient and allocation ids in Session, before
 * ThaiCardReaderActivity opens.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.adapters.AppointmentRecyclerAdapter;
import com.britevan.oni.adapters.BaseRecyclerAdapter;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.CardUser;
import com.britevan.oni.presenters.AppointmentListPresenter;
import com.britevan.oni.views.AppointmentsView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity that shows the appointment list for the selected calendar day.
 */

public class AppointmentListActivity extends BaseActivity implements AppointmentsView {
    private String Tag = "";
    private CompactCalendarView compactCalendarView;
    private TextView fromDate, toDate, username, cardreaderid, txtMonth, txtNoData;
    private ProgressBar progressBar;
    private RecyclerView appointmentsRecyclerView;
    private EditText autoCompleteTextView;
    /**
     * The adapter is built over this same list object, so results must be copied into it rather
     * than assigned as a new list.
     */
    private ArrayList<Appointment> appointmentArrayList = new ArrayList<>();
    private String input, month;
    private AppointmentRecyclerAdapter adapter;
    private AppointmentListPresenter presenter;

    private CardUser cardUser;
    private LinearLayout dateLayout, dateHeaderLayout, layoutDateSelection;
    private ChipGroup chipGroup;
    private FloatingActionButton fabNew;
    private TextView txtViewDate, txtToday;
    private ImageView imgDateLeft, imgDateRight, dateSearchBtn;
    private String currentDate, startMonth;
    private Bitmap bmap;
    private String serachFilter = "";
    private String name, location, uid;
    private ImageView imagePhoto;
    private CardView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_list);
        setToolBar(getResources().getString(R.string.patient_rounding_list));
        setNavigationDrawer();
        initViews();
        // Created after initViews, which is still safe because its listeners use the presenter
        // only on taps, and onResume runs after onCreate.
        presenter = new AppointmentListPresenter(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches the selected day each time the screen returns, and registers the connection
        // receiver that onPause removes.
        presenter.fetchAppointmentsList(currentDate);
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

    private void initViews() {
        serachFilter = getResources().getString(R.string.patient_name_text);
        username = findViewById(R.id.user_name);
        cardreaderid = findViewById(R.id.card_reader_id);
        txtNoData = findViewById(R.id.txtNoData);
        compactCalendarView = findViewById(R.id.compactcalendar_view);
        appointmentsRecyclerView = findViewById(R.id.recycler_appointment_list);
        progressBar = findViewById(R.id.progressBar);
        txtMonth = findViewById(R.id.txt_month);
        imagePhoto = findViewById(R.id.image_photo);
        imagePhoto.setImageBitmap(Session.getTechnicianImage());
        username.setText(Session.getUserName());
        cardreaderid.setText(Session.getCardReaderId());
        // This starting value is zero padded, in the form yyyy-MM-dd.
        currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        startMonth = new SimpleDateFormat("MMMM").format(new Date());
        txtMonth.setText(startMonth);
        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateClicked);
                int year = cal.get(Calendar.YEAR);
                Log.d(Tag, "Month was scrolled to: " + dateClicked);
                // Unlike the starting value, this is built without zero padding: a tap on day 5 of
                // month 3 gives yyyy-3-5, not yyyy-03-05.
                currentDate = (cal.get(Calendar.YEAR)) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                presenter.fetchAppointmentsList(currentDate);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Scrolling changes only the month label; currentDate and the list stay on the
                // last tapped day.
                month = new SimpleDateFormat("MMMM").format(firstDayOfNewMonth);
                txtMonth.setText(month);

            }
        });

        appointmentsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                appointmentsRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        appointmentsRecyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new AppointmentRecyclerAdapter(appointmentArrayList, this);
        appointmentsRecyclerView.setAdapter(adapter);

        adapter.setItemSelectedListener(new BaseRecyclerAdapter.ItemSelectedListener<Appointment>() {
            @Override
            public void onItemSelected(Appointment appointment) {
                Intent intent = new Intent(AppointmentListActivity.this, ThaiCardReaderActivity.class);
                // CLEAR_TOP reuses an existing card reader screen in the task and closes anything
                // above it, instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TiaPerpheralApp.getInstance().setAppointment(appointment);
                // The appointment is stored even when null, but the Session ids are updated only
                // for a real appointment, so a null keeps the previous ids.
                if (appointment != null) {
                    Session.setPatientId(appointment.getPatientId());
                    Session.setAllocationId(appointment.getAllocation_id());
                }

                AppointmentListActivity.this.startActivity(intent);
            }
        });

    }

    @Override
    public void onFetchAppointmentList(ArrayList<Appointment> appointments) {
        hideLoading();
        // An empty result hides the list and shows the no-data text; otherwise the reverse.
        if (appointments.size() > 0) {
            appointmentsRecyclerView.setVisibility(View.VISIBLE);
            txtNoData.setVisibility(View.GONE);
        } else {
            txtNoData.setVisibility(View.VISIBLE);
            appointmentsRecyclerView.setVisibility(View.GONE);
        }
        // Cleared and refilled in place, then notifyDataSetChanged redraws every row, because the
        // adapter keeps a reference to this list.
        appointmentArrayList.clear();
        appointmentArrayList.addAll(appointments);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onError(String errorMessage) {

        showToast(errorMessage);
    }


    /**
     * Parses the view's text as dd-MM-yyyy, adds flag days (a negative flag goes back) and writes
     * the result in the same pattern. Calendar carries over month ends, so 31-01-yyyy with flag 1
     * becomes 01-02-yyyy. Text that fails to parse leaves the view unchanged and only prints the
     * trace.
     */
    public void dateChange(int flag, TextView txtViewDate) {
        SimpleDateFormat input = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date fromDate = input.parse(txtViewDate.getText().toString());
            Calendar c = Calendar.getInstance();
            c.setTime(fromDate);
            c.add(Calendar.DATE, flag);
            txtViewDate.setText(input.format(c.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
