/*
 * Inflates or binds a layout whose FrameLayout root holds one required image view, the app logo,
 * and exposes both.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

/**
 * View binding of layout m_buttons_tabbar_content (written by hand, as the binding compiler
 * would).
 */
public final class MButtonsTabbarContentBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView mAppLogo;

    private MButtonsTabbarContentBinding(@NonNull FrameLayout rootView, @NonNull ImageView mAppLogo) {
        this.rootView = rootView;
        this.mAppLogo = mAppLogo;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with the parent for layout params but not attached; attaching follows only when
        // asked, and then needs a non-null parent.
        View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MButtonsTabbarContentBinding bind(@NonNull View rootView) {
        // findViewById returns null when the id is absent under rootView, hence the explicit
        // check.
        ImageView mAppLogo = rootView.findViewById(R.id.m_app_logo);
        if (mAppLogo == null) {
            // The message names the missing id by its resource name, so a mismatched layout shows
            // where it fails.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.m_app_logo));
        }
        // The cast assumes the bound view is a FrameLayout.
        return new MButtonsTabbarContentBinding((FrameLayout) rootView, mAppLogo);
    }
}
