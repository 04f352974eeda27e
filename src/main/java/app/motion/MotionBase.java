/*
 * Keeps a target view together with an interpolator and three integer durations, all set once from
 * the view's context at construction for subclasses to use. Each value comes from an e_2 helper
 * called with a motion attribute and a literal value.
 */
package app.motion;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import res.ids.MotionAttrs;

import app.motion.e_2;

// Base for a view with shared Material motion interpolator and durations.
public abstract class MotionBase<V extends View> {

  protected final V view;
  private final TimeInterpolator interpolator;
  protected final int durationShort;
  protected final int durationShortest;
  protected final int durationMedium;

  public MotionBase(V view) {
    this.view = view;
    Context context = view.getContext();
    TimeInterpolator interpolator =
        PathInterpolatorCompat.create(0.0F, 0.0F, 0.0F, 1.0F);
    this.interpolator = e_2.g(context, MotionAttrs.INTERPOLATOR, interpolator);
    // Each duration call passes its own attribute and literal: 300 for medium, 150 for short and
    // 100 for shortest.
    durationMedium =
        e_2.f(context, MotionAttrs.DURATION_MEDIUM, 300);
    durationShort =
        e_2.f(context, MotionAttrs.DURATION_SHORT, 150);
    durationShortest =
        e_2.f(context, MotionAttrs.DURATION_SHORTEST, 100);
  }
}
