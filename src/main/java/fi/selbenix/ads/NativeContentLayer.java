package fi.selbenix.ads;

/**
 * One layer of a native ad page.
 */
interface NativeContentLayer {
    void dispose();
}
