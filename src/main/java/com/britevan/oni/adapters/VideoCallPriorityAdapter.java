/*
 * Binds a list of contacts to RecyclerView rows inflated from a doctor-item layout and forwards
 * row taps to a VideoCallEventListener. The contact list is used by reference, and the adapter has
 * no method to replace it.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.Contact;

import java.util.ArrayList;

/**
 * One row per contact, showing the contact's name.
 */
public class VideoCallPriorityAdapter extends RecyclerView.Adapter<VideoCallPriorityAdapter.VideoCallHolder> {

    /**
     * Read on every getItemCount and bind, so the caller's changes to it appear once the
     * RecyclerView rebinds.
     */
    private ArrayList<Contact> contactArrayList;
    private Context context;
    private VideoCallEventListener eventListener;

    public VideoCallPriorityAdapter(Context mContext, ArrayList<Contact> arrayList, VideoCallEventListener listener){

        contactArrayList = arrayList;
        context = mContext;
        eventListener = listener;

    }

    @Override
    public int getItemCount() {
        return contactArrayList.size();
    }

    @NonNull
    @Override
    public VideoCallHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated with attachToRoot false so that the RecyclerView adds the row itself.
        final View itemView = LayoutInflater.from(context).inflate(R.layout.list_doctor_item, parent, false);
        return new VideoCallHolder(itemView);

    }

    /**
     * Shows the name and attaches a click handler. onDoctorTapped carries no position, so the
     * listener cannot tell which row was tapped.
     */
    @Override
    public void onBindViewHolder(VideoCallHolder holder, int position) {
        holder.textName.setText(contactArrayList.get(position).getDoctorName());

        // A new listener is attached on every bind and replaces the one left from the holder's
        // previous row.
        holder.layoutDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                eventListener.onDoctorTapped();

            }
        });

    }

    /**
     * Holds the tappable row layout and the name text, looked up once when the row is inflated.
     */
    public class VideoCallHolder extends RecyclerView.ViewHolder{

        private RelativeLayout layoutDoctor;
        private TextView textName;

        public VideoCallHolder(@NonNull View itemView) {
            super(itemView);
            layoutDoctor = itemView.findViewById(R.id.layoutDoctor);
            textName = itemView.findViewById(R.id.textDocName);
        }
    }

    public interface VideoCallEventListener{

        void onDoctorTapped();

    }
}
