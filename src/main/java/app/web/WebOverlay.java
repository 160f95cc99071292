/*
 * Makes the pay screen the activity's content and manages its stack of pages. openPage and
 * closePage keep the pages list, the title bar tags and the FrameLayout children in step. The
 * list, guarded by the overlay's monitor, decides which page is on top. Animations end through
 * run, whose listeners take over the rest of each change once the motion is done. Closing the last
 * page, or going back with no page, goes to finishPage.
 */
package app.web;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The in-app web pay screen: a title bar over a stack of WebPageViews. A page opened on top slides
 * in while the one below fades out; closing the top page slides it out; closing the last page (or
 * the page reporting its pay result) ends the hosting activity. The overlay is the lock for its
 * page stack.
 */
public final class WebOverlay extends LinearLayout implements PageOwner {
    private static final long ANIMATION_MS = 250L;

    public final Activity activity;
    public final WebTitleBar titleBar;
    public final FrameLayout pageStack;
    /** True while a page animation runs; page changes wait until it ends. */
    public boolean animating;
    private final ArrayList<WebPageView> pages = new ArrayList<>();
    /**
     * Only ever grows, so tags such as page1 and page2 stay unique after pages close; the third
     * page opened is page3 even if page2 is gone.
     */
    private int pageCount;

    public WebOverlay(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        titleBar = new WebTitleBar(activity);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pageStack = new FrameLayout(activity);
        // Height 0 with weight 1 lets the page stack fill whatever height the title bar leaves.
        addView(pageStack, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Makes a new overlay the activity's content and opens url in it. */
    public static WebOverlay attach(Activity activity, String url) {
        WebOverlay overlay = new WebOverlay(activity);
        activity.setContentView(overlay);
        overlay.openPage(url);
        return overlay;
    }

    public synchronized WebPageView topPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public synchronized WebPageView openPage(String url) {
        WebPageView below = topPage();
        WebPageView page = new WebPageView(activity, this);
        page.tag = "page" + (++pageCount);
        pages.add(page);
        titleBar.pushTag(page.tag);
        pageStack.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The first page appears without animation. Later pages slide in from one width to the
        // right while the page below fades, and only the fade's end reaches FadeOutListener.
        if (below != null) {
            animating = true;
            Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f);
            slideIn.setDuration(ANIMATION_MS);
            page.startAnimation(slideIn);
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(ANIMATION_MS);
            run(below, fadeOut, new FadeOutListener(this, below));
        }
        page.loadUrl(url);
        return page;
    }

    @Override
    public synchronized void goBack() {
        WebPageView page = topPage();
        // With no page at all, Back ends the screen directly.
        if (page == null) {
            finishPage();
        } else if (page.webView.canGoBack()) {
            page.webView.goBack();
        } else {
            closePage(page);
        }
    }

    @Override
    public synchronized void closePage(WebPageView page) {
        // Ignored while an animation runs, so a second tap cannot remove two pages at once. Also
        // ignored for a page that is no longer in the list.
        if (animating || !pages.contains(page)) {
            return;
        }
        // The last page is never animated out; the whole screen ends instead.
        if (pages.size() == 1) {
            finishPage();
            return;
        }
        // The page leaves the list before its animation, so topPage already answers the page
        // below. That page is made fully visible underneath the sliding page.
        pages.remove(page);
        WebPageView below = topPage();
        if (below != null) {
            below.showContent();
        }
        animating = true;
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        slideOut.setDuration(ANIMATION_MS);
        run(page, slideOut, new RemoveViewListener(this, page, page.tag));
    }

    /** Takes a closed page out of the stack and releases its WebView. */
    public void removeView(WebPageView page) {
        // Not synchronized: it touches only views, not the pages list.
        pageStack.removeView(page);
        page.destroy();
    }

    /** Ends the pay screen: all pages are released and the hosting activity finishes. */
    public synchronized void finishPage() {
        for (WebPageView page : pages) {
            page.destroy();
        }
        pages.clear();
        // The isFinishing guard makes repeated calls finish the activity only once.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Starts the animation and hands its end to listener exactly once. A view that is never drawn
     * (e.g. its window is hidden) never ends its animation, so the end is also posted after the
     * duration.
     */
    private static void run(final View view, final Animation animation,
                            final Animation.AnimationListener listener) {
        // A one-element array lets both the listener and the delayed runnable share and set the
        // flag. Both run on the main thread, so no further locking is needed.
        final boolean[] ended = new boolean[1];
        animation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                if (!ended[0]) {
                    ended[0] = true;
                    listener.onAnimationEnd(a);
                }
            }
        });
        view.startAnimation(animation);
        // The fallback fires 100 ms after the nominal 250 ms. The flag is set before
        // clearAnimation, so any end callback raised by clearing finds the work already done.
        WebPageView.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ended[0]) {
                    ended[0] = true;
                    view.clearAnimation();
                    listener.onAnimationEnd(animation);
                }
            }
        }, ANIMATION_MS + 100L);
    }
}
