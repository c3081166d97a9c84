// View binding for layout/mm_rating_prompt_style1.xml, written as the view-binding generator would.
package io.torverel.app.review.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import io.torverel.app.review.R;
import io.torverel.app.review.util.CustomRatingBar;

/**
 * Holds the style-1 prompt's views under a LinearLayout root: the "not now" text, the rate button,
 * the CustomRatingBar and the title.
 */
public final class MmRatingPromptStyle1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonNotNow;

  @NonNull
  public final Button buttonRate;

  @NonNull
  public final CustomRatingBar ratingBar;

  @NonNull
  public final TextView title;

  private MmRatingPromptStyle1Binding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonNotNow, @NonNull Button buttonRate,
      @NonNull CustomRatingBar ratingBar, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonNotNow = buttonNotNow;
    this.buttonRate = buttonRate;
    this.ratingBar = ratingBar;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MmRatingPromptStyle1Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent, so the root's layout attributes get no parent to apply to and the
    // root is returned unattached; the caller has to attach it.
    return bind(inflater.inflate(R.layout.mm_rating_prompt_style1, null, false));
  }

  @NonNull
  public static MmRatingPromptStyle1Binding bind(@NonNull View rootView) {
    // rootView has to be a LinearLayout for the cast, and each child is found by its id under it.
    return new MmRatingPromptStyle1Binding((LinearLayout) rootView,
        rootView.findViewById(R.id.buttonNotNow), rootView.findViewById(R.id.buttonRate),
        rootView.findViewById(R.id.ratingBar), rootView.findViewById(R.id.title));
  }
}
