/*
 * Shows a patient list that is fetched over the socket connection, lets the user search it and
 * page through it by scrolling, and routes a tapped patient either back to the activity that
 * started this one or on to the history screen. Each request goes out through
 * SocketConnection.fetchPatientList, and its result comes back as a broadcast: "100000" reloads
 * the app-wide patient list and "100001" swaps in the search list, after which the adapter is
 * refreshed. The offset and loading fields are shared between the scroll listener, the search
 * paths and that receiver, and together they decide when another page may be requested.
 */
package com.britevan.oni.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.adapters.PatientAdapter;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Patient;
import com.britevan.oni.utilities.OnSingleClickListener;
import com.britevan.oni.utilities.Utils;

import java.util.ArrayList;

public class PatientSelectionActivity extends BaseActivity {

    /**
     * patientArray is the list the adapter shows. masterPatientArray is the app-wide list held by
     * reference. setupAdapter and the "100000" broadcast make patientArray a shallow clone of the
     * master, and the "100001" broadcast replaces it with the search list.
     */
    private ArrayList<Patient> patientArray, masterPatientArray;
    private PatientAdapter patientAdapter;
    private RecyclerView recyclerView;
    private TextView noPatientAvailable, searchBar;
    private BroadcastReceiver mReceiver;
    private ImageView skipButton;

