/*
 * Shows family members in a RecyclerView, one row per entry with relationship, name and status,
 * and reports taps on a row's relation layout to a ClickListener given at construction. The caller
 * owns the list: the adapter stores only the reference, and update swaps in a new list and redraws
 * every row.
 */
package com.britevan.oni.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.FamilyMember;

import java.util.ArrayList;

public class FamilyHistoryListAdapter extends RecyclerView.Adapter<FamilyHistoryListAdapter.EventHolder> {
    /**
     * Read by every bind and by getItemCount and replaced wholesale by update, so a caller that
     * edits this list in place must still call a notify method for the rows to change.
     */
    private ArrayList<FamilyMember> familyHistoryArrayList;
    private ClickListener clickListener;

    public FamilyHistoryListAdapter(ArrayList<FamilyMember> familyHistoryArrayList, ClickListener clickListener) {
        this.familyHistoryArrayList = familyHistoryArrayList;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_family_history, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EventHolder holder, int position) {
        // Reads the entry at the holder's adapter position, while the click listener below reports
        // the position argument captured at bind time; during a normal bind the two are equal.
        FamilyMember familyHistory = familyHistoryArrayList.get(holder.getAdapterPosition());

        holder.relationTextView.setText(familyHistory.getRelationship());
        holder.nameTextView.setText(familyHistory.getName());
        holder.statusTextView.setText(familyHistory.getStatus());

        holder.relationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes only the index, so the receiver must look it up in the same list this
                // adapter was last given.
                clickListener.onItemTapped(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return familyHistoryArrayList.size();
    }

    public void update(ArrayList<FamilyMember> familyHistoryArrayList) {
        this.familyHistoryArrayList = familyHistoryArrayList;
        // notifyDataSetChanged rebinds all rows without item animations, which fits a whole-list
        // swap of any size; an empty list shows zero rows.
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once at creation so that each bind avoids repeated findViewById
     * lookups.
     */
    public class EventHolder extends RecyclerView.ViewHolder {
        TextView relationTextView;
        TextView nameTextView;
        TextView statusTextView;
        LinearLayout relationLayout;

        public EventHolder(@NonNull View view) {
            super(view);
            relationLayout = view.findViewById(R.id.relationLayout);
            relationTextView = view.findViewById(R.id.relation);
            nameTextView = view.findViewById(R.id.name);
            statusTextView = view.findViewById(R.id.status);
        }
    }

    /**
     * Callback given at construction that receives the index of the tapped row.
     */
    public interface ClickListener {
        void onItemTapped(int position);
    }
}
