/*
 * Shows saved pain-scale images as rows of thumbnail, date and time, on top of
 * BaseRecyclerAdapter, to which the constructor hands the items and context. getLayoutId and
 * createViewHolder give the base adapter the list_item_pain_scale row and a PainScaleViewHolder,
 * and setItem fills that holder for each MarkedImage.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevan.oni.R;
import com.britevan.oni.models.MarkedImage;
import com.britevan.oni.utilities.Utils;

import java.util.ArrayList;

public class PainScaleRecyclerAdapter extends BaseRecyclerAdapter<MarkedImage> {

    public PainScaleRecyclerAdapter(ArrayList<MarkedImage> items, Context context) {
        super(items, context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_pain_scale;
    }

    @Override
    public RecyclerViewHolder createViewHolder(View view) {
        return new PainScaleViewHolder(view);
    }

    class PainScaleViewHolder extends RecyclerViewHolder<MarkedImage> {

        ImageView imageView;
        TextView date, time;

        public PainScaleViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgRecord);
            date = itemView.findViewById(R.id.txtDate);
            time = itemView.findViewById(R.id.txtTime);
        }

        @Override
        public void setItem(MarkedImage markedImage, int position) {


            // Glide loads the image from the stored file path and shows ic_upload_thumbnail while
            // loading and again if the load fails.
            Glide.with(mContext)
                    .load(markedImage.getFile_path())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_upload_thumbnail).
                            error(R.drawable.ic_upload_thumbnail))
                    .into(imageView);
            // Date and time both come from the same timestamp, first passed through
            // Utils.convertTimeZone and then formatted from yyyy-MM-dd HH:mm:ss, here as
            // dd-MM-yyyy.
            date.setText(
                    Utils.convertDate("yyyy-MM-dd HH:mm:ss",
                            Utils.convertTimeZone(markedImage.getDate()),
                            "dd-MM-yyyy"));

            // The same converted timestamp is formatted as HH:mm with " hrs" appended, so a
            // formatted 14:05 reads 14:05 hrs.
            time.setText(Utils.convertDate("yyyy-MM-dd HH:mm:ss", Utils.convertTimeZone(markedImage.getDate()),
                    "HH:mm") + " hrs");



        }
    }

}
