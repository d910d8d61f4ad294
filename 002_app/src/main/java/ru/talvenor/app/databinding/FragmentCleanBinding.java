/*
 * Binds the views of the fragment_clean layout to typed fields, so callers reach each widget
 * without repeated lookups. The inflate overloads turn the layout resource into a view tree and
 * pass its root to bind. bind looks up every required child by id and throws at the first one it
 * cannot find; otherwise it hands all of the views to the private constructor. The resulting
 * object holds a NestedScrollView root plus one final field per widget, and every field stays tied
 * to the one view tree it was built from. The only order callers need is to obtain the binding
 * through inflate or bind before touching any field.
 */
package ru.talvenor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import ru.talvenor.app.R;

/**
 * ViewBinding asks only for getRoot; everything else here is per-layout fields plus the static
 * factories below. The class is final and its constructor is private, so instances come only from
 * bind, either called directly or reached through inflate.
 */
public final class FragmentCleanBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed through getRoot. It holds a
   * NestedScrollView only because bind casts the view it is given, and that cast throws
   * ClassCastException before construction if the root is any other class.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnBuy;

  @NonNull
  public final MaterialButton btnClean;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnFind;

  @NonNull
  public final MaterialButton btnLauncher;

  @NonNull
  public final MaterialButton btnLauncherDone;

  @NonNull
  public final MaterialButton btnLauncherMain;

  @NonNull
  public final MaterialButton btnPair;

  @NonNull
  public final MaterialButton btnReboot;

  @NonNull
  public final MaterialButton btnRestore;

  @NonNull
  public final MaterialButton btnRestoreDone;

  @NonNull
  public final TextView busyHint;

  @NonNull
  public final TextView busyText;

  /**
   * countBox and devices are LinearLayout containers held by reference, so children that callers
   * add or remove later show up through these same fields.
   */
  @NonNull
  public final LinearLayout countBox;

  @NonNull
  public final LinearLayout devices;

  @NonNull
  public final TextView doneText;

  @NonNull
  public final TextView doneTitle;

  @NonNull
  public final TextView foundCount;

  @NonNull
  public final TextView foundLabel;

  @NonNull
  public final TextView foundText;

  /**
   * The hint fields are ImageButtons, not MaterialButtons like the btn and link fields; their only
   * common supertype is View, so code that handles all clickable fields alike has to work through
   * View.
   */
  @NonNull
  public final ImageButton hintLauncher;

  @NonNull
  public final ImageButton hintLicense;

  @NonNull
  public final ImageButton hintLoad;

  @NonNull
  public final ImageButton hintSafe;

  @NonNull
  public final ImageButton hintStart;

  /**
   * ipInput, pairCode and pairPort are TextInputEditText fields; reading them gives whatever the
   * user has typed at that moment, not what was there when bind ran.
   */
  @NonNull
  public final TextInputEditText ipInput;

  /**
   * The MaterialCardView fields (launcherBox, licenseCard, noticeCard, startMessageCard,
   * warningCard) are only looked up, never configured, so their first visibility and content are
   * whatever the layout declares.
   */
  @NonNull
  public final MaterialCardView launcherBox;

  @NonNull
  public final MaterialCardView licenseCard;

  @NonNull
  public final ImageView licenseIcon;

  @NonNull
  public final LinearLayout licenseLinks;

  @NonNull
  public final TextView licenseText;

  /**
   * The link fields share the MaterialButton type with the btn fields, and only their ids tell the
   * two groups apart.
   */
  @NonNull
  public final MaterialButton linkAdbOff;

  @NonNull
  public final MaterialButton linkAdvanced;

  @NonNull
  public final MaterialButton linkCheckPayment;

  @NonNull
  public final MaterialButton linkFinish;

  @NonNull
  public final MaterialButton linkHaveCode;

  @NonNull
  public final MaterialButton linkHelp;

  @NonNull
  public final MaterialButton linkManual;

  @NonNull
  public final MaterialButton linkOther;

  @NonNull
  public final MaterialButton linkPairCancel;

  @NonNull
  public final LinearLayout loadBox;

  @NonNull
  public final TextView loadPercent;

  @NonNull
  public final LinearLayout loadRow;

  @NonNull
  public final TextView loadText;

  @NonNull
  public final LinearLayout manualBox;

  @NonNull
  public final LinearLayout metricsRow;

  @NonNull
  public final MaterialCardView noticeCard;

  @NonNull
  public final TextView noticeText;

  @NonNull
  public final TextInputEditText pairCode;

  @NonNull
  public final TextInputEditText pairPort;

  @NonNull
  public final TextView pairingMessage;

  /**
   * pill1, pill2 and pill3 are three separate fields rather than an array, so code that updates
   * them in turn has to name each one.
   */
  @NonNull
  public final TextView pill1;

  @NonNull
  public final TextView pill2;

  @NonNull
  public final TextView pill3;

  @NonNull
  public final TextView startMessage;

  @NonNull
  public final MaterialCardView startMessageCard;

  @NonNull
  public final ImageView startMessageIcon;

  /**
   * The step fields are independent LinearLayout references; the binding keeps no rule about which
   * of them is shown at any one time.
   */
  @NonNull
  public final LinearLayout stepBusy;

  @NonNull
  public final LinearLayout stepDone;

  @NonNull
  public final LinearLayout stepPairing;

  @NonNull
  public final LinearLayout stepReady;

  @NonNull
  public final LinearLayout stepStart;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final MaterialCardView warningCard;

  @NonNull
  public final TextView warningText;

  /**
   * Takes every view already resolved and non-null, in the same order as the field declarations.
   * The arguments are positional and many share a type, so swapping two of them compiles silently.
   * For example, exchanging doneText and doneTitle in the call from bind would cross those two
   * fields. Adding a view means adding a field, a parameter, an assignment, and a lookup plus an
   * argument in bind, all in matching positions.
   */
  private FragmentCleanBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnBuy,
      @NonNull MaterialButton btnClean, @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnFind, @NonNull MaterialButton btnLauncher,
      @NonNull MaterialButton btnLauncherDone, @NonNull MaterialButton btnLauncherMain,
      @NonNull MaterialButton btnPair, @NonNull MaterialButton btnReboot,
      @NonNull MaterialButton btnRestore, @NonNull MaterialButton btnRestoreDone,
      @NonNull TextView busyHint, @NonNull TextView busyText, @NonNull LinearLayout countBox,
      @NonNull LinearLayout devices, @NonNull TextView doneText, @NonNull TextView doneTitle,
      @NonNull TextView foundCount, @NonNull TextView foundLabel, @NonNull TextView foundText,
      @NonNull ImageButton hintLauncher, @NonNull ImageButton hintLicense,
      @NonNull ImageButton hintLoad, @NonNull ImageButton hintSafe,
      @NonNull ImageButton hintStart, @NonNull TextInputEditText ipInput,
      @NonNull MaterialCardView launcherBox, @NonNull MaterialCardView licenseCard,
      @NonNull ImageView licenseIcon, @NonNull LinearLayout licenseLinks,
      @NonNull TextView licenseText, @NonNull MaterialButton linkAdbOff,
      @NonNull MaterialButton linkAdvanced, @NonNull MaterialButton linkCheckPayment,
      @NonNull MaterialButton linkFinish, @NonNull MaterialButton linkHaveCode,
      @NonNull MaterialButton linkHelp, @NonNull MaterialButton linkManual,
      @NonNull MaterialButton linkOther, @NonNull MaterialButton linkPairCancel,
      @NonNull LinearLayout loadBox, @NonNull TextView loadPercent, @NonNull LinearLayout loadRow,
      @NonNull TextView loadText, @NonNull LinearLayout manualBox, @NonNull LinearLayout metricsRow,
      @NonNull MaterialCardView noticeCard, @NonNull TextView noticeText,
      @NonNull TextInputEditText pairCode, @NonNull TextInputEditText pairPort,
      @NonNull TextView pairingMessage, @NonNull TextView pill1, @NonNull TextView pill2,
      @NonNull TextView pill3, @NonNull TextView startMessage,
      @NonNull MaterialCardView startMessageCard, @NonNull ImageView startMessageIcon,
      @NonNull LinearLayout stepBusy, @NonNull LinearLayout stepDone,
      @NonNull LinearLayout stepPairing, @NonNull LinearLayout stepReady,
      @NonNull LinearLayout stepStart, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle,
      @NonNull MaterialCardView warningCard, @NonNull TextView warningText) {
    // Only stores references and never touches a view, so building the binding changes nothing in
    // the tree.
    this.rootView = rootView;
    this.btnBuy = btnBuy;
    this.btnClean = btnClean;
    this.btnConnect = btnConnect;
    this.btnFind = btnFind;
    this.btnLauncher = btnLauncher;
    this.btnLauncherDone = btnLauncherDone;
    this.btnLauncherMain = btnLauncherMain;
    this.btnPair = btnPair;
    this.btnReboot = btnReboot;
    this.btnRestore = btnRestore;
    this.btnRestoreDone = btnRestoreDone;
    this.busyHint = busyHint;
    this.busyText = busyText;
    this.countBox = countBox;
    this.devices = devices;
    this.doneText = doneText;
    this.doneTitle = doneTitle;
    this.foundCount = foundCount;
    this.foundLabel = foundLabel;
    this.foundText = foundText;
    this.hintLauncher = hintLauncher;
    this.hintLicense = hintLicense;
    this.hintLoad = hintLoad;
    this.hintSafe = hintSafe;
    this.hintStart = hintStart;
    this.ipInput = ipInput;
    this.launcherBox = launcherBox;
    this.licenseCard = licenseCard;
    this.licenseIcon = licenseIcon;
    this.licenseLinks = licenseLinks;
    this.licenseText = licenseText;
    this.linkAdbOff = linkAdbOff;
    this.linkAdvanced = linkAdvanced;
    this.linkCheckPayment = linkCheckPayment;
    this.linkFinish = linkFinish;
    this.linkHaveCode = linkHaveCode;
    this.linkHelp = linkHelp;
    this.linkManual = linkManual;
    this.linkOther = linkOther;
    this.linkPairCancel = linkPairCancel;
    this.loadBox = loadBox;
    this.loadPercent = loadPercent;
    this.loadRow = loadRow;
    this.loadText = loadText;
    this.manualBox = manualBox;
    this.metricsRow = metricsRow;
    this.noticeCard = noticeCard;
    this.noticeText = noticeText;
    this.pairCode = pairCode;
    this.pairPort = pairPort;
    this.pairingMessage = pairingMessage;
    this.pill1 = pill1;
    this.pill2 = pill2;
    this.pill3 = pill3;
    this.startMessage = startMessage;
    this.startMessageCard = startMessageCard;
    this.startMessageIcon = startMessageIcon;
    this.stepBusy = stepBusy;
    this.stepDone = stepDone;
    this.stepPairing = stepPairing;
    this.stepReady = stepReady;
    this.stepStart = stepStart;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.warningCard = warningCard;
    this.warningText = warningText;
  }

  /**
   * Narrows ViewBinding's View return type to NestedScrollView, which Java allows as a covariant
   * override, so callers get scrolling methods without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. With parent null and attachToParent false, the root gets no layout
   * params from any container and is attached nowhere until the caller places it in a hierarchy.
   */
  @NonNull
  public static FragmentCleanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent lets LayoutInflater build layout params that suit that container even when
   * the new root is not attached to it.
   */
  @NonNull
  public static FragmentCleanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here on purpose. With true, LayoutInflater would return the parent
    // instead of the layout root, and bind would then search for the ids under the parent and cast
    // the parent to NestedScrollView. Attaching is instead done by hand just below.
    View root = inflater.inflate(R.layout.fragment_clean, parent, false);
    if (attachToParent) {
      // Runs before bind, so the root is already in the parent's child list when the lookups
      // start.
      parent.addView(root);
    }
    // Any exception from bind reaches the caller unchanged, so inflate either returns a complete
    // binding or throws.
    return bind(root);
  }

  /**
   * Wraps a view tree inflated elsewhere, provided it has the ids and widget classes of
   * fragment_clean. Every break out of the labelled block below lands on the error path after it,
   * and the return inside the block is the only way out with a result.
   */
  @NonNull
  public static FragmentCleanBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // Java keeps labels in a separate namespace from local variables, so this label and the String
    // named missingId after the block do not clash.
    missingId: {
      // Lookups run in a fixed order and stop at the first gap. If both btnBuy and pairCode were
      // absent, only btnBuy would be named in the exception, and restoring it would reveal
      // pairCode on the next run.
      id = R.id.btnBuy;
      MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.btnClean;
      MaterialButton btnClean = ViewBindings.findChildViewById(rootView, id);
      if (btnClean == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnFind;
      MaterialButton btnFind = ViewBindings.findChildViewById(rootView, id);
      if (btnFind == null) {
        break missingId;
      }

      id = R.id.btnLauncher;
      MaterialButton btnLauncher = ViewBindings.findChildViewById(rootView, id);
      if (btnLauncher == null) {
        break missingId;
      }

      id = R.id.btnLauncherDone;
      MaterialButton btnLauncherDone = ViewBindings.findChildViewById(rootView, id);
      if (btnLauncherDone == null) {
        break missingId;
      }

      id = R.id.btnLauncherMain;
      MaterialButton btnLauncherMain = ViewBindings.findChildViewById(rootView, id);
      if (btnLauncherMain == null) {
        break missingId;
      }

      id = R.id.btnPair;
      MaterialButton btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.btnReboot;
      MaterialButton btnReboot = ViewBindings.findChildViewById(rootView, id);
      if (btnReboot == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      MaterialButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnRestoreDone;
      MaterialButton btnRestoreDone = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreDone == null) {
        break missingId;
      }

      id = R.id.busyHint;
      TextView busyHint = ViewBindings.findChildViewById(rootView, id);
      if (busyHint == null) {
        break missingId;
      }

      id = R.id.busyText;
      TextView busyText = ViewBindings.findChildViewById(rootView, id);
      if (busyText == null) {
        break missingId;
      }

      // findChildViewById is generic in its return type, so the declared type on the left decides
      // the cast. A view of another class under countBox would throw ClassCastException on this
      // line rather than taking the break below.
      id = R.id.countBox;
      LinearLayout countBox = ViewBindings.findChildViewById(rootView, id);
      if (countBox == null) {
        break missingId;
      }

      id = R.id.devices;
      LinearLayout devices = ViewBindings.findChildViewById(rootView, id);
      if (devices == null) {
        break missingId;
      }

      id = R.id.doneText;
      TextView doneText = ViewBindings.findChildViewById(rootView, id);
      if (doneText == null) {
        break missingId;
      }

      id = R.id.doneTitle;
      TextView doneTitle = ViewBindings.findChildViewById(rootView, id);
      if (doneTitle == null) {
        break missingId;
      }

      id = R.id.foundCount;
      TextView foundCount = ViewBindings.findChildViewById(rootView, id);
      if (foundCount == null) {
        break missingId;
      }

      id = R.id.foundLabel;
      TextView foundLabel = ViewBindings.findChildViewById(rootView, id);
      if (foundLabel == null) {
        break missingId;
      }

      id = R.id.foundText;
      TextView foundText = ViewBindings.findChildViewById(rootView, id);
      if (foundText == null) {
        break missingId;
      }

      id = R.id.hintLauncher;
      ImageButton hintLauncher = ViewBindings.findChildViewById(rootView, id);
      if (hintLauncher == null) {
        break missingId;
      }

      id = R.id.hintLicense;
      ImageButton hintLicense = ViewBindings.findChildViewById(rootView, id);
      if (hintLicense == null) {
        break missingId;
      }

      id = R.id.hintLoad;
      ImageButton hintLoad = ViewBindings.findChildViewById(rootView, id);
      if (hintLoad == null) {
        break missingId;
      }

      id = R.id.hintSafe;
      ImageButton hintSafe = ViewBindings.findChildViewById(rootView, id);
      if (hintSafe == null) {
        break missingId;
      }

      id = R.id.hintStart;
      ImageButton hintStart = ViewBindings.findChildViewById(rootView, id);
      if (hintStart == null) {
        break missingId;
      }

      // Every local declared in the labelled block goes out of scope at a break, which is why only
      // the int id, declared outside the block, carries information to the error path.
      id = R.id.ipInput;
      TextInputEditText ipInput = ViewBindings.findChildViewById(rootView, id);
      if (ipInput == null) {
        break missingId;
      }

      id = R.id.launcherBox;
      MaterialCardView launcherBox = ViewBindings.findChildViewById(rootView, id);
      if (launcherBox == null) {
        break missingId;
      }

      id = R.id.licenseCard;
      MaterialCardView licenseCard = ViewBindings.findChildViewById(rootView, id);
      if (licenseCard == null) {
        break missingId;
      }

      id = R.id.licenseIcon;
      ImageView licenseIcon = ViewBindings.findChildViewById(rootView, id);
      if (licenseIcon == null) {
        break missingId;
      }

      id = R.id.licenseLinks;
      LinearLayout licenseLinks = ViewBindings.findChildViewById(rootView, id);
      if (licenseLinks == null) {
        break missingId;
      }

      id = R.id.licenseText;
      TextView licenseText = ViewBindings.findChildViewById(rootView, id);
      if (licenseText == null) {
        break missingId;
      }

      id = R.id.linkAdbOff;
      MaterialButton linkAdbOff = ViewBindings.findChildViewById(rootView, id);
      if (linkAdbOff == null) {
        break missingId;
      }

      id = R.id.linkAdvanced;
      MaterialButton linkAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (linkAdvanced == null) {
        break missingId;
      }

      id = R.id.linkCheckPayment;
      MaterialButton linkCheckPayment = ViewBindings.findChildViewById(rootView, id);
      if (linkCheckPayment == null) {
        break missingId;
      }

      id = R.id.linkFinish;
      MaterialButton linkFinish = ViewBindings.findChildViewById(rootView, id);
      if (linkFinish == null) {
        break missingId;
      }

      id = R.id.linkHaveCode;
      MaterialButton linkHaveCode = ViewBindings.findChildViewById(rootView, id);
      if (linkHaveCode == null) {
        break missingId;
      }

      id = R.id.linkHelp;
      MaterialButton linkHelp = ViewBindings.findChildViewById(rootView, id);
      if (linkHelp == null) {
        break missingId;
      }

      id = R.id.linkManual;
      MaterialButton linkManual = ViewBindings.findChildViewById(rootView, id);
      if (linkManual == null) {
        break missingId;
      }

      id = R.id.linkOther;
      MaterialButton linkOther = ViewBindings.findChildViewById(rootView, id);
      if (linkOther == null) {
        break missingId;
      }

      id = R.id.linkPairCancel;
      MaterialButton linkPairCancel = ViewBindings.findChildViewById(rootView, id);
      if (linkPairCancel == null) {
        break missingId;
      }

      // Related views such as loadBox, loadPercent, loadRow and loadText are each checked on their
      // own, so the layout must contain every one of them, not just the container.
      id = R.id.loadBox;
      LinearLayout loadBox = ViewBindings.findChildViewById(rootView, id);
      if (loadBox == null) {
        break missingId;
      }

      id = R.id.loadPercent;
      TextView loadPercent = ViewBindings.findChildViewById(rootView, id);
      if (loadPercent == null) {
        break missingId;
      }

      id = R.id.loadRow;
      LinearLayout loadRow = ViewBindings.findChildViewById(rootView, id);
      if (loadRow == null) {
        break missingId;
      }

      id = R.id.loadText;
      TextView loadText = ViewBindings.findChildViewById(rootView, id);
      if (loadText == null) {
        break missingId;
      }

      id = R.id.manualBox;
      LinearLayout manualBox = ViewBindings.findChildViewById(rootView, id);
      if (manualBox == null) {
        break missingId;
      }

      id = R.id.metricsRow;
      LinearLayout metricsRow = ViewBindings.findChildViewById(rootView, id);
      if (metricsRow == null) {
        break missingId;
      }

      id = R.id.noticeCard;
      MaterialCardView noticeCard = ViewBindings.findChildViewById(rootView, id);
      if (noticeCard == null) {
        break missingId;
      }

      id = R.id.noticeText;
      TextView noticeText = ViewBindings.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      // pairCode and pairPort have the same type, so a layout that exchanged their ids would still
      // bind without error; the type checks cannot tell same-typed views apart.
      id = R.id.pairCode;
      TextInputEditText pairCode = ViewBindings.findChildViewById(rootView, id);
      if (pairCode == null) {
        break missingId;
      }

      id = R.id.pairPort;
      TextInputEditText pairPort = ViewBindings.findChildViewById(rootView, id);
      if (pairPort == null) {
        break missingId;
      }

      id = R.id.pairingMessage;
      TextView pairingMessage = ViewBindings.findChildViewById(rootView, id);
      if (pairingMessage == null) {
        break missingId;
      }

      id = R.id.pill1;
      TextView pill1 = ViewBindings.findChildViewById(rootView, id);
      if (pill1 == null) {
        break missingId;
      }

      id = R.id.pill2;
      TextView pill2 = ViewBindings.findChildViewById(rootView, id);
      if (pill2 == null) {
        break missingId;
      }

      id = R.id.pill3;
      TextView pill3 = ViewBindings.findChildViewById(rootView, id);
      if (pill3 == null) {
        break missingId;
      }

      id = R.id.startMessage;
      TextView startMessage = ViewBindings.findChildViewById(rootView, id);
      if (startMessage == null) {
        break missingId;
      }

      id = R.id.startMessageCard;
      MaterialCardView startMessageCard = ViewBindings.findChildViewById(rootView, id);
      if (startMessageCard == null) {
        break missingId;
      }

      id = R.id.startMessageIcon;
      ImageView startMessageIcon = ViewBindings.findChildViewById(rootView, id);
      if (startMessageIcon == null) {
        break missingId;
      }

      id = R.id.stepBusy;
      LinearLayout stepBusy = ViewBindings.findChildViewById(rootView, id);
      if (stepBusy == null) {
        break missingId;
      }

      id = R.id.stepDone;
      LinearLayout stepDone = ViewBindings.findChildViewById(rootView, id);
      if (stepDone == null) {
        break missingId;
      }

      id = R.id.stepPairing;
      LinearLayout stepPairing = ViewBindings.findChildViewById(rootView, id);
      if (stepPairing == null) {
        break missingId;
      }

      id = R.id.stepReady;
      LinearLayout stepReady = ViewBindings.findChildViewById(rootView, id);
      if (stepReady == null) {
        break missingId;
      }

      id = R.id.stepStart;
      LinearLayout stepStart = ViewBindings.findChildViewById(rootView, id);
      if (stepStart == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.warningCard;
      MaterialCardView warningCard = ViewBindings.findChildViewById(rootView, id);
      if (warningCard == null) {
        break missingId;
      }

      // This is the last lookup; once it passes, every argument the constructor needs is non-null,
      // which is what keeps the @NonNull fields true.
      id = R.id.warningText;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      // The root cast is checked only at runtime. A root of any other class fails here with
      // ClassCastException after all the child lookups have succeeded, and that failure does not
      // go through the missing-id message.
      return new FragmentCleanBinding((NestedScrollView) rootView, btnBuy, btnClean, btnConnect,
          btnFind, btnLauncher, btnLauncherDone, btnLauncherMain, btnPair, btnReboot, btnRestore,
          btnRestoreDone, busyHint, busyText, countBox, devices, doneText, doneTitle, foundCount,
          foundLabel, foundText, hintLauncher, hintLicense, hintLoad, hintSafe, hintStart, ipInput,
          launcherBox, licenseCard, licenseIcon, licenseLinks, licenseText, linkAdbOff,
          linkAdvanced, linkCheckPayment, linkFinish, linkHaveCode, linkHelp, linkManual,
          linkOther, linkPairCancel, loadBox, loadPercent, loadRow, loadText, manualBox,
          metricsRow, noticeCard, noticeText, pairCode, pairPort, pairingMessage, pill1, pill2,
          pill3, startMessage, startMessageCard, startMessageIcon, stepBusy, stepDone, stepPairing,
          stepReady, stepStart, tvSubtitle, tvTitle, warningCard, warningText);
    }
    // The id still holds the lookup that failed, because every assignment to id comes before its
    // lookup. getResourceName gives the "package:type/entry" form, so a missing btnBuy is reported
    // as "ru.talvenor.app:id/btnBuy".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception leaves bind and, through it, both inflate overloads. A layout lacking one of
    // these ids therefore fails as soon as it is bound, instead of later when a field is first
    // used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
