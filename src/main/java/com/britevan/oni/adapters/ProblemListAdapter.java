/*
 * Fills a ListView with ICD code rows, each showing ICD-9, ICD-10 and SNOMED concept lines plus a
 * title. One flag chosen at construction puts every row in one of two modes: a delete mode that
 * shows only a delete button, or a select mode that shows a checkbox and a favourite icon. A row
 * is checked when its code's id matches an id in the selected list passed in by the caller. Every
 * tap goes to the ClickListener with the row position, and row and checkbox taps also carry a
 * checked state.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevan.oni.R;
import com.britevan.oni.models.ICDCode;

import java.util.ArrayList;

public class ProblemListAdapter extends BaseAdapter {

    /**
     * Rows shown in the list; update replaces this reference without notifying the ListView.
     */
    private ArrayList<ICDCode> data = new ArrayList<ICDCode>();
    /**
     * Codes the caller treats as selected; only searchInSelectedList reads it, so the caller's
     * later changes appear the next time getView runs.
     */
    private ArrayList<ICDCode> currentIcdCodeList = new ArrayList<>();
    private Context mContext;
    private ClickListener clickListener;
    private boolean isDeleteVisible;

    public ProblemListAdapter(Context context, boolean isDelete, ArrayList<ICDCode> basicList, ArrayList<ICDCode> currentIcdCodeList, ClickListener clickListener) {

        mContext = context;
        data = basicList;
        this.clickListener = clickListener;
        this.isDeleteVisible = isDelete;
        this.currentIcdCodeList = currentIcdCodeList;

    }

    static class ViewHolder {

        TextView textICD9Code, textICD10Code, textSnoMedCode, textTitle;
        LinearLayout layout_icd_item;
        CheckBox checkUser;
        ImageButton deleteBtn;
        ImageView imageFavourites;

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * Returns 0 for every row, so row ids cannot tell items apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh holder is built on each call and never stored on the view, so every child view
        // is looked up again even when convertView is reused.
        final ViewHolder holder = new ViewHolder();
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates only when the ListView has no recycled row to hand back; otherwise the old row
        // is rebound in full below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_icd_problem_search, parent, false);
        }

        holder.layout_icd_item = convertView.findViewById(R.id.layout_icd_item);

        holder.textICD9Code = convertView.findViewById(R.id.text_icd_9_code);
        holder.textICD10Code = convertView.findViewById(R.id.text_icd_10_code);
        holder.textSnoMedCode = convertView.findViewById(R.id.text_sct_concept_id);
        holder.textTitle = convertView.findViewById(R.id.text_title);
        holder.checkUser = convertView.findViewById(R.id.check_invite);
        holder.imageFavourites = convertView.findViewById(R.id.imageFavourites);
        holder.deleteBtn = convertView.findViewById(R.id.deleteButton);

        // Each call sets all three views in both modes, so a recycled row never keeps the
        // visibility of the other mode.
        holder.deleteBtn.setVisibility(isDeleteVisible ? View.VISIBLE : View.GONE);
        holder.checkUser.setVisibility(isDeleteVisible ? View.GONE : View.VISIBLE);
        holder.imageFavourites.setVisibility(isDeleteVisible ? View.GONE : View.VISIBLE);

        ICDCode icdCode = data.get(position);
        String icd10Text = "ICD-10-CM: " + icdCode.getCodeICD10CM();
        String sctcidText = "SCT CONCEPT ID: " + icdCode.getSctConceptId();
        holder.textICD10Code.setText(icd10Text);
        holder.textSnoMedCode.setText(sctcidText);

        holder.textICD9Code.setText("ICD-9-CM: " + data.get(position).getKndgCode());
        holder.textTitle.setText(icdCode.getTitle());

        // Example: if the selected list holds a code with id "A" and this row's code also has id
        // "A", the box is checked; with an empty selected list every box is unchecked.
        holder.checkUser.setChecked(searchInSelectedList(icdCode));

        // Read once at bind time, so both listeners below report the state the row was drawn with,
        // not the state after a tap toggles the checkbox.
        final boolean checkStatus = holder.checkUser.isChecked();

        holder.layout_icd_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickListener.onProblemItemTapped(position, checkStatus);

            }
        });

        holder.checkUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickListener.onCheckButtonTapped(position, checkStatus);

            }
        });

        holder.imageFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clickListener.onFavouriteButtonTapped(position);

            }
        });


        holder.deleteBtn.setOnClickListener(v ->  clickListener.onDeleteButtonTapped(position));

        return convertView;
    }

    /**
     * Scans linearly and compares ids with contentEquals, returning true on the first match and
     * false when the list is empty or no id matches.
     */
    private boolean searchInSelectedList(ICDCode icdCode) {

        for (int i = 0; i < currentIcdCodeList.size(); i++) {

            if (currentIcdCodeList.get(i).getId().contentEquals(icdCode.getId())) {

                return true;

            }
        }

        return false;

    }

    /**
     * Only swaps the list reference; the ListView redraws only when notifyDataSetChanged is called
     * on this adapter.
     */
    public void update(ArrayList<ICDCode> icdCodeArrayList) {

        data = icdCodeArrayList;

    }

    public interface ClickListener {

        void onProblemItemTapped(int position, boolean isChecked);

        void onCheckButtonTapped(int position, boolean isChecked);

        void onFavouriteButtonTapped(int position);

        void onDeleteButtonTapped(int position);

    }
}
