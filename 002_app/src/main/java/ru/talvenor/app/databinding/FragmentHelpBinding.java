/*
 * Binds the help screen layout, whose root is a NestedScrollView, to seven typed view references:
 * text views, a LinearLayout container, three Material buttons and a progress indicator. inflate
 * creates the tree and passes its root to bind. bind resolves the ids from top to bottom and
 * returns only when every one is present; otherwise it throws.
 */
package ru.talvenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ru.talvenor.app.R;

/**
 * Binding for the fragment_help layout: the root plus one final, non-null reference per view id. As
 * with FragmentCleanBinding, every instance comes from bind, and a layout that lacks any listed id
 * never yields one.
 */
public final class FragmentHelpBinding implements ViewBinding {
  /**
   * getRoot hands this out typed as NestedScrollView, matching the cast in bind.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView aboutText;

  @NonNull
  public final LinearLayout brands;

  @NonNull
  public final MaterialButton btnLicenses;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final MaterialButton btnUpdateAction;

  @NonNull
  public final LinearProgressIndicator updateProgress;

  @NonNull
  public final TextView updateText;

  private FragmentHelpBinding(@NonNull NestedScrollView rootView, @NonNull TextView aboutText,
      @NonNull LinearLayout brands, @NonNull MaterialButton btnLicenses,
      @NonNull MaterialButton btnUpdate, @NonNull MaterialButton btnUpdateAction,
      @NonNull LinearProgressIndicator updateProgress, @NonNull TextView updateText) {
    this.rootView = rootView;
    this.aboutText = aboutText;
    this.brands = brands;
    this.btnLicenses = btnLicenses;
    this.btnUpdate = btnUpdate;
    this.btnUpdateAction = btnUpdateAction;
    this.updateProgress = updateProgress;
    this.updateText = updateText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root gets no parent layout params and is
    // attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so that the inflater returns the layout's own root. With true
    // it would return parent, and the NestedScrollView cast in bind would then apply to parent.
    View root = inflater.inflate(R.layout.fragment_help, parent, false);
    // When true, parent must be non-null, because addView on null throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives one exit for every missing view, with id left on the id that failed.
    missingId: {
      id = R.id.aboutText;
      // Returns null when no view under rootView carries this id, which sends control to the
      // exception below.
      TextView aboutText = ViewBindings.findChildViewById(rootView, id);
      if (aboutText == null) {
        break missingId;
      }

      id = R.id.brands;
      LinearLayout brands = ViewBindings.findChildViewById(rootView, id);
      if (brands == null) {
        break missingId;
      }

      id = R.id.btnLicenses;
      MaterialButton btnLicenses = ViewBindings.findChildViewById(rootView, id);
      if (btnLicenses == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btnUpdateAction;
      MaterialButton btnUpdateAction = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateAction == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      LinearProgressIndicator updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.updateText;
      TextView updateText = ViewBindings.findChildViewById(rootView, id);
      if (updateText == null) {
        break missingId;
      }

      // The root's type is not checked until here: a fragment_help whose root is not a
      // NestedScrollView fails with ClassCastException even though every id was found.
      return new FragmentHelpBinding((NestedScrollView) rootView, aboutText, brands, btnLicenses,
          btnUpdate, btnUpdateAction, updateProgress, updateText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never hold a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
