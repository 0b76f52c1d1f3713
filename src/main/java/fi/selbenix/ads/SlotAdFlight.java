/*
 * Pairs an ad with the slot name it was chosen for and can travel through a Parcel. A flag records
 * whether an ad view has used the flight, and that flag is carried through parcelling. invalidate
 * asks the AdManager singleton to drop the flight, but only while the flag is unset.
 */
package fi.selbenix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.Log;

public final class SlotAdFlight implements Parcelable {

  public static final Parcelable.Creator<SlotAdFlight> CREATOR = new Parcelable.Creator<SlotAdFlight>() {
    @Override
    public SlotAdFlight createFromParcel(Parcel source) {
      return new SlotAdFlight(source);
    }

    @Override
    public SlotAdFlight[] newArray(int size) {
      return new SlotAdFlight[size];
    }
  };

  private final Ad mAd;
  private final String mSlotName;
  private boolean mUsedInAdView;

  public SlotAdFlight(Ad ad, String slotName) {
    this.mAd = ad;
    this.mSlotName = slotName;
  }

  /**
   * Fields are read in the exact order writeToParcel writes them: ad, slot name, then the flag
   * byte. Changing one side without the other corrupts the object.
   */
  public SlotAdFlight(Parcel in) {
    mAd = in.readParcelable(Ad.class.getClassLoader());
    mSlotName = in.readString();
    mUsedInAdView = in.readByte() != 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public Ad getAd() {
    return mAd;
  }

  public String getSlotName() {
    return mSlotName;
  }

  /**
   * Once setUsedInAdView has been called, the flight is never invalidated. There is no way to
   * clear the flag again.
   */
  public void invalidate() {
    if (mUsedInAdView) {
      return;
    }
    Log.debug("Invalidating flight for slot " + mSlotName + ", ad id: " + mAd.getIdentifier());
    AdManager.getInstance().invalidateSlotAdFlight(this);
  }

  public void setUsedInAdView() {
    mUsedInAdView = true;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(mAd, flags);
    dest.writeString(mSlotName);
    // The boolean is stored as one byte: 1 for true and 0 for false. The reader treats any
    // non-zero byte as true.
    dest.writeByte((byte)(mUsedInAdView ? 1 : 0));
  }
}
