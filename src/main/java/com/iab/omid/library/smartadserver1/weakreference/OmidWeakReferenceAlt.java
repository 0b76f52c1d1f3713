/*
 * Holds any object weakly through the standard WeakReference, adding no fields or methods.
 */
package com.iab.omid.library.smartadserver1.weakreference;

import java.lang.ref.WeakReference;

public final class OmidWeakReferenceAlt extends WeakReference {
    public OmidWeakReferenceAlt(Object referent) {
        super(referent);
    }
}
