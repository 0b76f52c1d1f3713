/*
 * Holds the SDK version string as a constant for use inside this package.
 */
package fi.selbenix.ads;

class RichieConstants {
  static final String SDK_VERSION = "202506010";
}
