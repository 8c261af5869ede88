package eu.dravidex.attachmentbackup.app.listeners;

import eu.dravidex.attachmentbackup.app.models.Account;

/**
 * Callbacks for interactions with the account list.
 */
public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(Account item);
    /**
     * Called after an account and its files have been deleted.
     */
    void onAccountDeleted();
    /**
     * Called after sync is toggled and saved.
     */
    void onAccountUpdated();
}
