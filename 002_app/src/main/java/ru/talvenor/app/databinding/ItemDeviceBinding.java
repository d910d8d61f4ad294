/*
 * Binds the item_device card layout, a MaterialCardView root with three TextViews and an
 * ImageView, to typed final fields. inflate creates the card, and bind looks up the four ids in
 * order. It returns a binding only when all are present and otherwise throws with the name of the
 * first absent id.
 */
package ru.talvenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.talvenor.app.R;

/**
 * Binding for the item_device layout: the root plus one final, non-null reference per view id. As
 * with FragmentCleanBinding, every instance comes from bind, and a layout that lacks any listed id
 * never yields one.
 */
public final class ItemDeviceBinding implements ViewBinding {
  /**
   * getRoot returns it as a MaterialCardView, so card-specific setters are reachable without a
   * cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView deviceHost;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView deviceStatus;

  @NonNull
  public final TextView deviceTitle;

  /**
   * Private, so every field is filled from checked, non-null lookups in bind.
   */
  private ItemDeviceBinding(@NonNull MaterialCardView rootView, @NonNull TextView deviceHost,
      @NonNull ImageView deviceIcon, @NonNull TextView deviceStatus, @NonNull TextView deviceTitle) {
    this.rootView = rootView;
    this.deviceHost = deviceHost;
    this.deviceIcon = deviceIcon;
    this.deviceStatus = deviceStatus;
    this.deviceTitle = deviceTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; whether to attach is decided just below, not by the
    // inflater.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The checks run in this order: deviceHost, deviceIcon, deviceStatus, deviceTitle. A card
      // that lacks both deviceIcon and deviceTitle reports deviceIcon.
      id = R.id.deviceHost;
      TextView deviceHost = ViewBindings.findChildViewById(rootView, id);
      if (deviceHost == null) {
        break missingId;
      }

      id = R.id.deviceIcon;
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.deviceStatus;
      TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatus == null) {
        break missingId;
      }

      id = R.id.deviceTitle;
      TextView deviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups returned views; a root that is not a MaterialCardView
      // throws ClassCastException here.
      return new ItemDeviceBinding((MaterialCardView) rootView, deviceHost, deviceIcon,
          deviceStatus, deviceTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If deviceHost is absent, the message reads Missing required view with ID:
    // package:id/deviceHost.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
