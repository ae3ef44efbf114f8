/*
 * Shows every contact the app instance holds, in a vertical list that uses the video-call priority
 * adapter.
 */
package com.britevan.oni.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.R;
import com.britevan.oni.adapters.VideoCallPriorityAdapter;
import com.britevan.oni.app.TiaPerpheralApp;

public class VideoCallPriorityListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private VideoCallPriorityAdapter callPriorityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call_priority_list);
        recyclerView = findViewById(R.id.recyclerView);
        // Item size changes do not resize the RecyclerView itself, so it can skip some layout
        // passes when items change.
        recyclerView.setHasFixedSize(true);
        // Without a layout manager the RecyclerView lays out no rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter lists the contacts the app holds, with a listener whose tap does nothing.
        callPriorityAdapter = new VideoCallPriorityAdapter(this,
                TiaPerpheralApp.getInstance().getContactList(),
                new VideoCallPriorityAdapter.VideoCallEventListener() {
                    @Override
                    public void onDoctorTapped() {}
                });
        recyclerView.setAdapter(callPriorityAdapter);
    }
}
