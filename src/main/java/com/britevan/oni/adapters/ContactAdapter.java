/*
 * Feeds a RecyclerView with contact rows, each showing a name, a phone number and a call button.
 * The adapter keeps a reference to the list it was given and does not copy it. A call-button tap
 * hands the row's position to a ContactActions callback, and the owner looks up the contact in its
 * own list.
 */
package com.britevan.oni.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.Contact;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.EventHolder> {

    private ArrayList<Contact> contactArrayList ;
    private ContactActions eventActions;

    public ContactAdapter(ArrayList<Contact> contactArrayList, ContactActions events) {
        this.contactArrayList = contactArrayList;
        this.eventActions = events;
    }


    @Override
    public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_user_group_contact, parent, false);
        return new EventHolder(view);
    }

    @Override
    public void onBindViewHolder(final EventHolder holder, final int position) {
        // The position must be below getItemCount. The list here and the owner's list must stay in
        // step.
        Contact contact = contactArrayList.get(position);
        holder.doctorName.setText(contact.getDoctorName());
        holder.textPhone.setText(contact.getPhone());
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the user taps, not when the row is bound. It stays
                // correct after rows move without being rebound.
                eventActions.onItemTapped(holder.getAdapterPosition());
            }
        });

    }


    @Override
    public int getItemCount() {
        return contactArrayList.size();
    }

    /**
     * Only swaps the reference. The caller must then call notifyDataSetChanged, as the activity
     * does, or the RecyclerView keeps showing the old rows.
     */
    public void update(ArrayList<Contact> contactArrayList) {
        this.contactArrayList = contactArrayList;
    }

    /**
     * Implemented by the owning screen. The position indexes the same list that the adapter shows.
     */
    public interface ContactActions {
        void onItemTapped(int position);
    }

    public class EventHolder extends RecyclerView.ViewHolder {
        RelativeLayout bodyLayout;
        TextView doctorName;
        TextView textPhone;
        ImageButton callButton;

        public EventHolder(View view) {
            super(view);
            bodyLayout = view.findViewById(R.id.eventLayout);
            doctorName = view.findViewById(R.id.textName);
            textPhone = view.findViewById(R.id.textPhone);
            callButton = view.findViewById(R.id.callButton);
        }

    }
}
