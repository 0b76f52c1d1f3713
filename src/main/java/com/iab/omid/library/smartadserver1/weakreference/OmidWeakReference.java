/*
 * A final weak reference that holds any object without adding behaviour.
 */
package com.iab.omid.library.smartadserver1.weakreference;

import java.lang.ref.WeakReference;

public final class OmidWeakReference extends WeakReference {
    public OmidWeakReference(Object referent) {
        super(referent);
    }
}
