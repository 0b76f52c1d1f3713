/*
 * Drives a two-state toolbar for deleting items. An inactive container holds one button that
 * enters deletion mode, and an active container holds the delete, select and done buttons; only
 * one container is shown at a time. The activate button swaps the inactive container for the
 * active one, and close() swaps them back. The owner supplies a Listener that reports whether
 * items exist and receives the button events, and it calls update() whenever the selection changes
 * so that button states and labels follow it.
 */
package fi.selbenix.maggio.library.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import fi.selbenix.maggio.library.standalone.R;

public class DeleteItemsToolbar {

    @NonNull
    private final Resources mResources;

    @NonNull
    private final View mDeleteItemsToolbar;

    @NonNull
    private final View mInactiveContainer;

    @NonNull
    private final View mActiveContainer;

    @NonNull
    private final Button mActivateDeleteItemsButton;

    @NonNull
    private final Button mDeleteButton;

    @NonNull
    private final Button mSelectButton;

    @NonNull
    private final Listener mListener;

    /**
     * Callbacks from the toolbar to its owner. viewContainsItems() is polled on every update() to
     * enable the activate button, the next three fire on the matching clicks, and onDone() fires
     * after the active container is hidden.
     */
    public interface Listener {
        boolean viewContainsItems();
        void onItemDeletionModeActivated();
        void onSelectButton();
        void onDeleteButton();
        void onDone();
    }

    /**
     * Throws IllegalStateException if any of the four buttons is missing from its container, so no
     * button field is ever null. defaultLabel goes only on the activate button; the other labels
     * come from string resources.
     */
    public DeleteItemsToolbar(@NonNull final View deleteItemsToolbar, @NonNull final View inactiveContainer, @NonNull final View activeContainer, @NonNull String defaultLabel, @NonNull final Listener listener) {
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;
        mResources = deleteItemsToolbar.getResources();

        //Find items from templates
        mActivateDeleteItemsButton = inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }

        Button doneButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        //Setup labels for all buttons
        mActivateDeleteItemsButton.setText(defaultLabel);
        mDeleteButton.setText(mResources.getString(R.string.ui_delete));
        mSelectButton.setText(mResources.getString(R.string.ui_select_all));
        doneButton.setText(mResources.getString(R.string.ui_done));

        //Add listeners
        mActivateDeleteItemsButton.setOnClickListener(view -> {
            // Runs before the containers are swapped, so each time the mode is entered the delete
            // button starts disabled and the select button reads select-all.
            update(false);
            mInactiveContainer.setVisibility(View.GONE);
            mActiveContainer.setVisibility(View.VISIBLE);

            mListener.onItemDeletionModeActivated();
        });

        mDeleteButton.setOnClickListener(view -> {
            // The listener acts first and close() then hides the active container and reports
            // onDone(), so onDone() always follows onDeleteButton().
            mListener.onDeleteButton();
            close();
        });

        mSelectButton.setOnClickListener(view -> mListener.onSelectButton());

        doneButton.setOnClickListener(view -> close());
    }

    public void close() {
        // Read before hiding, so onDone() fires only when the active container was showing; a
        // second close() call reports nothing.
        boolean close = mActiveContainer.getVisibility() != View.GONE;
        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);
        if (close) {
            mListener.onDone();
        }
    }

    public int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    public void setSelectAllEnabled(boolean enabled) {
        if (enabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    public void update(boolean hasItemsSelected) {
        mDeleteButton.setEnabled(hasItemsSelected);
        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());
        // The select button's label acts as a toggle: any selection shows select-none, and no
        // selection shows select-all.
        if (hasItemsSelected) {
            mSelectButton.setText(mResources.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mResources.getString(R.string.ui_select_all));
        }
    }
}
