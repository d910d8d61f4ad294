/*
 * Binds the item_help_brand card, a MaterialCardView root containing an ImageView, a LinearLayout
 * and two TextViews, to final typed fields. Both inflate overloads end in bind. bind resolves the
 * four ids in a fixed order and either returns a complete binding or throws, naming the first id
 * it could not find.
 */
package ru.talvenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.talvenor.app.R;

/**
 * Binding for the item_help_brand layout: the root plus one final, non-null reference per view id. As
 * with FragmentCleanBinding, every instance comes from bind, and a layout that lacks any listed id
 * never yields one.
 */
public final class ItemHelpBrandBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView brandArrow;

  /**
   * A container view: its lookup returns the LinearLayout itself. Views inside it are still found
   * by their own ids, because each search covers the whole subtree of the root's children.
   */
  @NonNull
  public final LinearLayout brandHeader;

  @NonNull
  public final TextView brandText;

  @NonNull
  public final TextView brandTitle;

  private ItemHelpBrandBinding(@NonNull MaterialCardView rootView, @NonNull ImageView brandArrow,
      @NonNull LinearLayout brandHeader, @NonNull TextView brandText, @NonNull TextView brandTitle) {
    this.rootView = rootView;
    this.brandArrow = brandArrow;
    this.brandHeader = brandHeader;
    this.brandText = brandText;
    this.brandTitle = brandTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHelpBrandBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the card is neither attached nor given parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHelpBrandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater's return value the card itself, which bind needs for its
    // MaterialCardView cast.
    View root = inflater.inflate(R.layout.item_help_brand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHelpBrandBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out here with id naming the view it failed on; brandArrow is
    // checked first, brandTitle last.
    missingId: {
      id = R.id.brandArrow;
      ImageView brandArrow = ViewBindings.findChildViewById(rootView, id);
      if (brandArrow == null) {
        break missingId;
      }

      id = R.id.brandHeader;
      LinearLayout brandHeader = ViewBindings.findChildViewById(rootView, id);
      if (brandHeader == null) {
        break missingId;
      }

      id = R.id.brandText;
      TextView brandText = ViewBindings.findChildViewById(rootView, id);
      if (brandText == null) {
        break missingId;
      }

      id = R.id.brandTitle;
      TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      // The root cast is the last step; a card root of another type throws ClassCastException.
      return new ItemHelpBrandBinding((MaterialCardView) rootView, brandArrow, brandHeader,
          brandText, brandTitle);
    }
    // If only brandText is missing, the message ends in :id/brandText. getResourceName throws
    // Resources.NotFoundException for an id that is not among the app's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
