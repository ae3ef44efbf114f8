/*
 * Inflates the subclass's layout as the fragment view and shows short toasts while the fragment
 * has an activity.
 */
package com.britevan.oni.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Base of the intake fragments: inflates getFragmentLayout() as the fragment's view.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        return inflater.inflate(getFragmentLayout(), container, false);
    }

    public void showToast(String message) {
        // getActivity is null when the fragment is not attached; the toast is then skipped.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
