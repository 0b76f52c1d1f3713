/*
 * Declares adding and removing AdManager.SlotListener callbacks, and both methods take a non-null
 * listener.
 */
package fi.selbenix.ads.interfaces;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;

public interface AdManagerListening {

    void addSlotListener(@NonNull AdManager.SlotListener slotListener);

    void removeSlotListener(@NonNull AdManager.SlotListener slotListener);
}
