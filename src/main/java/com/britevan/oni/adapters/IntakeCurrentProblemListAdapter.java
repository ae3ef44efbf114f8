/*
 * Shows current problems as rows of ICDCode titles, with a delete button per row that reports the
 * row index to a ClickListener. The caller holds the list and passes replacements to update, which
 * redraws every row.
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
import com.britevan.oni.models.ICDCode;

import java.util.ArrayList;

public class IntakeCurrentProblemListAdapter extends RecyclerView.Adapter<IntakeCurrentProblemListAdapter.EventHolder> {
    private ArrayList<ICDCode> icdCodeArrayList;
    private ClickListener clickListener;

    public IntakeCurrentProblemListAdapter(ArrayList<ICDCode> icdCodeArrayList, ClickListener clickListener) {
        this.icdCodeArrayList = icdCodeArrayList;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public EventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_intake_current_problem, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EventHolder holder, int position) {
        // Only the title is shown; the holder's adapter position picks the same entry as position
        // during a normal bind.
        ICDCode thisIcd = icdCodeArrayList.get(holder.getAdapterPosition());

        holder.problemName.setText(thisIcd.getTitle());

        // Rebinding replaces this listener, so a recycled holder reports the index of the row it
        // currently shows.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {clickListener.onDeleteItemTapped(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return icdCodeArrayList.size();
    }

    /**
     * Swaps in the new list and rebinds every row, so after a delete the remaining rows get their
     * new indexes.
     */
    public void update(ArrayList<ICDCode> icdCodeArrayList) {
        this.icdCodeArrayList = icdCodeArrayList;
        notifyDataSetChanged();
    }

    /**
     * The row layout and the delete button are looked up once per holder, and only the delete
     * button gets a listener.
     */
    public class EventHolder extends RecyclerView.ViewHolder {

        private final LinearLayout problemLayout;
        private final TextView problemName;

        private final ImageButton deleteButton;

        public EventHolder(@NonNull View view) {
            super(view);
            problemLayout = view.findViewById(R.id.problemLayout);
            problemName = view.findViewById(R.id.problemName);

            deleteButton = view.findViewById(R.id.deleteButton);
        }
    }

    /**
     * Single callback for delete taps, passing the row index.
     */
    public interface ClickListener {
        void onDeleteItemTapped(int position);
    }
}
