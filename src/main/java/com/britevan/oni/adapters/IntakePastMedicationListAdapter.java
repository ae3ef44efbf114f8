/*
 * Lists past medications in a RecyclerView, one list_item_intake_past_medications row per
 * IntakeMedication. onCreateViewHolder inflates the row, and EventHolder caches the row layout and
 * its six text fields. onBindViewHolder copies the medicine name, form, strength, route and start
 * and end dates into those fields unformatted. Tapping a row reports its position to
 * ClickListener, and update swaps the backing list and redraws every row.
 */
package com.britevan.oni.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.IntakeMedication;

import java.util.ArrayList;

public class IntakePastMedicationListAdapter extends RecyclerView.Adapter<IntakePastMedicationListAdapter.EventHolder> {
    private ArrayList<IntakeMedication> intakePastMedicationArrayList;
    private ClickListener clickListener;

    public IntakePastMedicationListAdapter(ArrayList<IntakeMedication> intakePastMedicationArrayList, ClickListener eventActions) {

        this.intakePastMedicationArrayList = intakePastMedicationArrayList;
        this.clickListener = eventActions;
    }

    @Override
    public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_intake_past_medications, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EventHolder holder, final int position) {
        final IntakeMedication intakePastMedication = intakePastMedicationArrayList.get(holder.getAdapterPosition());
        // The row listener is replaced on every bind, so a recycled row reports the position of
        // the item it now shows rather than the one it showed before.
        holder.medicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    clickListener.onItemTapped(position);

            }
        });
        holder.medicationName.setText(intakePastMedication.getMedicineName());
        holder.form.setText(intakePastMedication.getForm());
        holder.strength.setText(intakePastMedication.getStrength());
        holder.route.setText(intakePastMedication.getRouteName());
        // Both dates appear exactly as the model returns them, with no Utils.convertDate call such
        // as the insurance list uses for date of birth.
        holder.startDate.setText(intakePastMedication.getStart_date());
        holder.endDate.setText(intakePastMedication.getEndDate());



    }




    @Override
    public int getItemCount() {
        return intakePastMedicationArrayList.size();
    }

    public void update(ArrayList<IntakeMedication> intakePastMedicationArrayList) {
        this.intakePastMedicationArrayList = intakePastMedicationArrayList;
        notifyDataSetChanged();
    }


    public class EventHolder extends RecyclerView.ViewHolder {
        private final LinearLayout medicationLayout;
        private final TextView medicationName, form,strength,route,startDate,endDate;

        public EventHolder(View view) {
            super(view);
            medicationLayout = view.findViewById(R.id.medicationLayout);
            medicationName = view.findViewById(R.id.medicationName);
            form = view.findViewById(R.id.form);
            strength = view.findViewById(R.id.strength);
            route = view.findViewById(R.id.route);
            startDate = view.findViewById(R.id.startDate);
            endDate = view.findViewById(R.id.endDate);
        }
    }


    /**
     * Receives only the tapped row's position; the host resolves it against the list it last
     * passed in.
     */
    public interface ClickListener {
        void onItemTapped(int pos);

    }
}
