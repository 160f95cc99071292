package app.web;

/**
 * What a WebPageView's back and close buttons act on.
 */
public interface PageOwner {
    /** Back: the page's own history first, then the page itself. */
    void goBack();

    /** Close: removes the page; closing the last page ends the pay screen. */
    void closePage(WebPageView page);
}
