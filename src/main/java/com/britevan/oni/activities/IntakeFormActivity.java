/*
 * Shows three intake parts one at a time in a single container and saves each through one set of
 * button handlers. steps holds the fragments and step is the index of the one shown. Each button
 * records its action in pendingAction and calls saveStep. saveStep hands the shown sub-form this
 * activity as its callback. onSaved then acts on the stored action, so a save that ends later
 * still moves, closes or continues correctly.
 */
package com.britevan.oni.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.britevan.oni.R;
import com.britevan.oni.fragments.MasterFamilyHistoryFragment;
import com.britevan.oni.fragments.SubRaceFragment;
import com.britevan.oni.fragments.SubWorkerCompensationFragment;
import com.britevan.oni.views.IntakeFormCallback;
import com.britevan.oni.views.IntakeSubFormCallback;

/**
 * The intake form: family history, race and workers' compensation, one after the other. Each save
 * button saves the shown part, then goes to the next part, closes the form, or continues to the
 * problems review. The family history part saves each relation from its own dialog and has its
 * own buttons; the bar here serves the two sub-forms.
 */
public class IntakeFormActivity extends BaseActivity implements IntakeFormCallback, IntakeSubFormCallback {
    /**
     * Action codes kept in pendingAction between a button tap and onSaved.
     */
    private static final int NEXT = 0;
    private static final int CLOSE = 1;
    private static final int CONTINUE = 2;

    /**
     * Index 0 is family history, 1 race, 2 workers' compensation; the same instances are reused
     * each time a part is shown again.
     */
    private Fragment[] steps;
    private int step;
    /**
     * Set before the save starts because the result only arrives later, in onSaved.
     */
    private int pendingAction;
    private LinearLayout buttonBar;
    private Button btnSaveNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intake_form);
        setToolBar(getString(R.string.intake_form));
        setNavigationDrawer();
        initConnectionStatusViews();
        buttonBar = findViewById(R.id.layout_sub_form_buttons);
        btnSaveNext = findViewById(R.id.btn_save_next);
        btnSaveNext.setOnClickListener(view -> onSaveNextButtonTapped());
        findViewById(R.id.btn_save_close).setOnClickListener(view -> onSaveCloseButtonTapped());
        findViewById(R.id.btn_save_continue).setOnClickListener(view -> onSaveAndContinueButtonTapped());
        steps = new Fragment[]{new MasterFamilyHistoryFragment(), new SubRaceFragment(), new SubWorkerCompensationFragment()};
        showStep(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the connection receiver is only active while
        // the screen is in front.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

    private void showStep(int index) {
        step = index;
        // With three steps, step 0 hides the whole bar, since family history has its own buttons.
        buttonBar.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
        // Save & Next shows only before the last step: on step 2, 2 < 2 is false, so it is hidden.
        btnSaveNext.setVisibility(step < steps.length - 1 ? View.VISIBLE : View.GONE);
        // replace swaps whatever fragment is in the container for the chosen one.
        getSupportFragmentManager().beginTransaction().replace(R.id.intake_container, steps[step]).commit();
    }

    private void saveStep(int action) {
        pendingAction = action;
        // The type of the shown fragment picks its save method; family history has nothing to save
        // here, so onSaved runs at once.
        if (steps[step] instanceof SubRaceFragment) {
            ((SubRaceFragment) steps[step]).saveRaceFields(this);
        } else if (steps[step] instanceof SubWorkerCompensationFragment) {
            ((SubWorkerCompensationFragment) steps[step]).saveWorkerCompensationFields(this);
        } else {
            onSaved();
        }
    }

    @Override
    public void onSaveCloseButtonTapped() {
        saveStep(CLOSE);
    }

    @Override
    public void onSaveAndContinueButtonTapped() {
        saveStep(CONTINUE);
    }

    @Override
    public void onSaveNextButtonTapped() {
        saveStep(NEXT);
    }

    @Override
    public void onSaved() {
        // NEXT on the last step matches no branch and does nothing; the bound check keeps step + 1
        // inside steps.
        if (pendingAction == NEXT && step < steps.length - 1) {
            showStep(step + 1);
        } else if (pendingAction == CLOSE) {
            finish();
        } else if (pendingAction == CONTINUE) {
            // The preview opens on top without finishing this activity.
            startActivity(new Intent(this, PreviewProblemsActivity.class));
        }
    }
}
