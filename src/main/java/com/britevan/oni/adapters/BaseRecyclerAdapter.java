/*
 * Inflates the subclass's row layout, binds each item through the subclass's holder and reports a
 * tapped row's item to an optional listener. items is used by reference, so changes to it show
 * after a notify call.
 */
package com.britevan.oni.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Base of the list adapters: a subclass gives its row layout and holder, the base binds each item
 * and reports a tapped row to the ItemSelectedListener. The list is kept by reference.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.RecyclerViewHolder> {

    /**
     * The caller's own list, not a copy; getItemCount and binding read it live.
     */
    protected ArrayList<T> items;
    protected Context mContext;
    private ItemSelectedListener<T> itemSelectedListener;

    public BaseRecyclerAdapter(ArrayList<T> items, Context context) {
        this.items = items;
        this.mContext = context;
    }

    /**
     * Row layout inflated for every holder.
     */
    public abstract int getLayoutId();

    /**
     * Wraps an inflated row in the subclass's holder.
     */
    public abstract RecyclerViewHolder createViewHolder(View view);

    public void setItemSelectedListener(ItemSelectedListener<T> itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(mContext).inflate(getLayoutId(), parent, false);
        return createViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        // The item is taken at bind time, so a click reports the item that row last showed.
        final T item = items.get(position);
        holder.setItem(item, position);
        holder.itemView.setOnClickListener(view -> {
            // Checked at click time, so a listener set after binding still gets taps; with none,
            // taps are ignored.
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Non-static, so each holder belongs to an adapter instance.
     */
    public abstract class RecyclerViewHolder<E> extends RecyclerView.ViewHolder {

        public RecyclerViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void setItem(E item, int position);
    }

    public interface ItemSelectedListener<T> {
        void onItemSelected(T item);
    }
}
