/*
 * Turns an auto-complete field into a drop-down picker. Filtering is allowed at any text length,
 * and it always runs on an empty string, so the adapter's whole list is offered whatever has been
 * typed.
 */
package com.britevan.oni.Widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * A drop-down picker: it offers every entry at once, whatever the field shows.
 */
public class InstantAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public InstantAutoCompleteTextView(Context context) {
        super(context);
    }

    public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Passing "" instead of the typed text makes the filter match every entry.
        super.performFiltering("", keyCode);
    }
}
