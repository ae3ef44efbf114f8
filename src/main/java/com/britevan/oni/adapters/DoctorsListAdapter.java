/*
 * Lists doctors with their details, an online or busy icon that starts a call, and an expandable
 * area for a queue of missed callers. Tapping the down arrow opens the area and remembers that row
 * in doctorHolder. It then passes the position to the listener, which can call updateQueueList to
 * fill the nested list. Tapping the call icon passes the position to onCallTapped. update replaces
 * the whole doctor list and redraws it.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevan.oni.R;
import com.britevan.oni.models.Doctor;
import com.britevan.oni.models.MissCallUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class DoctorsListAdapter extends RecyclerView.Adapter<DoctorsListAdapter.DoctorHolder> {

    private Context context;
    private ArrayList<Doctor> doctorArrayList;
    private DoctorListEventListener eventListener;
    /**
     * The row most recently expanded through its down arrow. updateQueueList writes only into this
     * row's nested list.
     */
    private DoctorHolder doctorHolder;




    /**
     * Implemented by the owning screen. Both methods receive a row position in doctorArrayList.
     */
    public interface DoctorListEventListener {
        void onCallTapped(int position);
        void onQueueTapped(int position);
    }
    public DoctorsListAdapter(Context context,
                              ArrayList<Doctor> doctorArrayList,
                              DoctorListEventListener eventListener) {
        this.doctorArrayList = doctorArrayList;
        this.context = context;
        this.eventListener = eventListener;
    }

    @Override
    public int getItemCount() {
        return doctorArrayList.size();
    }

    @Override
    public DoctorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.list_doctor_item, parent, false);
        return new DoctorHolder(view);
    }


    @Override
    public void onBindViewHolder(DoctorHolder holder, final int position) {
        Doctor doctor = doctorArrayList.get(position);
        holder.textDocName.setText(doctor.getName());
        holder.textSpeciality.setText(doctor.getSpeciality());
        holder.textHospital.setText(doctor.getHospital());
        holder.textLocation.setText(doctor.getCity());
        holder.txtAttendingTech.setText(doctor.getAttendingTechnician());

        // "0" shows the online icon and "1" the busy icon. Any other value sets no icon, so a
        // recycled holder keeps its previous one.
        switch (doctor.getBusy()) {
            case "0":
                holder.imgCallOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_online));
                break;
            case "1":
                holder.imgCallOnline.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_busy));
                break;
        }

        // With a null image URL the default profile image replaces the recycled holder's previous
        // picture. Load failures fall back to the default profile image too.
        if (doctor.getProfileImg() != null) {
            Glide.with(context)
                    .load(doctor.getProfileImg())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_profile_image)
                            .error(R.drawable.ic_profile_image))
                    .into(holder.imageDoctor);
        } else {
            // Loading the default drawable through Glide, rather than setting it directly,
            // replaces any earlier request Glide has on this view. A slow earlier load then cannot
            // overwrite it later.
            Glide.with(context).load(R.drawable.ic_profile_image).into(holder.imageDoctor);
        }

        holder.imgCallOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the position captured at bind time.
                eventListener.onCallTapped(position);
            }
        });

        // A recycled holder starts collapsed, whatever row it showed before.
        holder.imgArrowDown.setVisibility(View.VISIBLE);
        holder.layoutQueueData.setVisibility(View.GONE);

        holder.imgArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the down arrow, opens the queue area, and records this holder before
                // telling the listener. An updateQueueList call from inside onQueueTapped
                // therefore already targets this row.
                holder.imgArrowDown.setVisibility(View.GONE);
                holder.layoutQueueData.setVisibility(View.VISIBLE);
                doctorHolder = holder;
                eventListener.onQueueTapped(position);
            }
        });

        holder.imgArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses only the view. doctorHolder still points to this row, so a later
                // updateQueueList still fills it.
                holder.imgArrowDown.setVisibility(View.VISIBLE);
                holder.layoutQueueData.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Each call attaches a new DoctorQueueListAdapter, so the numbering starts again at 1 from the
     * given list.
     */
    public void updateQueueList(ArrayList<MissCallUser> queuedLists) {
        if (doctorHolder != null) {
            DoctorQueueListAdapter queueListAdapter = new DoctorQueueListAdapter(context, queuedLists);
            doctorHolder.recyclerView.setAdapter(queueListAdapter);
        }
    }

    /**
     * Swaps the reference and redraws every row. The list passed in is kept as given, not copied.
     */
    public void update(ArrayList<Doctor> doctorsArrayList) {
        doctorArrayList = doctorsArrayList;
        notifyDataSetChanged();
    }

    public class DoctorHolder extends RecyclerView.ViewHolder {
        private TextView textDocName, textSpeciality, textHospital, textLocation,txtAttendingTech;
        private LinearLayout layoutQueueData;

        private ImageView imgArrowDown, imgCallOnline, imgArrowUp;
        private CircleImageView imageDoctor;
        private RecyclerView recyclerView;

        public DoctorHolder(View itemView) {
            super(itemView);
            imageDoctor = itemView.findViewById(R.id.imageDoctor);
            textDocName = itemView.findViewById(R.id.textDocName);
            textSpeciality = itemView.findViewById(R.id.textSpeciality);
            textHospital = itemView.findViewById(R.id.textHospital);
            textLocation = itemView.findViewById(R.id.textLocation);
            layoutQueueData = itemView.findViewById(R.id.layoutQueueData);
            imgArrowDown = itemView.findViewById(R.id.imgArrowDown);
            imgCallOnline = itemView.findViewById(R.id.imgCallOnline);
            imgArrowUp = itemView.findViewById(R.id.imgArrowUp);
            txtAttendingTech = itemView.findViewById(R.id.txtAttendingTech);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            // The nested list does not scroll by itself, so scroll gestures go to the outer doctor
            // list.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(true);
            // Each nested RecyclerView needs its own layout manager, so one is created for every
            // holder.
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
    }
}
