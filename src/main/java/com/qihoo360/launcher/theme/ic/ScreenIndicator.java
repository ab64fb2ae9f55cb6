/*
 * Draws a row of page dots, one inflated ImageView per page, and marks one of them as selected.
 * setup rebuilds the row and sets the first selection, selectItem moves the mark afterwards, and a
 * tap on a dot reports that dot's index through the IntCallback. Each dot stores its child index
 * as its tag, and onClick reads the index back from that tag.
 */
package com.qihoo360.launcher.theme.ic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo360.launcher.theme.gtx.R;

import unnamed.IntCallback;

/**
 * 滑动下面的小白点的指示器
 */
public class ScreenIndicator extends LinearLayout implements View.OnClickListener {
    /**
     * When these are null, a dot's own drawable is kept and switched between level 0 (unselected)
     * and level 1 (selected) instead of being replaced.
     */
    private Drawable unselectedDrawable, selectedDrawable;

    private LayoutInflater layoutInflater;

    private IntCallback listener;

    /**
     * Index of the marked dot. It can fall outside 0..count-1, for example after setup with an
     * out-of-range value, and selectItem treats that case as having no selection.
     */
    private int selectedIndex;

    public ScreenIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ScreenIndicator(Context context) {
        super(context);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setup(int size, int selected, IntCallback listener) {
        selectedIndex = selected;
        this.listener = listener;

        removeAllViews();
        for (int i = 0; i < size; i++) {
            addIndicatorItem();
        }

        // An out-of-range selected value is still stored in selectedIndex but marks no dot, so a
        // later selectItem with any valid position repaints every dot.
        if (selected >= 0 && selected < size) {
            setItemSelected((ImageView) getChildAt(selected), true);
        }
    }

    public void addIndicatorItem() {
        // The new dot's index is the child count before it is added, so dots are numbered 0, 1, 2
        // in the order they are added.
        final int i = getChildCount();
        final ImageView item = (ImageView) layoutInflater
                .inflate(R.layout.screen_indicator_item, this, false);
        setItemSelected(item, false);
        item.setTag(i);
        item.setOnClickListener(this);
        addView(item);
    }

    private void setItemSelected(ImageView item, boolean selected) {
        // Drawable is null, then the marker is a ImageView and it's drawable
        // will be a LevelListDrawable
        if (selected) {
            if (selectedDrawable != null) {
                item.setImageDrawable(selectedDrawable);
            } else if (item.getDrawable() != null) {
                item.getDrawable().setLevel(1);
            }
        } else {
            if (unselectedDrawable != null) {
                item.setImageDrawable(unselectedDrawable);
            } else if (item.getDrawable() != null) {
                item.getDrawable().setLevel(0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int p = (Integer) view.getTag();
        // A tap on the dot that is already selected reports nothing. This method never moves the
        // mark itself; only setup and selectItem do that.
        if (selectedIndex != p) {
            listener.onResult(p);
        }
    }

    public void selectItem(int position) {
        final int count = getChildCount();
        if (position >= 0 && position < count) {
            // With a valid current selection, the dots are repainted only when the position
            // changes. With an invalid one, they are repainted in every case so that some dot ends
            // up marked.
            if (selectedIndex >= 0 && selectedIndex < count) {
                if (selectedIndex != position) {
                    updateSelection(position);
                }
            } else {
                updateSelection(position);
            }
        }
    }

    private void updateSelection(int position) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final ImageView marker = (ImageView) getChildAt(i);
            marker.clearAnimation();
            setItemSelected(marker, i == position);
        }
        selectedIndex = position;
        invalidate();
    }
}
