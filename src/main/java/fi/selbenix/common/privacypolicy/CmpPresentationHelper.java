package fi.selbenix.common.privacypolicy;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

/**
 * Interface for internal communication between the view and consent manager.
 */
public interface CmpPresentationHelper {

    void showView(@NonNull View view);

    void removeView(@NonNull View view);

    /**
     * Declared non-null, so implementations must always supply a fragment manager.
     */
    @NonNull
    FragmentManager getFragmentManager();
}
