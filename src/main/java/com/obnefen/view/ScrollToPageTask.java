/*
 * Deferred page snap: holds a target page's pixel bounds and scroll direction, and when run passes
 * them to the owning view's smoothScrollToBounds.
 */
package com.obnefen.view;

class ScrollToPageTask implements Runnable {

    final PagedScrollView owner;

    final int direction;

    final int left;

    final int right;

    ScrollToPageTask( PagedScrollView scrollview, int focusDirection, int leftPage, int rightPage ) {
        owner = scrollview;
        direction = focusDirection;
        left = leftPage;
        right = rightPage;
    }

    @Override
    public void run() {
        owner.smoothScrollToBounds(direction, left, right);
    }

}
