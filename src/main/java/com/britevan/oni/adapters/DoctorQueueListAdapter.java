/*
 * Shows a queue of missed-call users as numbered rows of sender names. It keeps the list as given
 * and shows it in order. A row is bound only while the position is below the list's size.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.MissCallUser;

import java.util.ArrayList;

public class DoctorQueueListAdapter extends RecyclerView.Adapter<DoctorQueueListAdapter.QueueHOlder> {

    private Context context;
    private ArrayList<MissCallUser> missCallUsers;

    public DoctorQueueListAdapter(Context context, ArrayList<MissCallUser> missCallUsers) {
        this.context = context;
        this.missCallUsers = missCallUsers;
    }

    @Override
    public int getItemCount() {
        return missCallUsers.size();
    }

    @Override
    public QueueHOlder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_queue, parent, false);
        return new QueueHOlder(view);
    }


    @Override
    public void onBindViewHolder(QueueHOlder holder, int position) {
        MissCallUser callUser = missCallUsers.get(position);
        // Numbering is the position plus one. Position 0 with sender name Sam shows "1. Sam".
        holder.txtName.setText((position + 1) + ". " + callUser.getSenderName());
    }

    public class QueueHOlder extends RecyclerView.ViewHolder {
        private TextView  txtName;
        public QueueHOlder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }
}
