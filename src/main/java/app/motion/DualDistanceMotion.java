/*
 * Adds two distances to the interpolator and durations from MotionBase, read from dimension
 * resources of the view.
 */
package app.motion;

import android.content.res.Resources;
import android.view.View;

import res.ids.DimenRes;

// View motion with two distance dimensions.
public class DualDistanceMotion extends MotionBase<View> {

  private final float distanceStart;
  private final float distanceEnd;

  public DualDistanceMotion(View view) {
    super(view);
    Resources resources = view.getResources();
    // getDimension returns the dimension scaled to pixels for the current display metrics, as a
    // float.
    this.distanceStart = resources.getDimension(DimenRes.DISTANCE_START);
    this.distanceEnd = resources.getDimension(DimenRes.DISTANCE_END);
  }
}
