/*
 * Binds the eleven views of the log screen layout, four MaterialButtons and seven TextViews under
 * a NestedScrollView root, to final typed fields. inflate and bind share one path: the layout is
 * inflated without attaching and optionally added to parent. bind then checks the ids in
 * alphabetical order and either builds the binding in one constructor call or throws, naming the
 * first id it could not find.
 */
package ru.talvenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.talvenor.app.R;

/**
 * Binding for the fragment_log layout: the root plus one final, non-null reference per view id. As
 * with FragmentCleanBinding, every instance comes from bind, and a layout that lacks any listed id
 * never yields one.
 */
public final class FragmentLogBinding implements ViewBinding {
  /**
   * Private, and reachable only through getRoot, which returns it typed as NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnResetLicense;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final TextView licenseInfo;

  @NonNull
  public final TextView logEmpty;

  @NonNull
  public final TextView logIntro;

  @NonNull
  public final TextView phoneText;

  @NonNull
  public final TextView snapshotsText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView tvText;

  /**
   * The parameter order follows the lookup order in bind, which is alphabetical by id: btnClear
   * first, tvText last.
   */
  private FragmentLogBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnCopy, @NonNull MaterialButton btnResetLicense,
      @NonNull MaterialButton btnSend, @NonNull TextView licenseInfo, @NonNull TextView logEmpty,
      @NonNull TextView logIntro, @NonNull TextView phoneText, @NonNull TextView snapshotsText,
      @NonNull TextView summaryText, @NonNull TextView tvText) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnCopy = btnCopy;
    this.btnResetLicense = btnResetLicense;
    this.btnSend = btnSend;
    this.licenseInfo = licenseInfo;
    this.logEmpty = logEmpty;
    this.logIntro = logIntro;
    this.phoneText = phoneText;
    this.snapshotsText = snapshotsText;
    this.summaryText = summaryText;
    this.tvText = tvText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root unattached and without layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent, even when attachToParent is false, lets the inflater build layout params for
    // the root from it.
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    // Adding the root by hand here keeps root, not parent, as the view handed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the view just looked for.
    // Only a fully successful pass reaches the return inside it.
    missingId: {
      id = R.id.btnClear;
      // A view found under this id but of another class fails with ClassCastException on
      // assignment, not with the missing-id message.
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnResetLicense;
      MaterialButton btnResetLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnResetLicense == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.licenseInfo;
      TextView licenseInfo = ViewBindings.findChildViewById(rootView, id);
      if (licenseInfo == null) {
        break missingId;
      }

      id = R.id.logEmpty;
      TextView logEmpty = ViewBindings.findChildViewById(rootView, id);
      if (logEmpty == null) {
        break missingId;
      }

      id = R.id.logIntro;
      TextView logIntro = ViewBindings.findChildViewById(rootView, id);
      if (logIntro == null) {
        break missingId;
      }

      id = R.id.phoneText;
      TextView phoneText = ViewBindings.findChildViewById(rootView, id);
      if (phoneText == null) {
        break missingId;
      }

      id = R.id.snapshotsText;
      TextView snapshotsText = ViewBindings.findChildViewById(rootView, id);
      if (snapshotsText == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.tvText;
      TextView tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      // Eleven passed checks mean eleven non-null fields. If the layout root is not a
      // NestedScrollView, the cast throws here.
      return new FragmentLogBinding((NestedScrollView) rootView, btnClear, btnCopy, btnResetLicense,
          btnSend, licenseInfo, logEmpty, logIntro, phoneText, snapshotsText, summaryText, tvText);
    }
    // If logEmpty and tvText are both missing, the checks stop at logEmpty, so only its name
    // appears: Missing required view with ID: package:id/logEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
