/*
 * SwipeRefreshLayout that declines to intercept mostly horizontal drags, so child views receive
 * them; every other gesture uses the layout's normal interception.
 */
package com.bradania.tn.weather.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefresher extends SwipeRefreshLayout {

  /**
   * Distance in pixels, scaled for the device, that a move must exceed horizontally before it can
   * be left to children.
   */
  private final int touchSlop;
  private float initialTouchX;
  private float initialTouchY;

  public CustomSwipeRefresher(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        initialTouchX = ev.getX();
        initialTouchY = ev.getY();
        break;

      case MotionEvent.ACTION_MOVE:
        float currentX = ev.getX();
        float currentY = ev.getY();
        float diffX = Math.abs(currentX - initialTouchX);
        float diffY = Math.abs(currentY - initialTouchY);

        // Mostly horizontal drags beyond the touch slop are left to the children
        if (diffX > touchSlop) {
          // Example with a slop of 16: a move of 30 across and 10 down returns false, while 30
          // across and 40 down reaches super.
          if (diffX > diffY) {
            return false;
          }
        }
        break;

    }

    return super.onInterceptTouchEvent(ev);
  }

}
