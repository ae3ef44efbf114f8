/*
 * Lists active medications, one row per IntakeMedication showing name, form, strength, quantity,
 * notes, refills and start date. Three controls per row report to a ClickListener with the row
 * index: the row itself, a delete button and a sig button. The caller owns the list and passes a
 * new one to update, which rebinds all rows.
 */
package com.britevan.oni.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.IntakeMedication;

import java.util.ArrayList;

public class IntakeActiveMedicationListAdapter extends RecyclerView.Adapter<IntakeActiveMedicationListAdapter.EventHolder> {
    /**
     * Held by reference; onBindViewHolder looks entries up in it and getItemCount reports its
     * size.
     */
    private ArrayList<IntakeMedication> intakeMedicationArrayList;
    private ClickListener clickListener;

    public IntakeActiveMedicationListAdapter(ArrayList<IntakeMedication> intakeMedicationArrayList, ClickListener clickListener) {
        this.intakeMedicationArrayList = intakeMedicationArrayList;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_intake_active_medications, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EventHolder holder, int position) {
        // Every field is set on each bind because holders are reused, so no text from an earlier
        // row survives.
        IntakeMedication intakeMedication = intakeMedicationArrayList.get(holder.getAdapterPosition());

        holder.medicationName.setText(intakeMedication.getMedicineName());

        holder.form.setText(intakeMedication.getForm());
        holder.strength.setText(intakeMedication.getStrength());
        holder.quantity.setText(intakeMedication.getQuantity());
        holder.patientNote.setText(intakeMedication.getNotes());
        holder.refill.setText(intakeMedication.getRefills());
        holder.startDate.setText(intakeMedication.getStart_date());

        // All three listeners capture the bind-time position; after items are removed, rows keep
        // their old index until they are rebound, and update rebinds all of them.
        holder.medicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemTapped(position);
            }
        });

        // Delete only reports the index; the list itself is not changed here.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {clickListener.onItemDeleteTapped(position);
            }
        });

        // The sig button reports the same index as a row tap but through its own callback, so the
        // receiver can tell the two apart.
        holder.sigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onSigButtonTapped(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return intakeMedicationArrayList.size();
    }

    /**
     * Replaces the list reference and rebinds every row, so passing the same list after editing it
     * in place also redraws the changes.
     */
    public void update(ArrayList<IntakeMedication> intakeMedicationArrayList) {
        this.intakeMedicationArrayList = intakeMedicationArrayList;
        notifyDataSetChanged();
    }

    /**
     * Views are looked up once and kept in final fields, so a layout lacking one of these ids
     * leaves that field null and its bind call fails.
     */
    public class EventHolder extends RecyclerView.ViewHolder {

        private final LinearLayout medicationLayout;
        private final TextView medicationName;

        private final TextView form;
        private final TextView strength;
        private final TextView quantity;
        private final TextView patientNote;
        private final TextView refill;
        private final TextView startDate;

        private final ImageButton deleteButton;
        private final Button sigButton;

        public EventHolder(@NonNull View view) {
            super(view);
            medicationLayout = view.findViewById(R.id.medicationLayout);
            medicationName = view.findViewById(R.id.medicationName);

            sigButton = view.findViewById(R.id.sigButton);
            deleteButton = view.findViewById(R.id.deleteButton);

            form = view.findViewById(R.id.form);
            strength = view.findViewById(R.id.strength);
            quantity = view.findViewById(R.id.quantity);
            patientNote = view.findViewById(R.id.patientNote);
            refill = view.findViewById(R.id.refill);
            startDate = view.findViewById(R.id.startDate);
        }
    }

    /**
     * Each method receives the adapter position of the row whose control was tapped.
     */
    public interface ClickListener {
        void onItemTapped(int position);
        void onItemDeleteTapped(int position);
        void onSigButtonTapped(int position);
    }
}
