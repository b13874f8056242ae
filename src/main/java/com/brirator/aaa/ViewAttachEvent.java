/*
 * Immutable event that pairs an Android view with whether it was attached or detached, created
 * through the static factory. Two events are equal when they refer to the same view instance and
 * have the same kind.
 */
package com.brirator.aaa;

import android.view.View;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

public final class ViewAttachEvent extends ViewEvent<View> {

  public enum Kind { ATTACH, DETACH }

  @CheckResult @NonNull
  public static ViewAttachEvent create(@NonNull View view, @NonNull Kind kind) {
    return new ViewAttachEvent(view, kind);
  }

  private final Kind kind;

  private ViewAttachEvent(@NonNull View view, @NonNull Kind kind) {
    super(view);
    this.kind = kind;
  }

  @NonNull
  public Kind getKind() {
    return kind;
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ViewAttachEvent)) {
      return false;
    }
    ViewAttachEvent other = (ViewAttachEvent) o;
    // Views are compared by identity, not by equals.
    return other.view() == view()
        && other.kind == kind;
  }

  @Override public int hashCode() {
    int result = 17;
    // Combines the view's hash and the kind's hash with the usual 17 and 37 multipliers, matching
    // the two fields equals compares.
    result = result * 37 + view().hashCode();
    result = result * 37 + kind.hashCode();
    return result;
  }

  @Override public String toString() {
    return "ViewAttachEvent{"
        + "view=" + view()
        + ", kind=" + kind
        + '}';
  }
}
