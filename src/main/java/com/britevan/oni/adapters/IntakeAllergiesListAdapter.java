/*
 * Lists allergy entries, each row showing the medicine name, reaction and status, and reports a
 * row tap or a delete tap by index to a ClickListener. The adapter keeps only a reference to the
 * caller's list; update swaps it and redraws all rows.
 */
package com.britevan.oni.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.IntakeAllergy;

import java.util.ArrayList;

public class IntakeAllergiesListAdapter extends RecyclerView.Adapter<IntakeAllergiesListAdapter.EventHolder> {
    /**
     * Binds and the item count both read this list, so changing it without a notify call leaves
     * the shown rows out of date.
     */
    private ArrayList<IntakeAllergy> intakeAllergyArrayList;
    private ClickListener clickListener;

    public IntakeAllergiesListAdapter(ArrayList<IntakeAllergy> intakeAllergyArrayList, ClickListener clickListener) {
        this.intakeAllergyArrayList = intakeAllergyArrayList;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_intake_allergy, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EventHolder holder, int position) {
        // During a normal bind the holder's adapter position equals position, so both pick the
        // same entry.
        IntakeAllergy intakeAllergy = intakeAllergyArrayList.get(holder.getAdapterPosition());

        holder.medicationName.setText(intakeAllergy.getMedicineName());

        holder.reaction.setText(intakeAllergy.getReaction());
        holder.status.setText(intakeAllergy.getStatus());

        // The row and delete listeners are replaced on each bind, so a recycled holder reports the
        // index of the row it now shows.
        holder.medicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemTapped(position);
            }
        });

        // Only the index is reported; the list itself is not changed here.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {clickListener.onItemDeleteTapped(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return intakeAllergyArrayList.size();
    }

    /**
     * Accepts any list, and an empty one shows no rows.
     */
    public void update(ArrayList<IntakeAllergy> intakeAllergyArrayList) {
        this.intakeAllergyArrayList = intakeAllergyArrayList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once when the holder is created so that binds only set text and
     * listeners.
     */
    public class EventHolder extends RecyclerView.ViewHolder {

        private final LinearLayout medicationLayout;
        private final TextView medicationName;

        private final TextView reaction;
        private final TextView status;

        private final ImageButton deleteButton;

        public EventHolder(@NonNull View view) {
            super(view);
            medicationLayout = view.findViewById(R.id.medicationLayout);
            medicationName = view.findViewById(R.id.medicationName);

            deleteButton = view.findViewById(R.id.deleteButton);

            reaction = view.findViewById(R.id.reaction);
            status = view.findViewById(R.id.status);
        }
    }

    /**
     * Row taps and delete taps arrive through separate callbacks, each with the row index.
     */
    public interface ClickListener {
        void onItemTapped(int position);
        void onItemDeleteTapped(int position);
    }
}
