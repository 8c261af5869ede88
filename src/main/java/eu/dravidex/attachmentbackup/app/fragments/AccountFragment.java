/*
 * Shows the stored accounts in a vertical list and passes the two buttons on to the hosting
 * MainActivity. The fragment owns one list object that the adapter reads from, so refreshList
 * refills that same object in place instead of replacing it. The adapter is made before the first
 * refresh. refreshList may also run before the view exists, and then it only reloads the data.
 */
package eu.dravidex.attachmentbackup.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.dravidex.attachmentbackup.app.R;
import eu.dravidex.attachmentbackup.app.activities.MainActivity;
import eu.dravidex.attachmentbackup.app.adapters.AccountRecyclerViewAdapter;
import eu.dravidex.attachmentbackup.app.models.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * The account list, with the buttons that open the add-account form and start a sync. The
 * activity receives the row callbacks.
 */
public class AccountFragment extends Fragment {

    /**
     * Handed to the adapter by reference, so the in-place clear and addAll in refreshList is what
     * the rows show.
     */
    private final List<Account> accounts = new ArrayList<>();
    private AccountRecyclerViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_list, container, false);
        // The cast means the fragment only works inside MainActivity; any other host throws
        // ClassCastException here.
        final MainActivity activity = (MainActivity) getActivity();

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AccountRecyclerViewAdapter(accounts, activity);
        recyclerView.setAdapter(adapter);
        refreshList();

        view.findViewById(R.id.buttonAddAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.initiatePurchase();
            }
        });
        view.findViewById(R.id.buttonSyncNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.syncAllAccounts();
            }
        });
        return view;
    }

    /**
     * Reloads the stored accounts into the list and redraws its rows.
     */
    public void refreshList() {
        accounts.clear();
        accounts.addAll(Account.getAll());
        // adapter stays null until onCreateView has run, so an earlier call only reloads the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
