/*
 * Relays the local broadcast that ContactsSyncService sends after a contact sync to the subclass's
 * onContactsSynced hook. The receiver is registered in onCreate and unregistered in onDestroy, so
 * the hook can run while the fragment's views are destroyed.
 */
package ru.lordanix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import ru.lordanix.service.ContactsSyncService;

/**
 * A fragment that shows contacts: onContactsSynced is called after each address book sync
 * while the fragment is alive.
 */
public abstract class AbsContactsFragment extends AbsFragment {

    private BroadcastReceiver contactsSynced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the hook may touch views, but
            // only after checking that they exist.
            onContactsSynced();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactsSynced,
                new IntentFilter(ContactsSyncService.ACTION_CONTACT_SYNCED));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactsSynced);
        super.onDestroy();
    }

    protected abstract void onContactsSynced();
}
