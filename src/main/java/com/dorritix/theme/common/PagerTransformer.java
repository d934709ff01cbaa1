/*
 * Fades and shrinks ViewPager pages by their distance from the centered page. transformPage first
 * resets each view in onPreTransform, then sets alpha and scale in onTransform. Subclasses can
 * override the two boolean hooks to hide offscreen pages or to cancel the pager's own sliding.
 */
package com.dorritix.theme.common;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        onPreTransform(view, position);
        onTransform(view, position);
    }

    protected void onTransform(View view, float position){
        // Pages one full width or more away get a fixed 0.3 alpha and 0.8 scale.
        if (position <= -1.0F || position >= 1.0F) {
            view.setAlpha(0.3f);
            view.setScaleX(0.8f);
            view.setScaleY(0.8f);
        }
        else if(position == 0){
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
        else {
            // Alpha drops by |position| up to 0.7, and scale drops by |position| up to 0.2. For
            // example, position 0.5 gives alpha 0.5 and scale 0.8, while 0.1 gives alpha 0.9 and
            // scale 0.9.
            view.setAlpha(1 - Math.min(0.7f, Math.abs(position)));
            view.setScaleX(1 - Math.min(0.2f, Math.abs(position)));
            view.setScaleY(1 - Math.min(0.2f, Math.abs(position)));
        }
    }

    protected void onPreTransform(View view, float position) {

        final float width = view.getWidth();

        view.setRotationX(0f);
        view.setRotationY(0f);
        view.setRotation(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationY(0f);
        // With paging disabled, shifting by -width*position cancels the pager's offset, so the
        // page stays in place.
        view.setTranslationX(isPagingEnabled() ? 0f : -width * position);

        if (hideOffscreenPages())
            view.setAlpha(position <= -1.0F || position >= 1.0F ? 0f : 1);
        else
            view.setAlpha(1f);

    }


    protected boolean hideOffscreenPages() { return false; }

    protected boolean isPagingEnabled() {
        return true;
    }

}
