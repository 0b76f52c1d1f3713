/*
 * A final class with no fields or methods, so it carries no state.
 */
package com.smartadserver.android.library.coresdkdisplay.vast;

public final class SCSVastNonLinearCreative {
}
