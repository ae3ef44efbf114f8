/*
 * Binds each Vital to a card in a list whose layout id and holder creation are supplied through
 * the BaseRecyclerAdapter hooks below. setItem picks one of three card forms by comparing the
 * vital's title with string resources: an EHR card with an optional report image that opens a
 * popup, a pulse-oximeter card with pulse, the SPO2 value and a play or pause control, and a plain
 * value card that adds a pulse line for the pressure title. Clicks go to a HomeAdapterEvent given
 * at construction, and a BMI card also gets a category icon from its value.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britevan.oni.R;
import com.britevan.oni.Widgets.TouchImageView;
import com.britevan.oni.models.Vital;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class HomeRecyclerAdapter extends BaseRecyclerAdapter<Vital> {
    /**
     * Receives the EHR unit click and the play button click from the cards.
     */
    private HomeAdapterEvent event;

    public HomeRecyclerAdapter(ArrayList<Vital> items, Context context, HomeAdapterEvent event) {
        super(items, context);
        this.event = event;
    }

    public void update(ArrayList<Vital> vitals, Context context) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_vital;
    }

    @Override
    public RecyclerViewHolder createViewHolder(View view) {
        return new HomeViewHolder(view);
    }

    /**
     * Holders are recycled across vitals, so each branch of setItem sets the visibility of every
     * view it shares with the other branches rather than relying on layout defaults.
     */
    private class HomeViewHolder extends RecyclerViewHolder<Vital> {
        TextView title;
        TextView value;
        TextView valueSub;
        TextView spo2;
        TextView pulse;
        TextView unit;
        ImageView selectImage;
        ImageView playImage;
        ImageView image_refresh;
        LinearLayout pulseLayout;
        RelativeLayout imageLayout;
        ImageView ehrReportImage;
        ImageView image_bmi;
        ImageView vitalImage;

        public HomeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_title);
            unit = itemView.findViewById(R.id.text_unit);
            selectImage = itemView.findViewById(R.id.image_select);
            playImage = itemView.findViewById(R.id.image_play);
            image_refresh = itemView.findViewById(R.id.image_refresh);
            ehrReportImage = itemView.findViewById(R.id.image_ehrReport);
            image_bmi = itemView.findViewById(R.id.image_bmi);
            value = itemView.findViewById(R.id.textValueNormal);
            valueSub = itemView.findViewById(R.id.textValueSub);
            pulse = itemView.findViewById(R.id.text_value1);
            spo2 = itemView.findViewById(R.id.text_value2);
            pulseLayout = itemView.findViewById(R.id.layoutPulse);
        }

        @Override
        public void setItem(Vital vital, int position) {
            // The selection and refresh icons are set for every card first; the refresh icon shows
            // only while the vital is not playing, so refresh true with playing true hides it.
            selectImage.setVisibility(
                    vital.isSelected() ? View.VISIBLE : View.GONE
            );
            image_refresh.setVisibility(vital.isRefresh() && !vital.isPlaying() ? View.VISIBLE : View.GONE);

            // Titles are compared with string resources, so a vital's title must match the
            // resource text exactly for its card form to be chosen.
            if (vital.getTitle().equals(mContext.getResources().getString(R.string.ehr))) {
                unit.setOnClickListener(view -> {
                    event.onEHRClick();
                });
                // Shown only when a file path is set; the decode below can still hide it if the
                // file is not found.
                ehrReportImage.setVisibility(TextUtils.isEmpty(vital.getImgFilePath()) ? View.GONE : View.VISIBLE);
                pulseLayout.setVisibility(View.GONE);
                playImage.setVisibility(View.GONE);
                value.setVisibility(View.VISIBLE);
                // The EHR card has no value of its own, so the text is blanked to clear what a
                // recycled holder last showed.
                value.setText("");

                File imgFile;
                InputStream ims;
                Bitmap bitmap;
                if (!TextUtils.isEmpty(vital.getImgFilePath())) {


                    imgFile = new File(vital.getImgFilePath());
                    try {
                        ims = new FileInputStream(imgFile);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving
                        // the bitmap's memory at the cost of alpha and colour depth.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeStream(ims, null, options);
                        // decodeStream returns null for data it cannot decode; the image is then
                        // left as is while the popup handler is still attached.
                        if (bitmap != null) {
                            ehrReportImage.setImageBitmap(bitmap);
                        }
                        ehrReportImage.setOnClickListener((View v) -> showPopupRecordFile(imgFile));
                    } catch (FileNotFoundException e) {
                        // A missing file hides the report image. The card's title and unit are
                        // still set below.
                        ehrReportImage.setVisibility(View.GONE);
                    }
                }

            } else if (vital.getTitle().equals(mContext.getResources().getString(R.string.pulse_oximeter))) {
                value.setVisibility(View.GONE);
                pulseLayout.setVisibility(View.VISIBLE);
                playImage.setVisibility(View.VISIBLE);
                pulse.setText(vital.getValue());
                spo2.setText(vital.getSPO2Value());
                // The icon shows pause while the vital is playing and play otherwise.
                playImage.setImageResource(vital.isPlaying() ? R.drawable.pause : R.drawable.play);
                ehrReportImage.setVisibility(View.GONE);
                playImage.setOnClickListener(view -> {
                    // Reports the bind-time position to the event receiver.
                    event.onPlayImageClick(position);
                });
            } else {
                // Cleared first so a recycled holder does not keep the pulse line from an earlier
                // pressure card.
                valueSub.setText("");
                if (vital.getTitle().equals(mContext.getResources().getString(R.string.pressure))) {
                    if (!TextUtils.isEmpty(vital.getPulseRateValue())) {
                        // The pulse rate goes under the pressure value only when it is non-empty,
                        // formatted through the pulse_bpm string resource.
                        valueSub.setText(mContext.getResources().getString(R.string.pulse_bpm, vital.getPulseRateValue()));
                    }
                }
                value.setVisibility(View.VISIBLE);
                pulseLayout.setVisibility(View.GONE);
                playImage.setVisibility(View.GONE);
                ehrReportImage.setVisibility(View.GONE);
                value.setText(vital.getValue());
            }

            // The BMI check runs after the card form is chosen, so it adds an icon to whichever
            // form was set above.
            if (vital.getTitle().equals(mContext.getResources().getString(R.string.bmi))) {
                // The exact text 0.0 shows no icon, and any other value must parse as a double.
                // Example: 18.4 shows underweight, 18.5 and 25 show normal, 25.1 shows overweight,
                // and 0, not being the text 0.0, parses below 18.5 and shows underweight.
                if (vital.getValue().contentEquals("0.0")) {
                    image_bmi.setImageResource(android.R.color.transparent);
                } else if (Double.parseDouble(vital.getValue()) <18.5) {
                    image_bmi.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_underweight_bmi));
                } else if (18.5 <= Double.parseDouble(vital.getValue()) && Double.parseDouble(vital.getValue()) <= 25) {
                    image_bmi.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_normal_bmi));
                } else {
                    image_bmi.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_overweight_bmi));
                }
            }

            // Title and unit are set last, after the branches above.
            title.setText(vital.getTitle());
            unit.setText(vital.getUnit());
        }

        /**
         * The dialog is shown before its image is filled, so a file that is not found returns
         * early with the dialog open and no picture in it.
         */
        private void showPopupRecordFile(File file) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_record_item, null);

            AlertDialog.Builder showresultBuilder;
            showresultBuilder = new AlertDialog.Builder(mContext);
            showresultBuilder.setView(popupView);

            AlertDialog showResultDialog = showresultBuilder.create();
            showResultDialog.show();

            TouchImageView resultImage;
            InputStream ims;
            Bitmap bitmap;

            resultImage = popupView.findViewById(R.id.itemImageView);

            try {
                ims = new FileInputStream(file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeStream(ims, null, options);

                resultImage.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                return;
            }
        }
    }

    /**
     * Card click callbacks; those that take a position receive the adapter position the card had
     * when it was bound.
     */
    public interface HomeAdapterEvent {
        void onEHRClick();

        void onPlayImageClick(int position);

        void onCardReaderImageClick(int position);

        void onANDBPClick();

        void onRefreshClick(int position);
    }
}
