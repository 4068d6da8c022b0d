// Stand-in for the BottomBar library: a row of tabs built from a menu resource under a view.
package com.roughike.bottombar;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Takes the view's place in its parent with a vertical layout holding the view above the bar; tabs
 * are TextViews, the unselected ones dimmed, the saved tab is restored and reported once the menu
 * is set, and maxFixedTabs is ignored, where the library switches to shifting tabs beyond it.
 */
public class BottomBar extends LinearLayout {
    private static final String STATE_SELECTED = "bottomBarSelectedTab";

    private final SparseIntArray tabColors = new SparseIntArray();
    private int selected;
    private int maxFixedTabs;

    private BottomBar(Context context, int selected) {
        super(context);
        this.selected = selected;
        setOrientation(HORIZONTAL);
    }

    public static BottomBar attach(View view, Bundle savedInstanceState) {
        Context context = view.getContext();
        BottomBar bar = new BottomBar(context, savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_SELECTED, 0));

        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(VERTICAL);
        holder.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        holder.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(holder, index, params);
        return bar;
    }

    public void setMaxFixedTabs(int maxFixedTabs) {
        this.maxFixedTabs = maxFixedTabs;
    }

    public void setItemsFromMenu(int menuRes, final OnMenuTabClickListener listener) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);

        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(item.getTitle());
            tab.setTextColor(0xFFFFFFFF);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == selected) {
                        listener.onMenuTabReSelected(item.getItemId());
                    } else {
                        select(position);
                        listener.onMenuTabSelected(item.getItemId());
                    }
                }
            });
            addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        // A saved index past the menu's end falls back to tab 0.
        if (selected >= menu.size()) {
            selected = 0;
        }
        if (menu.size() > 0) {
            select(selected);
            listener.onMenuTabSelected(menu.getItem(selected).getItemId());
        }
    }

    public void mapColorForTab(int tabPosition, int color) {
        tabColors.put(tabPosition, color);
        if (tabPosition == selected) {
            setBackgroundColor(color);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SELECTED, selected);
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
        }
        if (tabColors.indexOfKey(position) >= 0) {
            setBackgroundColor(tabColors.get(position));
        }
    }
}
