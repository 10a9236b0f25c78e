/*
 * Receives a paged view's horizontal scroll offset and each selected page index.
 */
package com.obnefen.view;

public interface PageListener {

    void onScrolled( int value );

    void onPageSelected( int position );
}
