/*
 * Shows a patient's visit history on top of BaseRecyclerAdapter, one list_item_patient_history row
 * per PatientHistory with date, time and a hidden details section. setItem formats the timestamp
 * and builds the intake-percentage, vitals and image-count lines from string resources. It also
 * wires the details icon to expand or collapse that section with ViewAnimationUtil.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.britevan.oni.R;
import com.britevan.oni.models.PatientHistory;
import com.britevan.oni.utilities.Utils;
import com.britevan.oni.utilities.ViewAnimationUtil;

import java.util.ArrayList;

public class PatientHistoryRecyclerAdapter extends BaseRecyclerAdapter<PatientHistory> {

    public PatientHistoryRecyclerAdapter(ArrayList<PatientHistory> items, Context context) {
        super(items, context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_patient_history;
    }

    @Override
    public RecyclerViewHolder createViewHolder(View view) {
        return new PatientHistoryViewHolder(view);
    }

    class PatientHistoryViewHolder extends RecyclerViewHolder<PatientHistory> {

        private ImageView details;
        private RelativeLayout hiddenLayout;
        private TextView date, time, intakeperc, vitalRecorded, uploadImage;

        public PatientHistoryViewHolder(View itemView) {
            super(itemView);
            details = itemView.findViewById(R.id.image_details);
            hiddenLayout = itemView.findViewById(R.id.layout_hidden);
            date = itemView.findViewById(R.id.text_date);
            time = itemView.findViewById(R.id.text_Time);
            intakeperc = itemView.findViewById(R.id.text_intake_history);
            vitalRecorded = itemView.findViewById(R.id.text_vital_history);
            uploadImage = itemView.findViewById(R.id.text_upload_history);
        }

        @Override
        public void setItem(PatientHistory patientHistory, int position) {
            // Date and time both format the same timestamp from pattern yyyy-MM-dd HH:mm:ss;
            // unlike the pain-scale list, no Utils.convertTimeZone step comes first.
            date.setText(Utils.convertDate("yyyy-MM-dd HH:mm:ss", patientHistory.getDate(), "dd-MM-yyyy"));
            time.setText(Utils.convertDate("yyyy-MM-dd HH:mm:ss", patientHistory.getDate(), "HH:mm"));
            // The percentage is joined as is, so an intake of 75 reads "75% " followed by the
            // completed string.
            intakeperc.setText(patientHistory.getIntakePerc() + "% " + mContext.getResources().getString(R.string.completed));
            // Only the exact lowercase string "true" counts as recorded, so "True", "1" or an
            // empty value show not_recorded. A null value would throw NullPointerException.
            vitalRecorded.setText(patientHistory.getIsVitalRecorded().equals("true")?mContext.getResources().getString(R.string.recorded):mContext.getResources().getString(R.string.not_recorded));
            uploadImage.setText(patientHistory.getUploadedImageCount() + " " + mContext.getResources().getString(R.string.image_uploaded));
            // Toggle the details section and swap the arrow icon
            details.setOnClickListener(v -> {
                // The direction is read from the section's visibility at each tap rather than from
                // stored state, so the icon matches only while nothing else changes that
                // visibility.
                if (hiddenLayout.getVisibility() == View.VISIBLE) {
                    ViewAnimationUtil.collapse(hiddenLayout);
                    details.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_expand_down));
                } else {
                    ViewAnimationUtil.expand(hiddenLayout);
                    details.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_collapse_up));
                }
            });
        }
    }
}
