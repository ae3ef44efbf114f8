/*
 * Shows a patient's insurance entries in a RecyclerView, one row per IntakeInsurance, from a list
 * the adapter holds by reference. onCreateViewHolder inflates list_item_intake_insurance and wraps
 * it in an EventHolder that caches the row's views. onBindViewHolder fills those views and wires
 * three taps (row, delete, attachment) to the ClickListener, each passing the bound position. The
 * host keeps positions matching items by passing each new list through update, which redraws every
 * row.
 */
package com.britevan.oni.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.IntakeInsurance;
import com.britevan.oni.utilities.Utils;

import java.util.ArrayList;

public class IntakeInsuranceListAdapter extends RecyclerView.Adapter<IntakeInsuranceListAdapter.EventHolder> {
    private ArrayList<IntakeInsurance> intakeInsuranceArrayList;
    private ClickListener clickListener;

    public IntakeInsuranceListAdapter(ArrayList<IntakeInsurance> intakeInsuranceArrayList, ClickListener eventActions) {

        this.intakeInsuranceArrayList = intakeInsuranceArrayList;
        this.clickListener = eventActions;
    }

    @Override
    public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // parameters but leaves adding the view to RecyclerView, which rejects a view that already
        // has a parent.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_intake_insurance, parent, false);
        return new EventHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EventHolder holder, final int position) {
        final IntakeInsurance intakeInsurance = intakeInsuranceArrayList.get(holder.getAdapterPosition());
        // The type label starts empty and stays empty for any priority id other than "1", "2" or
        // "3": "2" shows Secondary, while "4" shows a blank label. getPriorityId must not return
        // null, because a switch on a null String throws NullPointerException.
        String categoty = "";
        switch (intakeInsurance.getPriorityId()) {

            case "1":
                categoty = "Primary";
                break;
            case "2":
                categoty = "Secondary";
                break;
            case "3":
                categoty = "Tertiary";
                break;
        }

        holder.type.setText(categoty);
        holder.plan.setText(intakeInsurance.getPlanName());
        holder.payerName.setText(intakeInsurance.getPayerName());
        holder.serviceTypeCode.setText(intakeInsurance.getServiceName());
        holder.contractNO.setText(intakeInsurance.getContractNumber());
        holder.groupNo.setText(intakeInsurance.getGroupNumber());
        holder.subscribersName.setText(intakeInsurance.getSubscribersName());
        // A null or empty date of birth shows a single space and skips Utils.convertDate;
        // otherwise the stored value is passed with input pattern yyyy-MM-dd and output pattern
        // MM-dd-yyyy.
        holder.dob.setText(TextUtils.isEmpty(intakeInsurance.getDob()) ? " " : Utils.convertDate("yyyy-MM-dd", intakeInsurance.getDob(), "MM-dd-yyyy"));
        // All three listeners are set again on every bind, replacing the ones left from the item
        // the recycled row showed before.
        holder.insuranceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickListener.onItemTapped(position);


            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onDeleteItemTapped(position);
            }
        });
        holder.attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onAttachmentTapped(position);
            }
        });


    }




    @Override
    public int getItemCount() {
        return intakeInsuranceArrayList.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy of its contents and calls
     * notifyDataSetChanged, so every visible row is bound again against it.
     */
    public void update(ArrayList<IntakeInsurance> intakeInsuranceArrayList) {
        this.intakeInsuranceArrayList = intakeInsuranceArrayList;
        notifyDataSetChanged();
    }


    public class EventHolder extends RecyclerView.ViewHolder {
        private final LinearLayout insuranceLayout;
        private final ImageButton deleteButton, attachmentButton;
        private final TextView type, plan, payerName, serviceTypeCode, contractNO, groupNo, subscribersName, dob;

        public EventHolder(View view) {
            super(view);
            insuranceLayout = view.findViewById(R.id.insuranceLayout);
            deleteButton = view.findViewById(R.id.deleteButton);
            attachmentButton = view.findViewById(R.id.attachmentButton);
            type = view.findViewById(R.id.type);
            plan = view.findViewById(R.id.plan);
            payerName = view.findViewById(R.id.payerName);
            serviceTypeCode = view.findViewById(R.id.serviceTypeCode);
            contractNO = view.findViewById(R.id.contractNO);
            groupNo = view.findViewById(R.id.groupNo);
            subscribersName = view.findViewById(R.id.subscribersName);
            dob = view.findViewById(R.id.dob);
        }
    }


    /**
     * Implemented by the host screen; each method receives the tapped row's position, which
     * indexes the list last given to the constructor or to update.
     */
    public interface ClickListener {
        void onItemTapped(int pos);

        void onDeleteItemTapped(int pos);

        void onAttachmentTapped(int pos);

    }
}
