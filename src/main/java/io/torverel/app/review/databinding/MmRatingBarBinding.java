// View binding for layout/mm_rating_bar.xml (a merge layout), written as the view-binding generator would.
package io.torverel.app.review.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import io.torverel.app.review.R;

/**
 * Holds the six star image views of a merge layout. A merge layout has no root of its own, so the
 * root kept here is the parent that the stars were inflated into.
 */
public final class MmRatingBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView glowStar5;

  @NonNull
  public final ImageView star1;

  @NonNull
  public final ImageView star2;

  @NonNull
  public final ImageView star3;

  @NonNull
  public final ImageView star4;

  @NonNull
  public final ImageView star5;

  private MmRatingBarBinding(@NonNull View rootView, @NonNull ImageView glowStar5,
      @NonNull ImageView star1, @NonNull ImageView star2, @NonNull ImageView star3,
      @NonNull ImageView star4, @NonNull ImageView star5) {
    this.rootView = rootView;
    this.glowStar5 = glowStar5;
    this.star1 = star1;
    this.star2 = star2;
    this.star3 = star3;
    this.star4 = star4;
    this.star5 = star5;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MmRatingBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // With a parent given, inflate adds the merged views straight into parent and returns parent,
    // so the binding is made on parent itself and finds the stars among its children.
    inflater.inflate(R.layout.mm_rating_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static MmRatingBarBinding bind(@NonNull View rootView) {
    // Looks each star up by id anywhere under rootView, so any view that contains those ids can be
    // bound, including a parent the layout was merged into.
    return new MmRatingBarBinding(rootView, rootView.findViewById(R.id.glowStar5),
        rootView.findViewById(R.id.star1), rootView.findViewById(R.id.star2),
        rootView.findViewById(R.id.star3), rootView.findViewById(R.id.star4),
        rootView.findViewById(R.id.star5));
  }
}
