/*
 * Lists patients on top of BaseRecyclerAdapter in list_item_patient rows showing full name, MRN,
 * gender and date of birth, each prefixed with its label from string resources. The row is shaded
 * when the patient is marked selected.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.britevan.oni.R;
import com.britevan.oni.models.Patient;

import java.util.ArrayList;

public class PatientRecyclerAdapter extends BaseRecyclerAdapter<Patient> {

    public PatientRecyclerAdapter(ArrayList<Patient> items, Context context) {
        super(items, context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_patient;
    }

    @Override
    public RecyclerViewHolder createViewHolder(View view) {
        return new PatientRecyclerViewHolder(view);
    }

    private class PatientRecyclerViewHolder extends RecyclerViewHolder<Patient> {
        TextView patientName, mrn, gender, dob;

        public PatientRecyclerViewHolder(View itemView) {
            super(itemView);
            patientName = itemView.findViewById(R.id.text_patient_name);
            mrn = itemView.findViewById(R.id.text_mrn);
            gender = itemView.findViewById(R.id.text_gender);
            dob = itemView.findViewById(R.id.text_dob);
        }

        @Override
        public void setItem(Patient patient, int position) {
            // First and last name are joined with one space, so an empty last name leaves a
            // trailing space.
            patientName.setText(patient.getPatientName() + " " + patient.getLastName());
            mrn.setText(mContext.getResources().getString(R.string.mrn) + " " + patient.getMrn());
            gender.setText(mContext.getResources().getString(R.string.gender) + " " + patient.getGender());
            dob.setText(mContext.getResources().getString(R.string.dob) + " " + patient.getDob());
            // The background is set on both branches, so a recycled row loses the shade of a
            // previously selected patient: selected rows use transparent_dark and all others
            // white.
            itemView.setBackgroundColor(ContextCompat.getColor(mContext, patient.isSelected() ? R.color.transparent_dark : R.color.white));

        }
    }

}
