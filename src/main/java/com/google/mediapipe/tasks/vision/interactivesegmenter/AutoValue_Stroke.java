/*
 * An immutable value holds a stroke's brush mode, its list of normalized keypoints and a
 * completion flag, and the nested Builder creates it. The Builder's setters collect the three
 * properties, and the point list is stored as an immutable list. build() checks that all three
 * were set before it calls the private constructor. Equality, hashing and the text form all use
 * these same three properties.
 */
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.RegularImmutableList;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;

import java.util.List;

final class AutoValue_Stroke extends Stroke {

  private final Stroke.BrushMode brushMode;

  private final ImmutableList points;

  private final boolean completed;

  private AutoValue_Stroke(
      Stroke.BrushMode brushMode,
      ImmutableList points,
      boolean completed) {
    this.brushMode = brushMode;
    this.points = points;
    this.completed = completed;
  }

  @Override
  public Stroke.BrushMode brushMode() {
    return brushMode;
  }

  @Override
  public boolean completed() {
    return completed;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Stroke is compared through its accessors, so another Stroke implementation with equal
    // properties counts as equal.
    if (o instanceof Stroke) {
      Stroke that = (Stroke) o;
      return this.brushMode.equals(that.brushMode())
          && this.points.equals(that.points())
          && this.completed == that.completed();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each property is folded in by multiplying by 1000003 and then XORing. The values 1231 and
    // 1237 are the ones Boolean.hashCode gives for true and false.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= brushMode.hashCode();
    h$ *= 1000003;
    h$ ^= points.hashCode();
    h$ *= 1000003;
    h$ ^= completed ? 1231 : 1237;
    return h$;
  }

  @Override
  public ImmutableList points() {
    return points;
  }

  @Override
  public String toString() {
    return "Stroke{"
        + "brushMode=" + brushMode + ", "
        + "points=" + points + ", "
        + "completed=" + completed
        + "}";
  }

  public static final class Builder extends Stroke.Builder {
    private Stroke.BrushMode brushMode;
    private ImmutableList points;
    /**
     * The flag is boxed so that null means not yet set, which build() reports as missing.
     */
    private Boolean completed;
    Builder() {
    }
    @Override
    public Stroke.Builder setBrushMode(Stroke.BrushMode brushMode) {
      if (brushMode == null) {
        throw new NullPointerException("Null brushMode");
      }
      this.brushMode = brushMode;
      return this;
    }
    @Override
    public Stroke.Builder setPoints(List<NormalizedKeypoint> points) {
      ImmutableList copy;
      // An immutable list is kept as it is unless it is a partial view.
      if (points instanceof ImmutableCollection) {
        copy = (ImmutableList) points;
        // A partial view is copied so it doesn't hold on to a larger backing array.
        if (copy.isPartialView()) {
          Object[] elements = copy.toArray(ImmutableCollection.EMPTY_ARRAY);
          if (elements.length == 0) {
            copy = RegularImmutableList.EMPTY;
          } else {
            copy = new RegularImmutableList(elements, elements.length);
          }
        }
      } else {
        // Any other list is first copied into an array, so later changes to the caller's list
        // don't reach the stroke. A null element fails with its index, for example "at index 2".
        Object[] elements = points.toArray();
        for (int i = 0; i < elements.length; i++) {
          if (elements[i] == null) {
            throw new NullPointerException("at index " + i);
          }
        }
        if (elements.length == 0) {
          copy = RegularImmutableList.EMPTY;
        } else {
          copy = new RegularImmutableList(elements, elements.length);
        }
      }
      this.points = copy;
      return this;
    }
    @Override
    public Stroke.Builder setCompleted(boolean completed) {
      this.completed = completed;
      return this;
    }
    @Override
    public Stroke build() {
      // The name of each unset property is appended. Leaving out points and completed gives
      // "Missing required properties: points completed".
      String missing = "";
      if (this.brushMode == null) {
        missing += " brushMode";
      }
      if (this.points == null) {
        missing += " points";
      }
      if (this.completed == null) {
        missing += " completed";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Stroke(
          this.brushMode,
          this.points,
          this.completed);
    }
  }

}
