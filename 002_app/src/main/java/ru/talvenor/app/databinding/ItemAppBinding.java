/*
 * Maps the item_app row layout, a LinearLayout root holding four TextViews, an ImageView and a
 * SwitchMaterial, onto final typed fields. Each inflate overload inflates the row and hands it to
 * bind, which checks the six ids in a fixed order and constructs the binding only if all of them
 * exist.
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

import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.talvenor.app.R;

/**
 * Binding for the item_app layout: the root plus one final, non-null reference per view id. As
 * with FragmentCleanBinding, every instance comes from bind, and a layout that lacks any listed id
 * never yields one.
 */
public final class ItemAppBinding implements ViewBinding {
  /**
   * Narrowed to LinearLayout through getRoot, so the row root can be used without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView blockedText;

  @NonNull
  public final TextView detail;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final TextView name;

  @NonNull
  public final SwitchMaterial toggle;

  private ItemAppBinding(@NonNull LinearLayout rootView, @NonNull TextView badge,
      @NonNull TextView blockedText, @NonNull TextView detail, @NonNull ImageView lock,
      @NonNull TextView name, @NonNull SwitchMaterial toggle) {
    this.rootView = rootView;
    this.badge = badge;
    this.blockedText = blockedText;
    this.detail = detail;
    this.lock = lock;
    this.name = name;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for no parent and no attaching. The root's layout_ sizes are then not applied,
    // because there is no parent to build its params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the inflater returns the row root itself; with true it would
    // return parent instead.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    // When true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // Set before each lookup, so the name reported after a break is the id that failed.
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.blockedText;
      TextView blockedText = ViewBindings.findChildViewById(rootView, id);
      if (blockedText == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.toggle;
      // toggle is checked last, only after badge, blockedText, detail, lock and name have all been
      // found, so the message names it only when the others exist.
      SwitchMaterial toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      return new ItemAppBinding((LinearLayout) rootView, badge, blockedText, detail, lock, name,
          toggle);
    }
    // The reported string has the form package:id/entry, for example package:id/toggle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
