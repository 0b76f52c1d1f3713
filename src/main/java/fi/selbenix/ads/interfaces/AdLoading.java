/*
 * Looks up a loaded ad by identifier within a container directory, returning null when there is
 * none.
 */
package fi.selbenix.ads.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.Ad;

import java.io.File;

public interface AdLoading {

    @Nullable
    Ad getAd(@NonNull String identifier, @NonNull File container);
}
