/*
 * Describes one downloadable ad by its identifier, remote URL, container directory and byte size,
 * and derives its on-disk locations from those values. The ad's folder is the container joined
 * with the identifier, and the local index page sits inside that folder. The State enum and
 * isOrWillBeAvailableOnDisk classify where an ad is in its download lifecycle. Instances cross
 * process or component boundaries as Parcels, so the Parcel constructor and writeToParcel must
 * keep the same field order.
 */
package fi.selbenix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public final class Ad implements Parcelable {
    public enum State {
        EXISTS,     // Ad has been successfully downloaded
        COPYING,    // Ad is being copied into the right directory
        DOWNLOADING,    // Ad is being downloaded
        DELETED,    // Ad has been marked for deletion
        NEW         // Ad has been newly requested for download but the download hasn't started yet
    }

    /**
     * Because retention is SOURCE, the annotation only guides compile-time lint checks on int
     * values and leaves nothing in the bytecode.
     */
    @IntDef(value = {UNKNOWN_AD, NATIVE_AD, NATIVE_MULTI_PAGE_AD, MRAID_AD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {}

    static final int UNKNOWN_AD = 0;
    static final int NATIVE_AD = 1;
    static final int NATIVE_MULTI_PAGE_AD = 2;
    static final int MRAID_AD = 3;

    /**
     * Parcelable requires this static factory, which rebuilds each Ad through the Parcel
     * constructor.
     */
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    private final String mIdentifier;
    private final URL mRemoteURL;
    private final File mContainerDir;
    private final long mByteSize;

    /**
     * An empty identifier is rejected, and a null identifier fails with NullPointerException at
     * isEmpty. The other arguments are stored without checks.
     */
    public Ad(String identifier,
              URL remoteURL,
              File containerDir,
              long byteSize) {
        if(identifier.isEmpty()) {
            throw new IllegalArgumentException("identifier cannot be blank");
        }

        mIdentifier = identifier;
        mRemoteURL = remoteURL;
        mContainerDir = containerDir;
        mByteSize = byteSize;
    }

    public Ad(String identifier,
              URL remoteURL,
              File containerDir) {
        // The size defaults to 0 when it is unknown.
        this(identifier, remoteURL, containerDir, 0);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: identifier, URL text, File as
     * Serializable, then size. A malformed URL string is rethrown unchecked, and the identifier is
     * not checked for emptiness here.
     */
    public Ad(@NonNull Parcel in) {
        mIdentifier = in.readString();
        try {
            mRemoteURL = new URL(in.readString());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
        mContainerDir = (File)in.readSerializable();
        mByteSize = in.readLong();
    }

    public static boolean isOrWillBeAvailableOnDisk(State state) {
        // True for EXISTS, COPYING and DOWNLOADING; false for DELETED and NEW.
        return state == State.EXISTS || state == State.COPYING || state == State.DOWNLOADING;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getByteSize() {
        return mByteSize;
    }

    @NonNull
    public File getContainerDir() {
        return mContainerDir;
    }

    @NonNull
    public File getDir() {
        // For example, container /data/ads and identifier abc give /data/ads/abc.
        return new File(mContainerDir, mIdentifier);
    }

    @NonNull
    public String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    public File getLocalIndex() {
        // Resolves to getDir() plus index.html, for example /data/ads/abc/index.html.
        return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
    }

    @NonNull
    public String getLocalIndexURL() {
        URI uri = getLocalIndex().toURI();
        return uri.getScheme() + "://" + uri.getPath();
    }

    @NonNull
    public URL getRemoteURL() {
        return mRemoteURL;
    }

    @NonNull
    public File getTempDir() {
        // This folder depends only on the container, so every ad in the same container resolves to
        // the same temp folder.
        return new File(mContainerDir, "RichieTempDir");
    }

    @NonNull
    public String toString() {
        // Ad does not override hashCode, so the hex part is the identity hash and differs between
        // instances with equal fields.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "{" +
            " identifier='" + getIdentifier() + "'" +
            ", url='" + getRemoteURL() + "'" +
            ", container='" + getContainerDir() + "'";
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor.
        dest.writeString(mIdentifier);
        dest.writeString(mRemoteURL.toString());
        dest.writeSerializable(mContainerDir);
        dest.writeLong(mByteSize);
    }
}
