// Stand-in for the SwipeActionAdapter library: wraps a list adapter and reports horizontal swipes on rows.
package com.wdullaer.swipeactionadapter;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Passes adapter calls through to the wrapped adapter and drags one row sideways; a release past a
 * quarter of its width reports one swipe if the row has actions, far past 0.6 only when that far
 * background was added. No background is drawn, fixedBackgrounds and shouldDismiss go unused and
 * the row snaps straight back, where the library shows the layouts behind the row and can dismiss
 * it.
 */
public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {
    private static final float NORMAL_SWIPE = 0.25f;
    private static final float FAR_SWIPE = 0.6f;

    private final ListAdapter adapter;
    private final Map<SwipeDirection, Integer> backgrounds = new EnumMap<>(SwipeDirection.class);
    private boolean fixedBackgrounds;
    private SwipeActionListener listener;
    private ListView listView;

    private float downX;
    private float downY;
    private int position = ListView.INVALID_POSITION;
    private View row;
    private boolean swiping;

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    public SwipeActionAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
        listView.setOnTouchListener(this);
    }

    public SwipeActionAdapter addBackground(SwipeDirection direction, int layoutRes) {
        backgrounds.put(direction, layoutRes);
        return this;
    }

    public SwipeActionAdapter setFixedBackgrounds(boolean fixedBackgrounds) {
        this.fixedBackgrounds = fixedBackgrounds;
        return this;
    }

    public void setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                position = listView.pointToPosition((int) downX, (int) downY);
                row = position == ListView.INVALID_POSITION ? null
                        : listView.getChildAt(position - listView.getFirstVisiblePosition());
                swiping = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (row == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                if (!swiping) {
                    int slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
                    if (Math.abs(dx) <= slop || Math.abs(dx) <= Math.abs(event.getY() - downY)) {
                        return false;
                    }
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                row.setTranslationX(dx);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                row.setTranslationX(0);
                float distance = event.getX() - downX;
                float width = row.getWidth();
                // Example: on a 400-pixel row a release 150 pixels left passes 100 but not 240, so
                // NORMAL_LEFT is reported.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null
                        && Math.abs(distance) >= width * NORMAL_SWIPE) {
                    SwipeDirection direction = direction(distance, width);
                    if (listener.hasActions(position, direction)) {
                        listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
                    }
                }
                return true;
        }
        return false;
    }

    private SwipeDirection direction(float distance, float width) {
        boolean far = Math.abs(distance) >= width * FAR_SWIPE;
        if (distance < 0) {
            return far && backgrounds.containsKey(SwipeDirection.DIRECTION_FAR_LEFT)
                    ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT;
        }
        return far && backgrounds.containsKey(SwipeDirection.DIRECTION_FAR_RIGHT)
                ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
    }
}
