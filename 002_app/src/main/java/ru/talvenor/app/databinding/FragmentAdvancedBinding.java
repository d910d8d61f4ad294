/*
 * Gives typed access to seven views of the fragment_advanced layout under a LinearLayout root.
 * inflate builds the view tree, and bind resolves each id against it, so a binding exists only
 * when all seven views were found.
 */
package ru.talvenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import ru.talvenor.app.R;

/**
 * Binding for the fragment_advanced layout: the root plus one final, non-null reference per view id. As
 * with FragmentCleanBinding, every instance comes from bind, and a layout that lacks any listed id
 * never yields one.
 */
public final class FragmentAdvancedBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to LinearLayout so
   * callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final TextView summary;

  private FragmentAdvancedBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnRetry, @NonNull RecyclerView list,
      @NonNull LinearProgressIndicator progress, @NonNull TextView progressText,
      @NonNull TextInputEditText search, @NonNull TextView summary) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRetry = btnRetry;
    this.list = list;
    this.progress = progress;
    this.progressText = progressText;
    this.search = search;
    this.summary = summary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdvancedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build the root's layout params from, so its
    // layout_ attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdvancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the inflater returns the layout's own root. With true it would return parent,
    // and bind would receive the wrong view. Attachment is handled just below instead.
    View root = inflater.inflate(R.layout.fragment_advanced, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdvancedBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the constructor's argument order, so the first absent view is the one
    // reported: if both progress and summary are absent, the exception names progress.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById is generic, so a view under this id that is not a MaterialButton throws
      // ClassCastException here instead of reaching the missing-id message.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      return new FragmentAdvancedBinding((LinearLayout) rootView, btnBack, btnRetry, list, progress,
          progressText, search, summary);
    }
    // getResourceName turns the int id back into a package:id/name string for the message. An id
    // that is not a known resource would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
