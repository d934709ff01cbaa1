/*
 * A frame layout that, once attached to a window, runs a one-time intro animation on two children
 * found by id. After a 600 ms delay, over 1200 ms, the title moves to the top-left corner and
 * fades, and the color_reveal view slides upward.
 */
package com.dorritix.theme.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.dorritix.theme.R;

public class SplashView extends FrameLayout {

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skips the animation in the layout editor preview.
        if (isInEditMode()) return;

        try {
            // Posting waits until layout has run, so getBottom and the child positions are set.
            // The check inside skips the animation if the view was detached in the meantime.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ViewCompat.isAttachedToWindow(SplashView.this)) {
                            createReveal();
                        }
                    }
                    catch (Exception e) { }
                }
            });
        }
        catch (Exception e) { }
    }


    private void createReveal() {

        float density = getResources().getDisplayMetrics().density;
        int height = getBottom();

        final View colorReveal = findViewById(R.id.color_reveal);
        final View title = findViewById(R.id.title);

        // Translating by the negated position moves the title to 16 dp from the left and to the
        // top. For example, at density 2 with x=100, targetX is 68 and the title ends at x=32.
        float targetX = title.getX() - 16 * density;
        float targetY = title.getY();
        title.animate().alpha(0.7f).translationX(-targetX).translationY(-targetY).setDuration(1200l).setStartDelay(600l).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After fading to 0.7 during the move, the title is hidden completely.
                title.setAlpha(0f);
            }
        }).start();

        // Moves the reveal view up by the splash view's bottom coordinate less 10 dp.
        colorReveal.animate().translationY(- height + 10 * density).setDuration(1200l).setStartDelay(600l).start();


    }
}
