/*
 * Lists coordinators by name and organisation in cards. Tapping a card passes its position to a
 * CoordinatorListEventListener. update replaces the whole list and redraws it. updateQueueList
 * puts a numbered queue of callers into the nested list of the holder stored in coordinatorHolder.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.Coordinator;
import com.britevan.oni.models.MissCallUser;

import java.util.ArrayList;

public class CoordinatorListAdapter extends RecyclerView.Adapter<CoordinatorListAdapter.CoordinatorHolder> {

    private Context context;
    private ArrayList<Coordinator> coordinatorArrayList;
    private CoordinatorListEventListener eventListener;
    /**
     * The row whose nested queue list updateQueueList fills. While it is null, updateQueueList
     * does nothing.
     */
    private CoordinatorHolder coordinatorHolder;




    /**
     * Implemented by the owning screen. Both methods receive a row position in
     * coordinatorArrayList.
     */
    public interface CoordinatorListEventListener {
        void onCallTapped(int position);
        void onQueueTapped(int position);
    }
    public CoordinatorListAdapter(Context context,
                                 ArrayList<Coordinator> coordinatorArrayList,
                                 CoordinatorListEventListener eventListener) {
        this.coordinatorArrayList = coordinatorArrayList;
        this.context = context;
        this.eventListener = eventListener;
    }

    @Override
    public int getItemCount() {
        return coordinatorArrayList.size();
    }

    @Override
    public CoordinatorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context from the constructor, not the parent's context.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_coordinator, parent, false);
        return new CoordinatorHolder(view);
    }


    @Override
    public void onBindViewHolder(CoordinatorHolder holder, final int position) {
        // The listener below captures this bind-time position. It stays valid until the row is
        // bound again.
        Coordinator coordinator = coordinatorArrayList.get(position);
        holder.textDocName.setText(coordinator.getCoordinator_name());
        holder.textHospital.setText(coordinator.getOrg_name());
        holder.layoutDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onCallTapped(position);
            }
        });
    }


    /**
     * Each call attaches a new DoctorQueueListAdapter, so the numbering starts again at 1 from the
     * given list.
     */
    public void updateQueueList(ArrayList<MissCallUser> queuedLists) {
        if (coordinatorHolder != null) {
            DoctorQueueListAdapter queueListAdapter = new DoctorQueueListAdapter(context, queuedLists);
            coordinatorHolder.recyclerView.setAdapter(queueListAdapter);
        }
    }

    /**
     * Swaps the reference and redraws every row. The list passed in is kept as given, not copied.
     */
    public void update(ArrayList<Coordinator> coordinatorsArrayList) {
        coordinatorArrayList = coordinatorsArrayList;
        notifyDataSetChanged();
    }

    public class CoordinatorHolder extends RecyclerView.ViewHolder {
        private TextView textDocName, textHospital,txtAttendingTech;
        private LinearLayout layoutQueueData;
        private CardView layoutDoctor;

        private ImageView imgArrowDown, imgCallOnline, imgArrowUp;
        private RecyclerView recyclerView;

        /**
         * Looks up the name, organisation, card, queue area and nested list views.
         */
        public CoordinatorHolder(View itemView) {
            super(itemView);
            textDocName = itemView.findViewById(R.id.textName);
            textHospital = itemView.findViewById(R.id.textHospital);

            layoutQueueData = itemView.findViewById(R.id.layoutQueueData);
            layoutDoctor = itemView.findViewById(R.id.layoutDoctor);

            recyclerView = itemView.findViewById(R.id.recyclerView);

        }
    }
}
