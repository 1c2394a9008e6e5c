// Stand-in for BaseRecyclerViewAdapterHelper 2.x (which no registry serves), written for this app's calls.
package com.chad.library.adapter.base.listener;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

/** Told by a BaseItemDraggableAdapter about a row's swipe: start, moving, swiped away, and end. */
public interface OnItemSwipeListener {
    void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int pos);

    void clearView(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemSwiped(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemSwipeMoving(Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                           boolean isCurrentlyActive);
}
