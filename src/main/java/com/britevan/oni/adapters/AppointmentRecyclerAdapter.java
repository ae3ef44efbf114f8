/*
 * Binds appointment rows for a RecyclerView on top of BaseRecyclerAdapter. The base class inflates
 * the layout named by getLayoutId and wraps each row through createViewHolder. Each row shows the
 * patient name and, from one follow-up timestamp, a date and a time.
 */
package com.britevan.oni.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.britevan.oni.R;
import com.britevan.oni.models.Appointment;
import com.britevan.oni.utilities.Utils;

import java.util.ArrayList;

public class AppointmentRecyclerAdapter extends BaseRecyclerAdapter<Appointment> {
    @Override
    public int getLayoutId() {
        return R.layout.list_item_appointment;
    }

    @Override
    public RecyclerViewHolder createViewHolder(View view) {
        return new AppointmentViewHolder(view);
    }

    public AppointmentRecyclerAdapter(ArrayList<Appointment> items, Context context) {
        super(items, context);
    }

    public class AppointmentViewHolder extends BaseRecyclerAdapter<Appointment>.RecyclerViewHolder<Appointment> {

        TextView patientName;
        TextView date;
        ImageView imgViewDetails;
        ImageView imgHideDetails;
        LinearLayout linearLayout;
        RelativeLayout layoutBottom;
        TextView dob, gender, mrn, contact, location,appointmentTime;
        ImageView imagMap;
        MaterialButton btnEdit, btnVerify;

        @SuppressLint("CheckResult")
        public AppointmentViewHolder(View itemView) {
            super(itemView);
            patientName = itemView.findViewById(R.id.patient_name);
            date = itemView.findViewById(R.id.follow_up_date);
            appointmentTime = itemView.findViewById(R.id.text_appointmentTime);
            linearLayout = itemView.findViewById(R.id.item_click);
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void setItem(Appointment appointment, int position) {
            patientName.setText(appointment.getPatientName());
            // The stored timestamp is read as year-month-day with 24-hour time. It is written out
            // as day/month/year for the date field.
            date.setText(Utils.convertDateZone("yyyy-MM-dd HH:mm:ss", appointment.getFollowupdates(), "dd/MM/yyyy"));
            // The same timestamp is formatted again as a 12-hour clock with an AM/PM marker, so
            // both fields come from one stored value.
            appointmentTime.setText(Utils.convertDateZone("yyyy-MM-dd HH:mm:ss", appointment.getFollowupdates(), "hh:mm a"));
        }


    }
}
