package fi.selbenix.ads;

/**
 * The content view of a native ad inside an AdView.
 */
public interface INativeView {
    void didAppear();

    void dispose();
}
