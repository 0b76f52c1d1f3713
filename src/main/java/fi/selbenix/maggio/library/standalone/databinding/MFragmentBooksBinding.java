/*
 * Inflates or binds a layout whose FrameLayout root is its only bound view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

/**
 * View binding of layout m_fragment_books (written by hand, as the binding compiler would).
 */
public final class MFragmentBooksBinding {
    @NonNull
    private final FrameLayout rootView;

    private MFragmentBooksBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentBooksBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with the parent for layout params but not attached; attaching follows only when
        // asked, and then needs a non-null parent.
        View root = inflater.inflate(R.layout.m_fragment_books, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentBooksBinding bind(@NonNull View rootView) {
        // A null view would otherwise pass the cast and be stored, so it is rejected here.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Any other view type fails this cast.
        return new MFragmentBooksBinding((FrameLayout) rootView);
    }
}