    /**
     * Advances 10 per scroll page; every other fetch in this class sends "0" and resets it.
     */
    private int offset = 0;
    /**
     * Set to true when typing or scrolling sends a request, and cleared only by the "100000"
     * broadcast. While it is true, the scroll listener asks for no further pages.
     */
    private boolean loading = false;
    private int totalCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_selection);

        setToolBar(getResources().getString(R.string.emergency_patient_list));
        setNavigationDrawer();

        initControls();
        initConnectionStatusViews();
        setupAdapter();

        // The first page is requested with an empty search and offset "0". The boolean argument is
        // true for every fresh request in this class and false only for scroll pages.
        if (!SocketConnection.isConnected())
            SocketConnection.connect();
        SocketConnection.fetchPatientList("", true, "0");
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

    @Override
    protected void onStart() {
        super.onStart();
        // The list receiver lives from onStart to onStop, so list broadcasts sent while the
        // activity is stopped are not delivered to it. The separate register and unregister pair
        // in onResume and onPause belongs to the base activity.
        registerReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    private void initControls() {
        recyclerView = findViewById(R.id.recycler_view);
        noPatientAvailable = findViewById(R.id.noPatientAvailable);
        searchBar = findViewById(R.id.searchBar);
        skipButton = findViewById(R.id.skipButton);

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit restarts paging from the first page. Setting loading to true also
                // blocks scroll paging until the "100000" broadcast arrives.
                loading = true;
                offset = 0;
                SocketConnection.fetchPatientList(editable.toString(), true,"0");
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getChildCount();
                int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                int firstVisibleItemPosition =
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // This only fires when scrolling down and the last row is on screen. For example,
                // with 6 children visible, first visible position 4 and 10 items, 6 + 4 = 10 >=
                // 10, so the end has been reached.
                if (dy > 0) {
                    if (( visibleItemCount + firstVisibleItemPosition ) >= totalItemCount) {
                        if (!loading) {
                            // The offset grows before the bound check and stays grown even if no
                            // request is sent. The bound is the total count carried by the first
                            // patient of the app-wide list, parsed as an int. With a total of 25,
                            // offsets 10 and 20 are fetched, and 30 is not.
                            offset = offset + 10;
                            if (offset < Integer.parseInt(TiaPerpheralApp.getInstance().getPatientList().get(0).getTotalCount())) {
                                loading = true;
                                SocketConnection.fetchPatientList(searchBar.getText().toString(), false, String.valueOf(offset));
                            }
                        }
                    }
                }
            }
        });

        skipButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Utils.hideSoftKeyboard(PatientSelectionActivity.this);
                // Opened by the emergency screen: go back to it without a patient.
                if (getCallingActivity() != null) {
                    setResult(20001);
                    finish();
                    return;
                }
                // When this screen was not started for a result, it starts a call with emergency
                // flags and an empty patient id instead of picking a patient.
                Intent callConfirmationIntent = new Intent(PatientSelectionActivity.this, CallConfirmationActivity.class);
                callConfirmationIntent.putExtra("isInitiater", true);
                callConfirmationIntent.putExtra("callFromEmergency", true);
                callConfirmationIntent.putExtra("patientId", "");
                startActivity(callConfirmationIntent);
            }
        });
    }

    private ArrayList<Patient> filterPatientList(final String searchString) {
        if (searchString.isEmpty())
            return masterPatientArray;

        ArrayList<Patient> filteredList = (ArrayList<Patient>)Utils.filter(
                masterPatientArray,
                new Utils.Predicate<Patient>() {
                    @Override
                    public boolean apply(Patient patient) {
                        return (patient.getFin().contains(searchString) ||
                                patient.getMrn().contains(searchString) ||
                                patient.getfName().contains(searchString));
                    }
                });
        return filteredList;
    }

    ///////
    // UI
    ///////
    private void setupAdapter() {
        // clone() is shallow. The adapter gets its own ArrayList, but the Patient objects are
        // shared with the app-wide list.
        masterPatientArray = TiaPerpheralApp.getInstance().getPatientList();
        patientArray = (ArrayList<Patient>)masterPatientArray.clone();

        noPatientAvailable.setVisibility(patientArray.size() > 0 ? View.GONE : View.VISIBLE);
        patientAdapter = new PatientAdapter(patientArray, new PatientAdapter.ClickListener() {
            @Override
            public void onItemTapped(int position) {
                // Picked for the emergency screen: hand the patient back to it.
                if (getCallingActivity() != null) {
                    // Result code 20000 carries the chosen patient, while the skip button returns
                    // 20001 with no data. This lets the caller tell a pick apart from a skip.
                    setResult(20000, new Intent().putExtra("patient", (Parcelable) patientArray.get(position)));
                    finish();
                    return;
                }
                // The patient id is stored in the session for later screens. The patient object is
                // also passed under "emergency_patient", the same key that PatientUploadsActivity
                // reads.
                Session.setPatientId(patientArray.get(position).getId());
                Intent intent = new Intent(PatientSelectionActivity.this, PatientHistoryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("emergency_patient", (Parcelable) patientArray.get(position));
                startActivity(intent);
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(patientAdapter);
    }

    private void updatePatientlist() {
        // The empty-state label follows patientArray's size. The adapter then receives the current
        // list and redraws all of its rows.
        noPatientAvailable.setVisibility(patientArray.size() > 0 ? View.GONE : View.VISIBLE);
        patientAdapter.update(patientArray);
        patientAdapter.notifyDataSetChanged();
    }

    public void onSearchButtonTapped(View view) {
        // Blank or whitespace-only input is rejected with a toast. Otherwise the trimmed text is
        // sent from offset 0. Unlike typing, this path does not set loading.
        if (searchBar.getText().toString().trim().isEmpty()) {
            Toast.makeText(PatientSelectionActivity.this, getString(R.string.please_type_keyword_to_search), Toast.LENGTH_SHORT).show();
            return;
        }

        offset = 0;
        SocketConnection.fetchPatientList(searchBar.getText().toString().trim(), true,"0");

    }

    public void onBackButtonTapped(View view) {
        Utils.hideSoftKeyboard(this);
        finish();
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "100000":
                        // A fresh full list ends any pending load, so scroll paging can resume.
                        // The master reference is taken again and cloned for display.
                        loading = false;
                        masterPatientArray = TiaPerpheralApp.getInstance().getPatientList();
                        patientArray = (ArrayList<Patient>)masterPatientArray.clone();
                        updatePatientlist();
                        break;

                    case "100001":
                        // Search results replace the shown list directly, without a clone, and the
                        // master list is left as it was. An empty result shows a toast, and the
                        // label and adapter still update.
                        patientArray = TiaPerpheralApp.getInstance().getPatientSearchList();
                        if (patientArray.size() == 0)
                            Toast.makeText(PatientSelectionActivity.this, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                        updatePatientlist();
                        break;

                    default:
                        break;
                }
            }
        };

        // The receiver listens for exactly the two actions that the switch handles.
        IntentFilter filter = new IntentFilter("100000");
        filter.addAction("100001");
        registerReceiver(mReceiver, filter);
    }
}
