/*
 * Presents a list of screens as radio-button rows with at most one checked, and records the chosen
 * Screen for the caller to read through getSelectedScreen. The checked index starts at 0 and
 * changes only on row clicks. Choosing a different row triggers a full rebind so the old row's
 * check clears, while tapping the checked row unchecks it and falls back to the first screen.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.models.Screen;

import java.util.ArrayList;

public class HomeConfigurationRecyclerAdapter extends RecyclerView.Adapter<HomeConfigurationRecyclerAdapter.HomeConfigurationViewHolder> {

    private ArrayList<Screen> screenArrayList;
    /**
     * Index of the checked row, or -1 after the checked row is tapped again; every bind compares
     * its position against it.
     */
    private int mCheckedPostion;
    private Context context;
    /**
     * Null until the checked row is first bound or a row is clicked.
     */
    private Screen selectedScreen;

    public HomeConfigurationRecyclerAdapter(ArrayList<Screen> items, Context context) {
        this.screenArrayList = items;
        this.context = context;
        mCheckedPostion = getSelectedScreenPosition();
    }

    /**
     * Always returns 0, so the first screen starts out checked.
     */
    private int getSelectedScreenPosition() {
        return 0;
    }


    class HomeConfigurationViewHolder extends RecyclerView.ViewHolder {

        RadioButton checkBox;

        public HomeConfigurationViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.radio_Screen);
        }
    }

    @Override
    public HomeConfigurationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.list_item_home_configuration, parent, false);

        return new HomeConfigurationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HomeConfigurationViewHolder holder, final int position) {

        holder.checkBox.setText(screenArrayList.get(position).getName());

        if (position == mCheckedPostion) {
            holder.checkBox.setChecked(true);
            // Binding the checked row also records it as the selected screen.
            selectedScreen = screenArrayList.get(position);
        }
        else {
            holder.checkBox.setChecked(false);
        }

        holder.checkBox.setOnClickListener((View v) -> {
            // Example with rows 0 to 2 and row 1 checked: tapping row 1 unchecks it and sets -1,
            // while tapping row 2 sets 2 and rebinds all rows, so row 1 binds unchecked.
            if (position == mCheckedPostion) {
                holder.checkBox.setChecked(false);
                mCheckedPostion = -1;
                selectedScreen = screenArrayList.get(0);
            }
            else {
                mCheckedPostion = position;
                selectedScreen = screenArrayList.get(position);
                notifyDataSetChanged();
            }
        });
    }

    public Screen getSelectedScreen() {
        return selectedScreen;
    }

    @Override
    public int getItemCount() {
        return screenArrayList.size();
    }
}
