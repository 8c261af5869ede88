/*
 * Binds a list of Account rows to RecyclerView items, showing each account's address, status text
 * and four attachment counts, with a progress spinner in place of the icon while a sync is
 * running. A tap on a row is passed to the listener. The row's button opens a popup menu whose
 * actions change the database directly, then call the listener so the host can refresh. The
 * adapter never removes a deleted Account from its own list; refreshing is left to those
 * callbacks.
 */
package eu.dravidex.attachmentbackup.app.adapters;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Delete;

import eu.dravidex.attachmentbackup.app.R;
import eu.dravidex.attachmentbackup.app.listeners.OnListFragmentInteractionListener;
import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.models.File;

import java.util.List;

/**
 * Account row adapter
 */
public class AccountRecyclerViewAdapter extends RecyclerView.Adapter<AccountRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so the
     * caller's changes appear once RecyclerView is notified.
     */
    private final List<Account> mValues;
    /**
     * May be null; only the row click checks for that before calling it.
     */
    private final OnListFragmentInteractionListener mListener;

    public AccountRecyclerViewAdapter(List<Account> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout's params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.getAddress());
        holder.mStatusView.setText(holder.mItem.getStatus());
        // Appending "" turns the Integer count into text; a null count would display as "null".
        holder.mPdfView.setText(holder.mItem.getPdfCount() + "");
        holder.mDocumentView.setText(holder.mItem.getDocumentCount() + "");
        holder.mArchiveView.setText(holder.mItem.getArchiveCount() + "");
        holder.mPictureView.setText(holder.mItem.getImageCount() + "");
        // Both branches set both views because holders are reused, and a recycled row would
        // otherwise keep the previous account's spinner or icon state.
        if (holder.mItem.getSyncOngoing()) {
            holder.mIdView.setVisibility(View.GONE);
            holder.mSpinningWheel.setVisibility(View.VISIBLE);
        } else {
            holder.mIdView.setVisibility(View.VISIBLE);
            holder.mSpinningWheel.setVisibility(View.GONE);
        }
        // The listeners are replaced on every bind and read holder.mItem when clicked, so they act
        // on whichever account the holder currently shows.
        holder.mPopupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.mPopupImage, holder.mItem);
            }
        });

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Builds a new popup anchored to the row's button each time, with a listener bound to that
     * row's account.
     */
    private void showPopupMenu(View view, Account item) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(item));
        popup.show();
    }

    /**
     * Returns true for the two handled actions so the menu treats the click as consumed; any other
     * id returns false.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private final Account item;

        public MyMenuItemClickListener(Account item) {
            this.item = item;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_delete_account:
                    // Sync is switched off and saved first, then the account's File rows are
                    // removed with one bulk query on their account column, and only then the
                    // Account row itself, so no File row is left referring to a deleted account.
                    item.setSyncEnabled(false);
                    item.setSyncOngoing(false);
                    item.save();
                    new Delete().from(File.class).where("account = ?", item.getId()).execute();
                    item.delete();
                    mListener.onAccountDeleted();
                    return true;
                case R.id.action_enable_sync_account:
                    // Flips the flag and saves inside Account, then tells the host to redraw.
                    item.enableDisableSync();
                    mListener.onAccountUpdated();
                    return true;
            }
            return false;
        }
    }

    /**
     * Looks up each child view once per inflated row; mItem is reassigned on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIdView;
        public final TextView mContentView;
        public final ProgressBar mSpinningWheel;
        public final ImageButton mPopupImage;
        public final TextView mPictureView;
        public final TextView mArchiveView;
        public final TextView mDocumentView;
        public final TextView mPdfView;
        public final TextView mStatusView;
        public Account mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.textDrawable);
            mContentView = view.findViewById(R.id.content);
            mPictureView = view.findViewById(R.id.txtPictures);
            mArchiveView = view.findViewById(R.id.txtArchives);
            mPdfView = view.findViewById(R.id.txtPdf);
            mDocumentView = view.findViewById(R.id.txtDocuments);
            mStatusView = view.findViewById(R.id.status);
            mSpinningWheel = view.findViewById(R.id.progressBar);
            mPopupImage = view.findViewById(R.id.imageButton);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
