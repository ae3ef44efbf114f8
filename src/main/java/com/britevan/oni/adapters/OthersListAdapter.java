/*
 * Shows a list of OtherValue names in a RecyclerView, with edit and delete buttons on each row.
 * onCreateViewHolder inflates list_item_others and EventHolder caches its views. onBindViewHolder
 * sets the name and routes each button tap, with the row's position, to ClickListener. The host
 * turns that position back into an item through get and replaces the whole list through update,
 * which redraws all rows.
 */
package com.britevan.oni.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.OtherValue;

import java.util.ArrayList;

public class OthersListAdapter extends RecyclerView.Adapter<OthersListAdapter.EventHolder> {
    private ArrayList<OtherValue> otherValueArrayList;
    private ClickListener clickListener;

    public OthersListAdapter(ArrayList<OtherValue> otherValueArrayList, ClickListener eventActions) {

        this.otherValueArrayList = otherValueArrayList;
        this.clickListener = eventActions;
    }

    @Override
    public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the row takes layout parameters from the RecyclerView, which
        // then adds the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_others, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EventHolder holder, final int position) {
        final OtherValue otherValue = otherValueArrayList.get(holder.getAdapterPosition());
        holder.name.setText(otherValue.getName());
        // Both listeners pass the position the row was bound at. They are set again on every bind,
        // so a recycled row drops the callbacks of its previous item.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onEditItemTapped(position);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onDeleteItemTapped(position);
            }
        });


    }


    @Override
    public int getItemCount() {
        return otherValueArrayList.size();
    }

    /**
     * Keeps the caller's list by reference and rebinds every row; later edits to that list show
     * only after another notify call.
     */
    public void update(ArrayList<OtherValue> otherValueArrayList) {
        this.otherValueArrayList = otherValueArrayList;
        notifyDataSetChanged();
    }

    /**
     * Resolves a position from a ClickListener callback to its item; an index outside the list
     * throws IndexOutOfBoundsException, as ArrayList.get does.
     */
    public OtherValue get(int i) {
        return otherValueArrayList.get(i);
    }


    public class EventHolder extends RecyclerView.ViewHolder {
        private final LinearLayout problemLayout;
        private final ImageButton editButton, deleteButton;
        private final TextView name;

        public EventHolder(View view) {
            super(view);
            problemLayout = view.findViewById(R.id.problemLayout);
            editButton = view.findViewById(R.id.editButton);
            deleteButton = view.findViewById(R.id.deleteButton);
            name = view.findViewById(R.id.name);
        }
    }


    public interface ClickListener {
        void onEditItemTapped(int pos);

        void onDeleteItemTapped(int pos);

    }
}
