package com.cylelin.frankfurt;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The gallery's pager; the gallery clears pageState when a page is selected. */
public class PhotoViewPager extends ViewPager {
    Object pageState;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
