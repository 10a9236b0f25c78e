/*
 * Horizontal scroller that snaps between pages one display-width wide, all held in a single
 * RelativeLayout container. addPage adds a page and recomputes each page's pixel start and end as
 * multiples of that width. On touch release, onTouchEvent compares the swipe distance against a
 * quarter page to pick the current page. It then posts a ScrollToPageTask that calls
 * smoothScrollToBounds to bring that page into view, and since flinging is suppressed this snap is
 * what moves between pages. Listeners hear the scroll offset after every touch event and draw, and
 * the page index after each release.
 */
package com.obnefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PagedScrollView extends HorizontalScrollView {

    /**
     * Width of every page in pixels; init sets it to the display width, so page bounds assume a
     * full-screen view.
     */
    private int pageWidth = 0;

    /**
     * Sole direct child of this scroll view; addPage places every page inside it.
     */
    private RelativeLayout container;

    /**
     * X of the last ACTION_DOWN, recorded in both touch methods; the release position is measured
     * against it.
     */
    private float downX;
    private boolean dragging = false;
    /**
     * Gates onTouchEvent; while false no touch event is handled or reported.
     */
    private boolean enabled = true;

    /**
     * Stays null if the reflective lookup in init fails, and onScrollChanged then skips stopping
     * it.
     */
    private Scroller scroller;

    /**
     * Index of the page shown or being scrolled to; starts at 0, the move methods keep it between
     * 0 and the last page, and goToPage caps it at the last page.
     */
    private int currentPage = 0;
    /**
     * Parallel Integer lists where entry i is pageWidth*i and pageEnds entry i is pageWidth*(i+1);
     * rebuilt on each addPage.
     */
    ArrayList pageStarts;
    ArrayList pageEnds;
    /**
     * Page views in add order; their count drives the bounds lists and page clamping.
     */
    ArrayList pages = new ArrayList();

    /**
     * Only non-null PageListener instances, since addPageListener filters nulls.
     */
    ArrayList listeners = new ArrayList();

    public PagedScrollView( Context context ) {
        super(context);
        init(context);
    }

    /**
     * Rebuilds both lists from scratch; with pageWidth 1080 and size 3, starts are 0, 1080, 2160
     * and ends 1080, 2160, 3240. Bounds come only from the index, not from where the views are
     * actually laid out.
     */
    private void computePageBounds( int size ) {
        pageStarts = new ArrayList();
        pageEnds = new ArrayList();
        for (int i = 0; i < size; i++) {
            pageStarts.add(pageWidth * i);
            pageEnds.add(pageWidth * (i + 1));
        }
    }

    public void init( Context context ) {
        pageWidth = context.getResources().getDisplayMetrics().widthPixels;
        container = new RelativeLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // HorizontalScrollView accepts only one direct child, so pages go into the container
        // rather than into this view.
        super.addView(container);
        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        setSmoothScrollingEnabled(true);
        setDrawingCacheEnabled(true);
        // Grab the private scroller so scrolling can be stopped at the edges
        try {
            Field mScrollerField = HorizontalScrollView.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            // If the field is missing or inaccessible the exception is swallowed and scroller
            // stays null.
            scroller = (Scroller) mScrollerField.get(this);
        } catch (Exception e) {
        }
    }

    /**
     * Making the page focusable lets findPageView, which walks getFocusables, see it; the page is
     * then appended and bounds recomputed for the new count.
     */
    public void addPage( View view ) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestLayout();
        pages.add(view);
        container.addView(view);
        computePageBounds(pages.size());
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Does nothing without pages; a number past the end is capped, so 7 with 3 pages becomes 2.
     * Scrolls at once instead of through scheduleScroll, and fires no listener.
     */
    public void goToPage( int pageNumber ) {
        if (pages.size() == 0) {
            return;
        }
        if (pageNumber >= pages.size()) {
            pageNumber = pages.size() - 1;
        }
        // The clamped pageNumber becomes the current page, and its bounds are scrolled to.
        setCurrentPage(pageNumber);
        // FOCUS_RIGHT makes smoothScrollToBounds line up the page's right edge with the view's
        // right edge when the page is out of view.
        smoothScrollToBounds(View.FOCUS_RIGHT, (Integer) pageStarts.get(currentPage), (Integer) pageEnds.get(currentPage));
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev ) {
        // Recorded here too because when a child takes the down event this view's onTouchEvent
        // never sees ACTION_DOWN after intercepting.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent( MotionEvent motionEvent ) {
        // Stays false while disabled or without pages, so no touch events are consumed then.
        boolean handled = false;
        if (enabled && pages.size() > 0) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downX = motionEvent.getX();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!dragging) {
                    dragging = true;
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                float difference = motionEvent.getX() - downX;
                // A quarter page: with pageWidth 1080 this is 270, so a release 300 px left of the
                // down point goes to the next page, while 200 px left only snaps back to the
                // current page.
                float minSwipe = pageWidth / 4.0f;
                // A leftward swipe scrolls toward the right-hand page.
                if (difference < -minSwipe && moveToNextPage()) {
                    scheduleScroll(View.FOCUS_RIGHT, (Integer) pageStarts.get(currentPage), (Integer) pageEnds.get(currentPage));
                } else if (difference > minSwipe && moveToPreviousPage()) {
                    scheduleScroll(View.FOCUS_LEFT, (Integer) pageStarts.get(currentPage), (Integer) pageEnds.get(currentPage));
                } else if (difference < 0.0f) {
                    scheduleScroll(View.FOCUS_RIGHT, (Integer) pageStarts.get(currentPage), (Integer) pageEnds.get(currentPage));
                } else if (difference > 0.0f) {
                    scheduleScroll(View.FOCUS_LEFT, (Integer) pageStarts.get(currentPage), (Integer) pageEnds.get(currentPage));
                }
                // Fires on every release, whether or not the page changed.
                notifyPageSelected();
            }
            // Super still handles every event so the content follows the finger while dragging.
            handled = super.onTouchEvent(motionEvent);
            notifyScrolled();
        }
        return handled;
    }

    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Stops the reflected scroller when the offset reaches the left edge or the scroller's
        // target x.
        if (this.scroller != null && (l == 0 || l == this.scroller.getFinalX())) {
            this.scroller.forceFinished(true);
        }
    }

    /**
     * Stores the index without range checks or listener calls; callers keep it in range.
     */
    public void setCurrentPage( int pageNumber ) {
        if (currentPage != pageNumber) {
            currentPage = pageNumber;
        }
    }

    public int getCurrentPageIndex() {
        return currentPage;
    }

    /**
     * Scrolls only when left..right is not already inside the visible window
     * scrollX..scrollX+width, aligning left edges when going left and right edges otherwise. With
     * width 1080, scrollX 500 and bounds 1080..2160 going right, viewRight is 1580, so it scrolls
     * by 580 to 1080. Returns whether a scroll was started.
     */
    final boolean smoothScrollToBounds( int direction, int left, int right ) {
        boolean result = false;
        int distance = getWidth();
        int offset = getScrollX();
        int viewRight = offset + distance;
        boolean toLeft = direction == View.FOCUS_LEFT;
        View findPageView = findPageView(toLeft, left, right);
        if (findPageView == null) {
        }
        if (left < offset || right > viewRight) {
            smoothScrollBy(toLeft ? left - offset : right - viewRight, 0);
            result = true;
        }
        return result;
    }

    /**
     * Posting with a 1 ms delay makes the snap start after the current touch event, including
     * super.onTouchEvent, has finished.
     */
    public void scheduleScroll( int focusDirection, int left, int right ) {
        postDelayed(new ScrollToPageTask(this, focusDirection, left, right), 1);
    }

    /**
     * Among focusable views overlapping the target range, prefers one strictly inside it, then the
     * one farthest in the scroll direction; returns null when none overlap.
     */
    private View findPageView( boolean isLeft, int targetLeft, int targetRight ) {
        List focusables = getFocusables(View.FOCUS_FORWARD);
        boolean foundFullyVisible = false;
        View maybeFullyVisible = null;
        int count = focusables.size();
        for (int i = 0; i < count; i++) {
            View view = (View) focusables.get(i);
            int left = view.getLeft();
            int right = view.getRight();
            // Strict comparisons: views that only touch the range at an edge do not overlap it,
            // and a view exactly matching the range is not counted as fully visible.
            if (targetLeft < right && left < targetRight) {
                boolean isFullyVisible = targetLeft < left && right < targetRight;
                if (maybeFullyVisible == null) {
                    maybeFullyVisible = view;
                    foundFullyVisible = isFullyVisible;
                } else {
                    // Prefer the view closest to the edge in the scroll direction
                    boolean isMostLeft = (isLeft && left < maybeFullyVisible.getLeft())
                            || (!isLeft && right > maybeFullyVisible.getRight());
                    // Once a fully visible candidate exists, only another fully visible view
                    // farther in the direction replaces it.
                    if (foundFullyVisible) {
                        if (isFullyVisible && isMostLeft) {
                            maybeFullyVisible = view;
                        }
                    } else if (isFullyVisible) {
                        maybeFullyVisible = view;
                        foundFullyVisible = true;
                    } else if (isMostLeft) {
                        maybeFullyVisible = view;
                    }
                }
            }
        }
        return maybeFullyVisible;
    }

    // Flinging is disabled; paging is handled in onTouchEvent
    @Override
    public void fling( int velocityX ) {
    }

    /**
     * Only reached when pages exist; at the last page it returns false and leaves the index
     * unchanged.
     */
    private boolean moveToNextPage() {
        if (currentPage == pages.size() - 1) {
            return false;
        }
        setCurrentPage(currentPage + 1);
        return true;
    }

    private boolean moveToPreviousPage() {
        if (currentPage == 0) {
            return false;
        }
        setCurrentPage(currentPage - 1);
        return true;
    }

    /**
     * Null is ignored; a listener added twice is notified twice.
     */
    public void addPageListener( PageListener listener ) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    private void notifyPageSelected() {
        for (PageListener listener : (ArrayList<PageListener>) this.listeners) {
            listener.onPageSelected(this.currentPage);
        }
    }

    /**
     * Listeners are called in registration order with the current horizontal offset.
     */
    private void notifyScrolled() {
        int scrollX = super.getScrollX();
        for (PageListener listener : (ArrayList<PageListener>) this.listeners) {
            listener.onScrolled(scrollX);
        }
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        // Reporting on every draw lets listeners follow animated scrolls that produce no touch
        // events.
        super.onDraw(canvas);
        notifyScrolled();
    }
}
