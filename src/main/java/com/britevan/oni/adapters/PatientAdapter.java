/*
 * Lists patients in a RecyclerView, one list_item_patients row each, showing name, FIN and MRN.
 * onBindViewHolder fills the row from the patient at the bound position and passes taps on the row
 * body, through an OnSingleClickListener, to ClickListener with that position. update replaces the
 * list reference without calling a notify method.
 */
package com.britevan.oni.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.Patient;
import com.britevan.oni.utilities.OnSingleClickListener;

import java.util.ArrayList;

public class PatientAdapter extends RecyclerView.Adapter<PatientAdapter.EventHolder> {
    private ArrayList<Patient> patientArrayList;
    private ClickListener eventActions;

    public PatientAdapter(ArrayList<Patient> patientArrayList, ClickListener events) {
        this.patientArrayList = patientArrayList;
        this.eventActions = events;

    }

    @Override
    public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_patients, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EventHolder holder, final int position) {
       // The same position argument that selects the patient here is also captured for the tap
       // callback.
       final Patient patient = patientArrayList.get(position);
        holder.bodyLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {

                eventActions.onItemTapped(position);
            }
        });
        // An empty name shows Unknown. getPatientName must not return null, because contentEquals
        // called on null throws NullPointerException.
        holder.patientName.setText(patient.getPatientName().contentEquals("") ? "Unknown" : patient.getPatientName());
        // A leading space separates each value from its label in the row; string concatenation
        // would render a null FIN or MRN as the text null.
        holder.patientFin.setText(" "+patient.getFin());
        holder.patientMrn.setText(" "+patient.getMrn());
    }


    @Override
    public int getItemCount() {
        return patientArrayList.size();
    }

    public void update(ArrayList<Patient> patientArrayList) {
        this.patientArrayList = patientArrayList;

    }


    /**
     * The host receives the tapped position and looks the patient up in the list it last passed
     * in.
     */
    public interface ClickListener {
        void onItemTapped(int pos);

    }


    public class EventHolder extends RecyclerView.ViewHolder {
        TextView  patientName, patientFin,patientMrn;
        RelativeLayout bodyLayout;

        public EventHolder(View view) {
            super(view);
            bodyLayout = view.findViewById(R.id.bodyLayout);
            patientName = view.findViewById(R.id.textPatientName);
            patientFin = view.findViewById(R.id.patientFin);
            patientMrn = view.findViewById(R.id.patientMrn);


        }
    }
}
