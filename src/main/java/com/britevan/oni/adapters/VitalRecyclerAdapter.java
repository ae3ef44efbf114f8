/*
 * Shows vital readings as RecyclerView rows whose layout depends on each reading's id. Rows with
 * id "7" show two values and a play/pause button, other rows show a single value, and rows with id
 * "5" may add a pulse line below it. getVitalName turns the id into the row title. The play and
 * refresh icons follow isPlaying and isRefresh on each reading, so they change only when rows are
 * rebound, for example after update. Play and add taps go to a VitalAdapterEvent with the row
 * position.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.VitalResponse;

import java.util.ArrayList;

public class VitalRecyclerAdapter extends RecyclerView.Adapter<VitalRecyclerAdapter.VitalHolder> {

    private Context context;
    private ArrayList<VitalResponse> vitalsArray;
    private VitalAdapterEvent adapterEvent;

    public VitalRecyclerAdapter(ArrayList<VitalResponse> vitalArraylist, Context mContext, VitalAdapterEvent eventListener){

        context = mContext;
        vitalsArray = vitalArraylist;
        adapterEvent = eventListener;

    }

    public void update(ArrayList<VitalResponse> arrayList){

        vitalsArray = arrayList;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return vitalsArray.size();
    }

    @NonNull
    @Override
    public VitalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_vital, parent, false);
        return new VitalHolder(itemView);

    }

    @Override
    public void onBindViewHolder(VitalHolder holder, int position) {

        VitalResponse vitalResponse = vitalsArray.get(position);
        // The refresh icon shows only when isRefresh is true and isPlaying is false, so a reading
        // that is playing hides it.
        holder.image_refresh.setVisibility(vitalResponse.isRefresh() && !vitalResponse.isPlaying() ? View.VISIBLE : View.GONE);

        // Each branch sets both layouts because a holder can be recycled between a "7" row and
        // another row; leaving out either call would keep the previous row's layout visible.
        if (vitalResponse.getId().equals("7")){

            holder.layoutNormal.setVisibility(View.GONE);
            holder.layoutPulse.setVisibility(View.VISIBLE);
            holder.playImage.setVisibility(View.VISIBLE);

            // The main value goes to text_value1 and the SpO2 value to text_value2.
            holder.text_value1.setText(vitalResponse.getVital_value());
            holder.text_value2.setText(vitalResponse.getVital_spo2_value());

        }else {

            holder.layoutPulse.setVisibility(View.GONE);
            holder.layoutNormal.setVisibility(View.VISIBLE);
            holder.playImage.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the sub-line's space in the layout even when no
            // pulse is shown.
            holder.textValueSub.setVisibility(View.INVISIBLE);

            // Example: id "5" with a pulse value of "72" shows "Pulse 72 BPM"; an empty or null
            // pulse value leaves the line hidden.
            if (vitalResponse.getId().equals("5") && !TextUtils.isEmpty(vitalResponse.getVital_pulse_value())){
                holder.textValueSub.setVisibility(View.VISIBLE);
                holder.textValueSub.setText("Pulse " + vitalResponse.getVital_pulse_value() + " BPM");
            }

            holder.textValueNormal.setText(vitalResponse.getVital_value());

        }

        // Only "7" rows get the play listener and an icon chosen from isPlaying: pause while
        // playing, play otherwise.
        if (vitalResponse.getId().equals("7")){

            holder.playImage.setVisibility(View.VISIBLE);
            holder.playImage.setOnClickListener(v -> {

                // The position passed is the value captured when this row was bound.
                adapterEvent.onPlayImageClick(position);

            });
            holder.playImage.setImageResource(vitalResponse.isPlaying() ? R.drawable.pause : R.drawable.play);


        }

        // Ids that getVitalName does not know give an empty title.
        holder.title.setText(getVitalName(vitalResponse.getId()));
        holder.unit.setText(vitalResponse.getConvertUnit());

        // Every row gets the add listener, whatever its id.
        holder.addVitalButton.setOnClickListener((v) -> {
            adapterEvent.onAddVitals(position);
        });

    }

    /**
     * Looks up each row view once when the row is inflated, so binding only sets values and
     * visibility.
     */
    public class VitalHolder extends RecyclerView.ViewHolder{

        ImageView image_bmi, selectImage, vitalImage, image_refresh, playImage,ehrReportImage, addVitalButton;
        TextView title, unit, textValueNormal, textValueSub,text_value1,text_value2;

        LinearLayout layoutNormal, layoutPulse;

        public VitalHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.text_title);
            unit = itemView.findViewById(R.id.text_unit);
            selectImage = itemView.findViewById(R.id.image_select);
            playImage = itemView.findViewById(R.id.image_play);
            image_refresh = itemView.findViewById(R.id.image_refresh);
            ehrReportImage = itemView.findViewById(R.id.image_ehrReport);
            image_bmi = itemView.findViewById(R.id.image_bmi);
            addVitalButton = itemView.findViewById(R.id.addVitalButton);

            layoutPulse = itemView.findViewById(R.id.layoutPulse);
            layoutNormal = itemView.findViewById(R.id.layoutNormal);

            textValueNormal = itemView.findViewById(R.id.textValueNormal);
            textValueSub = itemView.findViewById(R.id.textValueSub);

            text_value1 = itemView.findViewById(R.id.text_value1);
            text_value2 = itemView.findViewById(R.id.text_value2);
        }
    }

    /**
     * Maps the reading id to a localized title from string resources; ids must match exactly, so
     * "07" or " 7" fall to the default empty name.
     */
    private String getVitalName(String id) {

        String name;
        switch (id) {

            case "2":
                name = context.getResources().getString(R.string.weight);
                break;
            case "4":
                name = context.getResources().getString(R.string.height);
                break;
            case "5":
                name = context.getResources().getString(R.string.pressure);
                break;
            case "7":
                name = context.getResources().getString(R.string.pulse);
                break;
            case "8":
                name = context.getResources().getString(R.string.respiration);
                break;
            case "9":
                name = context.getResources().getString(R.string.temperature);
                break;
            case "17":
                name = context.getResources().getString(R.string.bmi);
                break;
            case "27":
                name = context.getResources().getString(R.string.glucose);
                break;

            default:
                name = "";
                break;
        }

        return name;

    }

    /**
     * onPlayImageClick and onAddVitals receive the adapter position that was bound for the tapped
     * row.
     */
    public interface VitalAdapterEvent{

        void onEHRClick();
        void onAddVitals(int position);
        void onPlayImageClick(int position);

    }
}
