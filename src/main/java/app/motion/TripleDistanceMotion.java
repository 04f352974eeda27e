/*
 * Adds three distances to the shared interpolator and durations from MotionBase, each read from
 * its own dimension resource of the view's Resources.
 */
package app.motion;

import android.content.res.Resources;
import android.view.View;

import res.ids.DimenRes;

// View motion with three distance dimensions.
public class TripleDistanceMotion extends MotionBase<View> {

  private final float distanceStart;
  private final float distanceEnd;
  private final float distanceMiddle;

  public TripleDistanceMotion(View view) {
    super(view);
    Resources resources = view.getResources();
    // Each value is returned in pixels for the current display metrics.
    this.distanceStart = resources.getDimension(DimenRes.TRIPLE_DISTANCE_START);
    this.distanceEnd = resources.getDimension(DimenRes.TRIPLE_DISTANCE_END);
    this.distanceMiddle = resources.getDimension(DimenRes.TRIPLE_DISTANCE_MIDDLE);
  }

}
