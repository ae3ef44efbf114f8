/*
 * Lists a patient's marked pain images and links to the screens before and after it. The list is
 * fetched from PainScalePresenter on create, and again when PainScaleActivity returns RESULT_OK
 * for request code 2. The presenter replies through onFetchMarkedImages or onErrorImage, and each
 * of these hides the loading indicator. The appointment and patient_details extras from the
 * incoming intent are passed on to the return and continue screens when present.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britevan.oni.R;
import com.britevan.oni.Sessions.Session;
import com.britevan.oni.adapters.PainScaleRecyclerAdapter;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.models.CardUser;
import com.britevan.oni.models.MarkedImage;
import com.britevan.oni.presenters.PainScalePresenter;
import com.britevan.oni.views.PainScaleView;

import java.util.ArrayList;

public class PainScaleHistoryActivity extends BaseActivity implements PainScaleView {
    private RecyclerView markedImageList;
    private PainScaleRecyclerAdapter adapter;
    /**
     * This is the backing list given to the adapter. It is refilled in place, so the adapter keeps
     * using the same object.
     */
    private ArrayList<MarkedImage> markedImageArrayList = new ArrayList<>();
    private PainScalePresenter presenter;
    private FloatingActionButton fabNew;
    private Appointment appointment;
    private CardUser cardUser;
    private Button btnContinue,btnReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pain_scale_history);
        setToolBar(getResources().getString(R.string.marked_images));
        setNavigationDrawer();
        presenter = new PainScalePresenter(this);
        initViews();
        initConnectionStatusViews();
        showLoading(PainScaleHistoryActivity.this, getResources().getString(R.string.msg_please_wait));
        // Session.getPatientId supplies the patient. The loading indicator shown just above stays
        // until a presenter callback hides it.
        presenter.fetchMarkedImages(Session.getPatientId());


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


        // Both extras are optional. A missing one stays null and is then left off the outgoing
        // intents.
        if (getIntent().hasExtra("appointment")) {
            appointment = getIntent().getParcelableExtra("appointment");

        }
        if (getIntent().hasExtra("patient_details")) {
            cardUser = getIntent().getParcelableExtra("patient_details");
        }
        markedImageList = findViewById(R.id.recycler_markedImage_history);
        fabNew = findViewById(R.id.fab_new);
        btnContinue = findViewById(R.id.btn_continue);
        btnReturn = findViewById(R.id.btn_return);


        btnReturn.setOnClickListener(view -> {

            Intent intent = new Intent(this, PatientHistoryActivity.class);
            // If a PatientHistoryActivity is already in the task, CLEAR_TOP finishes the
            // activities above it rather than adding another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appointment != null) {
                intent.putExtra("appointment", appointment);
            }
            if (cardUser != null) {
                intent.putExtra("patient_details", cardUser);
            }
            startActivity(intent);
        });
        btnContinue.setOnClickListener(view -> {

            Intent intent = new Intent(this, IntakeFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appointment != null) {
                intent.putExtra("appointment", appointment);
            }
            if (cardUser != null) {
                intent.putExtra("patient_details", cardUser);
            }
            startActivity(intent);
        });
        fabNew.setOnClickListener(view -> {
            Intent intent = new Intent(this, PainScaleActivity.class);
            // Request code 2 is the value onActivityResult checks to decide whether to reload.
            startActivityForResult(intent, 2);
        });
        markedImageList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PainScaleRecyclerAdapter(markedImageArrayList, this);
        markedImageList.setAdapter(adapter);
    }

    @Override
    public void onFetchMarkedImages(ArrayList<MarkedImage> markedImages) {
        hideLoading();
        // Clearing and then adding replaces the previous contents completely, so repeated fetches
        // do not duplicate rows.
        markedImageArrayList.clear();
        markedImageArrayList.addAll(markedImages);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onErrorImage(String errorMessage) {
        // On error the list keeps whatever it last showed.
        hideLoading();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A PainScaleActivity closed with Back returns RESULT_CANCELED, so no reload happens in
        // that case.
        if (resultCode == RESULT_OK && requestCode == 2) {
            showLoading(PainScaleHistoryActivity.this, getResources().getString(R.string.msg_please_wait));
            presenter.fetchMarkedImages(Session.getPatientId());
        }
    }
}
