// Stand-in for the FAB transition library's SheetLayout: a coloured sheet that takes the place of the fab.
package com.github.fabtransitionactivity;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Swaps fab and coloured sheet at once with no animation, so expandFab calls the end listener
 * immediately; the library animates the expansion.
 */
public class SheetLayout extends FrameLayout {
    private FloatingActionButton fab;
    private int color;
    private OnFabAnimationEndListener listener;

    public interface OnFabAnimationEndListener {
        void onFabAnimationEnd();
    }

    public SheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
        if (fab.getBackgroundTintList() != null) {
            color = fab.getBackgroundTintList().getDefaultColor();
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFabAnimationEndListener(OnFabAnimationEndListener listener) {
        this.listener = listener;
    }

    public void expandFab() {
        setBackgroundColor(color);
        setVisibility(View.VISIBLE);
        fab.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.onFabAnimationEnd();
        }
    }

    public void contractFab() {
        setVisibility(View.INVISIBLE);
        fab.setVisibility(View.VISIBLE);
    }
}
