// View binding for layout/mm_rating_prompt.xml, written as the view-binding generator would.
package io.torverel.app.review.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import io.torverel.app.review.R;

/**
 * Holds the views of the rating prompt layout under a LinearLayout root: the app icon, close
 * image, rate button, support text, message and title. getRoot is typed as LinearLayout, so
 * callers get the root without a cast.
 */
public final class MmRatingPromptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final ImageView buttonClose;

  @NonNull
  public final Button buttonRate;

  @NonNull
  public final TextView buttonSupport;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private MmRatingPromptBinding(@NonNull LinearLayout rootView, @NonNull ImageView appIcon,
      @NonNull ImageView buttonClose, @NonNull Button buttonRate, @NonNull TextView buttonSupport,
      @NonNull TextView message, @NonNull TextView title) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.buttonClose = buttonClose;
    this.buttonRate = buttonRate;
    this.buttonSupport = buttonSupport;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MmRatingPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated detached: parent, when it is not null, only supplies the layout params for
    // the root, and the returned view is the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.mm_rating_prompt, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent has to be non-null here even though it is marked
      // @Nullable, or addView is called on null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MmRatingPromptBinding bind(@NonNull View rootView) {
    // The cast requires the root of the bound view to be a LinearLayout; any other view makes it
    // throw ClassCastException.
    return new MmRatingPromptBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.appIcon), rootView.findViewById(R.id.buttonClose),
        rootView.findViewById(R.id.buttonRate), rootView.findViewById(R.id.buttonSupport),
        rootView.findViewById(R.id.message), rootView.findViewById(R.id.title));
  }
}
