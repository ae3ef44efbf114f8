/*
 * Shows a list of contacts with a call button, starting on the scheduled ones, and lets the user
 * switch category from a drop-down. onCreate builds the RecyclerView adapter from a filtered list
 * and then fills the drop-down. Two things refresh the list: picking a category, and a broadcast
 * the receiver accepts between onResume and onPause. Either one replaces contactArrayList with a
 * freshly filtered list and pushes it into the adapter. Each filter reads contacts from the shared
 * app instance at the moment it runs. Tapping a row's call button dials that contact if the call
 * permission is already granted, and otherwise asks for it.
 */
package com.britevan.oni.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.oni.Connectors.SocketConnection;
import com.britevan.oni.R;
import com.britevan.oni.Widgets.InstantAutoCompleteTextView;
import com.britevan.oni.adapters.ContactAdapter;
import com.britevan.oni.app.TiaPerpheralApp;
import com.britevan.oni.models.Contact;
import com.britevan.oni.utilities.Utils;

import java.util.ArrayList;

public class UserGroupContactActivity extends BaseActivity {
    /**
     * The list now on screen. Filters never edit it; they return a new list that replaces this
     * field and is then handed to the adapter.
     */
    private ArrayList<Contact> contactArrayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private AutoCompleteTextView autoCompleteContactCategory;
    private TextView noContactsAvailable;
    private ContactAdapter contactsAdapter;
    private BroadcastReceiver mReceiver;
    /**
     * Requested with request code 1 when a call is tapped without the permission.
     */
    private final static String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.CALL_PHONE,
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_group_contact);
        // The screen first renders from the contacts the app instance already holds. Later
        // refreshes come through the receiver registered in onResume.
        SocketConnection.fetchContacts();
        recyclerView = findViewById(R.id.recycler_view);
        noContactsAvailable = findViewById(R.id.noContactsAvailable);
        autoCompleteContactCategory = (InstantAutoCompleteTextView) findViewById(R.id.selectCategory);
        setToolBar();
        setNavigationDrawer();
        // Must run before setContactList. The drop-down's item click calls updateContactList, which
        // needs contactsAdapter to exist.
        setupAdapter();
        setContactList();
    }

    private void setContactList() {
        // Each Contact in this list is one category. ArrayAdapter with simple_list_item_1 shows
        // each item through its toString.
        ArrayList<Contact> contacts = TiaPerpheralApp.getInstance().getContactCategoryList();
        ArrayAdapter<Contact> adapter = new ArrayAdapter<Contact>(this,
                android.R.layout.simple_list_item_1, contacts);
        autoCompleteContactCategory.setAdapter(adapter);
        // The initial text matches the "scheduled" filter that setupAdapter already applied, so
        // the field and the list agree on first display.
        autoCompleteContactCategory.setText(getString(R.string.scheduled));
        autoCompleteContactCategory.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen item's group id picks the filter mode. An empty id shows all
                // contacts, and "scheduled" shows the scheduled ones.
                Contact contactGroup = (Contact) parent.getAdapter().getItem(position);
                contactArrayList = filterContactsByCategory(contactGroup.getGroupId());
                updateContactList();
            }
        });
        autoCompleteContactCategory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the suggestions on every touch, even with no text typed. Returning false
                // lets the view still handle the touch itself, for focus and cursor.
                autoCompleteContactCategory.showDropDown();
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so a receiver is registered only while the
        // screen is in the foreground.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    private void registerReceiver() {
        // A new receiver is built on each resume and replaces the one unregistered in the last
        // onPause.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action){
                    case "100003":
                        // Resets to the scheduled view and rebuilds the drop-down from the current
                        // category list. This also puts the field text back to the scheduled
                        // label, so it matches the list shown.
                        contactArrayList = filterContactsByCategory("scheduled");
                        updateContactList();
                        setContactList();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("100003");
        registerReceiver(mReceiver, filter);
    }

    private void setupAdapter() {
        contactArrayList = filterContactsByCategory("scheduled");
        // Shows the empty-state text only when the filtered list has no entries.
        noContactsAvailable.setVisibility(contactArrayList.size() > 0 ? View.GONE : View.VISIBLE);
        // The adapter keeps this same list reference. updateContactList later swaps it through
        // update().
        contactsAdapter = new ContactAdapter(contactArrayList,
                new ContactAdapter.ContactActions() {
                    @Override
                    public void onItemTapped(int position) {
                        // The position is read at tap time. It indexes contactArrayList, which
                        // updateContactList keeps in step with the adapter.
                        Contact contact = contactArrayList.get(position);
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" +contact.getPhone()));
                        //if permission is not granted
                        int hasCallPermission = ContextCompat.checkSelfPermission(UserGroupContactActivity.this, Manifest.permission.CALL_PHONE);
                        // Below Android M the permission is granted at install, so the check above
                        // is already final. From M on it is a runtime permission and may need
                        // asking.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            //ask permission
                            if (hasCallPermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(UserGroupContactActivity.this,
                                        MANDATORY_PERMISSIONS, 1);
                            }
                        }

                        // Uses the value checked before any request. A tap that triggers the
                        // request places no call, and the user must tap again once the permission
                        // is granted.
                        if(hasCallPermission == PackageManager.PERMISSION_GRANTED){
                            startActivity(callIntent);
                        }
                    }
                });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(contactsAdapter);
    }

    private void updateContactList() {
        noContactsAvailable.setVisibility(contactArrayList.size() > 0 ? View.GONE : View.VISIBLE);
        contactsAdapter.update(contactArrayList);
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Has three modes keyed on groupId. An empty string returns every contact. "scheduled" returns
     * contacts whose scheduled flag is not "0". Any other value returns the contacts whose group
     * id equals it. The first two modes drop repeated ids and keep the first one seen: ids A, B, A
     * give A, B. That check scans the kept list for each contact, so it costs quadratic time. Each
     * mode builds a new list instead of changing the app's list.
     */
    private ArrayList<Contact> filterContactsByCategory(String groupId) {
        if(groupId.contentEquals("")) {
            ArrayList<Contact> removedPossibleDuplicates = new ArrayList<>();
            for(Contact allListContact : TiaPerpheralApp.getInstance().getContactList()) {
                Boolean dontContinue = false;
                for(Contact newListContact : removedPossibleDuplicates) {
                    if(newListContact.getId().contentEquals(allListContact.getId())) {
                        dontContinue = true;
                        break;
                    }
                }

                if(!dontContinue) {
                    removedPossibleDuplicates.add(allListContact);
                }
            }
            return removedPossibleDuplicates;
        } else if(groupId.contentEquals("scheduled")) {
            ArrayList<Contact> removedPossibleDuplicates = new ArrayList<>();
            for(Contact allListContact : TiaPerpheralApp.getInstance().getContactList()) {
                Boolean dontContinue = false;
                // Unscheduled contacts are skipped before the duplicate check, so they never take
                // up an id.
                if(allListContact.getScheduled().contentEquals("0")) {
                    continue;
                }
                for(Contact newListContact : removedPossibleDuplicates) {
                    if(newListContact.getId().contentEquals(allListContact.getId())) {
                        dontContinue = true;
                        break;
                    }
                }

                if(!dontContinue) {
                    removedPossibleDuplicates.add(allListContact);
                }
            }
            return removedPossibleDuplicates;
        } else {
            // Matches group id exactly. This branch does no id check of its own.
            ArrayList<Contact> contacts = (ArrayList<Contact>) Utils.filter(TiaPerpheralApp.getInstance().getContactList(), new Utils.Predicate<Contact>() {
                @Override
                public boolean apply(Contact contact) {
                    return contact.getGroupId().contentEquals(groupId);
                }
            });
            return contacts;
        }
    }
}
