/*
 * Shows patient records as a RecyclerView of images, loading each record's URL with Glide while a
 * progress bar is shown on that row. The list is held by reference and can be swapped through
 * update, which redraws every row. Taps on an image go to the caller's UploadEventListener with
 * the row position, and getBedSore lets the caller look up the record at that position.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.britevan.oni.R;
import com.britevan.oni.models.PatientRecord;
import com.britevan.oni.utilities.Utils;

import java.util.ArrayList;

public class PatientUploadAdapter extends RecyclerView.Adapter<PatientUploadAdapter.PatientHolder> {

    /**
     * Held by reference and never copied, so the caller's changes to this list appear after the
     * next bind.
     */
    private ArrayList<PatientRecord> patientRecords;
    private Context context;
    private UploadEventListener eventListener;
    private String image;


    public PatientUploadAdapter(final Context mContext, final ArrayList<PatientRecord> patientArrayList, UploadEventListener listener) {

        context = mContext;
        patientRecords = patientArrayList;
        eventListener = listener;

    }

    @Override
    public int getItemCount() {
        return patientRecords.size();
    }

    @NonNull
    @Override
    public PatientUploadAdapter.PatientHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        final View rootView = LayoutInflater.from(context).inflate(R.layout.list_patient_upload, parent, false);
        return new PatientUploadAdapter.PatientHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PatientHolder holder, final int position) {

        final PatientRecord patientRecord = patientRecords.get(position);

        // Made visible before each load because a recycled holder may still have it hidden from an
        // earlier row.
        holder.progressBar.setVisibility(View.VISIBLE);

        Glide.with(context).load(patientRecord.getRecordUrl())
                .listener(new RequestListener<Drawable>() {
                    // Hides the spinner on failure too, so a URL that fails to load does not leave
                    // it spinning; returning false lets Glide go on with its own failure handling
                    // on the target.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    // Returning false lets Glide place the drawable into imgRecord as usual; the
                    // listener only hides the progress bar.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.imgRecord);

                holder.imgRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Passes the position captured at bind time; the caller can turn it back
                        // into a record with getBedSore.
                        eventListener.onEditTapped(position);

                    }
                });

        Utils.convertTimeZone(patientRecord.getUploadDate());

    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, so every visible row is rebound
     * from the new list.
     */
    public void update(ArrayList<PatientRecord> recordArrayList) {

        patientRecords = recordArrayList;
        notifyDataSetChanged();

    }

    public PatientRecord getBedSore(int pos){

        return patientRecords.get(pos);

    }

    /**
     * Looks up the image and progress bar once per inflated row, so each bind reuses them without
     * calling findViewById again.
     */
    public class PatientHolder extends RecyclerView.ViewHolder{

        private ImageView imgRecord;
        private TextView notes;
        private ProgressBar progressBar;
        private LinearLayout layoutEdit;



        public PatientHolder(@NonNull View itemView) {
            super(itemView);

            imgRecord = itemView.findViewById(R.id.upload_image);
            progressBar = itemView.findViewById(R.id.progressBar);

        }
    }

    /**
     * Implemented by the screen that owns the adapter so it can react to a tapped image.
     */
    public interface UploadEventListener{

        void onEditTapped(int position);

    }
}
