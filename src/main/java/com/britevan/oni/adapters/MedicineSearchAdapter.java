/*
 * Backs a list of medicine search results through BaseAdapter. getView inflates or reuses an
 * item_medicine row, fills the medicine and chemical names, and sends a tap on the row to Events
 * with the Medicine object itself rather than an index. update only replaces the data list
 * reference and calls no notify method.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.models.Medicine;

import java.util.ArrayList;

public class MedicineSearchAdapter extends BaseAdapter {

    public ArrayList<Medicine> data = new ArrayList<>();
    Events events;
    private Context mContext;


    public MedicineSearchAdapter(Context context, ArrayList<Medicine> list, Events events) {
        this.mContext = context;
        this.data = list;
        this.events = events;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; BaseAdapter's default hasStableIds of false means the list does
        // not rely on these ids.
        return 0;
    }

    @Override
    public View getView(int i, View itemView, ViewGroup parent) {
        // A fresh ViewHolder is made and the three views are looked up on every call, even for a
        // reused row, because the holder is not kept in the view's tag.
        ViewHolder holder = new ViewHolder();
        if (itemView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            itemView = layoutInflater.inflate(R.layout.item_medicine, null);
        }
        holder.layoutMedicine=itemView.findViewById(R.id.layout_medicine);
        holder.medicineName = itemView.findViewById(R.id.medicineName);
        holder.chemicalName = itemView.findViewById(R.id.chemicalName);

        final Medicine medicine = data.get(i);

        holder.medicineName.setText(medicine.getMedicineName());
        // TextUtils.isEmpty treats null and "" alike, so either case shows the text Chemical Name
        // NA.
        holder.chemicalName.setText(TextUtils.isEmpty(medicine.getChemicalName()) ? "Chemical Name NA" : medicine.getChemicalName());
        holder.layoutMedicine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Medicine captured at bind time is passed, so the callback does not depend on
                // the row's index still matching the data.
                events.onItemTapped(medicine);

            }
        });

        return itemView;
    }


    public void update(ArrayList<Medicine> medicineArrayList) {
        data = medicineArrayList;
    }

    static class ViewHolder {
        TextView medicineName,chemicalName;
        LinearLayout layoutMedicine;
    }


    public interface Events {


        public void onItemTapped(Medicine medicine);




    }



}
