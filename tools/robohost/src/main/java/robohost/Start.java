/*
 * Drives one activity of the app as a scripted session under Robolectric. start() builds the
 * surroundings from system properties (screen qualifiers, installed apps, Wi-Fi) and launches the
 * activity. It then runs each step line through step(), lets queued work finish in settle(), and
 * calls report(). report() walks the live window roots kept by WindowManagerGlobal and prints
 * their texts, the focus, newly started activities and new toasts. screenshot() then layers those
 * windows into a PNG. The fields are set in start() and shared by every later step, and the nested
 * shadows and Mdns take effect through @Config.
 */
package robohost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start's Android host, not a test of the project: Robolectric runs the app's real activity
 * (system property start.activity) and takes the person's steps (start.steps), saving a PNG of the
 * screen after each one into start.out and printing its texts, the activities it started and toasts.
 * Optional: start.apps (lines "package|label|leanback" installed into the package manager),
 * start.wifi (the phone's Wi-Fi address, e.g. 127.0.0.1/24), start.mdns (see Mdns), start.category,
 * start.qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {Start.LoopbackNetwork.class, Start.ArchivePackageManager.class, Mdns.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  // This is set first in start(). Every helper that needs resources, the package manager or
  // broadcasts reads it.
  private Application app;
  private Activity activity;
  // The controller is kept so the "home" and "open" steps can drive the running activity's
  // lifecycle.
  private ActivityController<? extends Activity> controller;
  private File out;
  // Holds the index of the first toast not yet printed. If 2 were shown earlier and 3 are shown
  // now, report() prints only the third and leaves this at 3.
  private int toasts;

  @Test
  public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    String qualifiers = System.getProperty("start.qualifiers", "");
    // The qualifiers are applied before the activity is built, so its configuration and resources
    // follow them.
    if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
    out = new File(System.getProperty("start.out", "start-out"));
    out.mkdirs();
    String apps = System.getProperty("start.apps", "");
    // Apps are installed before launch, so the activity's first package queries already see them.
    if (!apps.isEmpty()) installApps(read(apps));
    String wifi = System.getProperty("start.wifi", "");
    if (!wifi.isEmpty()) wifi(app, wifi);

    String name = System.getProperty("start.activity");
    Class<? extends Activity> cls =
        Class.forName(name, true, Start.class.getClassLoader()).asSubclass(Activity.class);
    // The intent mirrors a launcher start. The category defaults to LAUNCHER; start.category can
    // name another, such as the leanback launcher category.
    Intent intent = new Intent(Intent.ACTION_MAIN)
        .addCategory(System.getProperty("start.category", Intent.CATEGORY_LAUNCHER))
        .setClassName(app, name);
    // This runs before the activity is built, so the touch-mode flag is already off when its
    // window appears.
    if (!Boolean.parseBoolean(System.getProperty("start.touch", "true"))) leaveTouchMode(); // a TV
    controller = Robolectric.buildActivity(cls, intent);
    // setup() takes the activity through create, start, postCreate, resume and visible. Window
    // focus is then given so that focus-dependent code runs as on a device.
    activity = controller.setup().windowFocusChanged(true).get();
    System.out.println("== step 00: start " + name);
    // A longer first settle lets the opening screen load before step 00 is reported.
    settle(1500);
    report(0);

    String steps = System.getProperty("start.steps", "");
    List<String> lines = steps.isEmpty() ? new ArrayList<>() : read(steps);
    int n = 0;
    for (String line : lines) {
      n++;
      System.out.println(String.format("== step %02d: %s", n, line));
      try {
        // A failing step is printed and the run goes on, so every later step still gets its report
        // and PNG. AssertionError is caught as well as exceptions.
        step(line);
      } catch (Exception | AssertionError e) {
        System.out.println("  ! step failed: " + e);
      }
      // Each step settles for start.settle milliseconds. Long.getLong falls back to 1000 when the
      // property is missing or not a number.
      settle(Long.getLong("start.settle", 1000L));
      report(n);
    }
  }

  private static List<String> read(String path) throws Exception {
    // Lines are trimmed, and blank lines and lines starting with # are dropped. For example, "  #
    // note" is skipped.
    List<String> lines = new ArrayList<>();
    for (String l : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
      l = l.trim();
      if (!l.isEmpty() && !l.startsWith("#")) lines.add(l);
    }
    return lines;
  }

  // ---- the world around the app ----

  private void installApps(List<String> lines) {
    // Each line has the form "package|label|leanback". For example, "com.x|X TV|yes" gives the
    // label "X TV" and a leanback app. A bare "com.x" uses the package as its label and is not
    // leanback.
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    int n = 0;
    for (String line : lines) {
      String[] f = line.split("\\|");
      String pkg = f[0].trim();
      String label = f.length > 1 ? f[1].trim() : pkg;
      boolean leanback = f.length > 2 && f[2].trim().matches("(?i)true|yes|1|leanback");
      // The hue steps 47 degrees per app, so neighbouring tiles differ: 0, 47, 94, and so on. The
      // ninth app gets 376 mod 360 = 16.
      int color = Color.HSVToColor(new float[] {(n++ * 47) % 360, 0.6f, 0.8f});
      ApplicationInfo ai = new ApplicationInfo();
      ai.packageName = pkg;
      ai.nonLocalizedLabel = label;
      // Every package can share one icon id because addDrawableResolution below keys each drawable
      // by package and id together.
      ai.icon = 0x7f010001;
      ai.flags = ApplicationInfo.FLAG_INSTALLED;
      ai.enabled = true;
      ActivityInfo act = new ActivityInfo();
      act.packageName = pkg;
      act.name = pkg + ".MainActivity";
      act.applicationInfo = ai;
      act.exported = true;
      act.enabled = true;
      act.nonLocalizedLabel = label;
      act.icon = ai.icon;
      // Only leanback apps get a banner, and the app and its activity share it.
      if (leanback) ai.banner = act.banner = 0x7f010002;
      PackageInfo pi = new PackageInfo();
      pi.packageName = pkg;
      pi.versionName = "1.0";
      pi.applicationInfo = ai;
      pm.installPackage(pi);
      pm.addOrUpdateActivity(act);
      ComponentName cn = new ComponentName(pkg, act.name);
      // Giving the activity MAIN with DEFAULT and one launcher category lets launcher-style
      // queries find it. Leanback apps answer only the leanback category.
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.addCategory(leanback ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
      pm.addIntentFilterForActivity(cn, filter);
      // The icon shows the label's first letter, while a leanback banner shows the whole label.
      pm.addDrawableResolution(pkg, ai.icon, plain(96, 96, color, label.substring(0, 1)));
      if (leanback) pm.addDrawableResolution(pkg, ai.banner, plain(320, 180, color, label));
      System.out.println("installed " + pkg + " \"" + label + "\"" + (leanback ? " (leanback)" : ""));
    }
  }

  /** A plain placeholder: one solid colour with the app's name or initial on it. */
  private BitmapDrawable plain(int w, int h, int color, String text) {
    // The text is 30% of the height, and its baseline sits a third of the text size below the
    // centre, which roughly centres it vertically. For a 96x96 icon, the size is 28.8 and the
    // baseline is at y 57.6.
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    c.drawColor(color);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.WHITE);
    p.setTextSize(h * 0.3f);
    p.setTextAlign(Paint.Align.CENTER);
    c.drawText(text, w / 2f, h / 2f + p.getTextSize() / 3, p);
    return new BitmapDrawable(app.getResources(), b);
  }

  /**
   * Robolectric's Network resolves through libcore's per-network lookup, which the JVM lacks; the
   * phone's Wi-Fi here is the loopback, so a plain connection takes the same route.
   */
  @Implements(Network.class)
  public static class LoopbackNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
      // Any binding to the network is ignored, and the JVM's default route is used.
      return url.openConnection();
    }
  }

  /**
   * Robolectric's framework reads an archive's package and version but not its signing
   * certificates: asked for them, it answers null. The archive is answered without them, as far as
   * this host can read it.
   */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class ArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      // Certificates are dropped only when the plain answer is null and certificates were asked
      // for. For example, GET_SIGNING_CERTIFICATES|GET_META_DATA retries with GET_META_DATA alone.
      // Any other null answer is returned unchanged.
      PackageInfo info = super.getPackageArchiveInfo(path, flags);
      int certificates = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
      return info != null || (flags & certificates) == 0 ? info : super.getPackageArchiveInfo(path, flags & ~certificates);
    }
  }

  /** The phone's Wi-Fi: the active network, with the address cidr (e.g. 127.0.0.1/24). */
  public static void wifi(Application app, String cidr) throws Exception {
    String[] a = cidr.split("/");
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager scm = shadowOf(cm);
    NetworkInfo info = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    Network net = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
    // The network is registered and then marked active. The line printed at the end shows what the
    // app will see as the active network and its link properties.
    scm.addNetwork(net, info);
    scm.setActiveNetworkInfo(info);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    scm.setNetworkCapabilities(net, caps);
    LinkProperties lp = new LinkProperties();
    // The string constructor of LinkAddress and these LinkProperties setters are not public SDK
    // API, so they are reached through reflection.
    LinkAddress la = ReflectionHelpers.callConstructor(LinkAddress.class, ClassParameter.from(String.class, cidr));
    ReflectionHelpers.callInstanceMethod(lp, "addLinkAddress", ClassParameter.from(LinkAddress.class, la));
    ReflectionHelpers.callInstanceMethod(lp, "setInterfaceName", ClassParameter.from(String.class, "wlan0"));
    scm.setLinkProperties(net, lp);
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wi = Shadow.newInstanceOf(WifiInfo.class);
    shadowOf(wi).setInetAddress(InetAddress.getByName(a[0]));
    // The SSID is wrapped in quotes, matching how WifiInfo reports a UTF-8 network name.
    shadowOf(wi).setSSID("\"standin\"");
    shadowOf(wm).setConnectionInfo(wi);
    System.out.println("wifi " + cidr + " active=" + cm.getActiveNetwork() + " " + cm.getLinkProperties(cm.getActiveNetwork()));
  }

  // ---- steps ----

  private void step(String line) throws Exception {
    // The first word picks the command and the rest is its argument. For example, "type search =
    // hello world" gives t = ["search", "hello world"], while "type search hello" gives ["search",
    // "hello"].
    String[] w = line.split("\\s+", 2);
    String arg = w.length > 1 ? w[1] : "";
    switch (w[0]) {
      case "tap": tap(find(arg)); break;
      case "longpress": longPress(find(arg)); break;
      // Both "key DPAD_DOWN" and "key KEYCODE_DPAD_DOWN" mean the same key. An unknown name gives
      // KEYCODE_UNKNOWN, which key() rejects.
      case "key": key(KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg)); break;
      case "back": key(KeyEvent.KEYCODE_BACK); break;
      case "type": {
        // "type <id> <text>", or "type <id, text or hint> = <text>"
        String[] t = arg.contains(" = ") ? arg.split(" = ", 2) : arg.split("\\s+", 2);
        TextView v = (TextView) find(t[0]);
        // The field is focused first, as it would be when a person types into it. The new text
        // replaces the old, and a missing text clears the field.
        v.requestFocus();
        v.setText(t.length > 1 ? t[1] : "");
        break;
      }
      case "broadcast": broadcast(arg); break;
      // A wait adds to the normal settle that follows every step.
      case "wait": settle(Long.parseLong(arg.trim())); break;
      case "home": // the person leaves the app and comes back to it
        // Settling between stop and restart lets work posted during pause and stop run while the
        // activity is in the background.
        controller.userLeaving().pause().stop();
        settle(300);
        controller.restart().resume().windowFocusChanged(true);
        break;
      // The controller delivers the VIEW intent to the running activity through onNewIntent,
      // without starting a new one.
      case "open": controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(arg.trim()))); break;
      default: throw new IllegalArgumentException("unknown step " + w[0]);
    }
  }

  private View find(String what) {
    // The lookup runs in a fixed order. The name is tried as an id in the app's package, then in
    // the android package. If an id exists, only shown views with that id are searched. Otherwise,
    // the name is matched against shown text, then against hidden labels inside shown windows.
    // Windows are searched topmost first, because the last root is the one added last. An id that
    // exists but is not shown skips both text passes and throws.
    List<View> roots = roots();
    int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
    if (id == 0) id = app.getResources().getIdentifier(what, "id", "android");
    for (int i = roots.size() - 1; i >= 0; i--) {
      View v = id != 0 ? findShown(roots.get(i), id) : findText(roots.get(i), what, true);
      if (v != null) return v;
    }
    for (int i = roots.size() - 1; id == 0 && i >= 0; i--) {
      View v = roots.get(i).isShown() ? findText(roots.get(i), what, false) : null;
      if (v != null) return v;
    }
    throw new IllegalArgumentException("no visible view " + what);
  }

  private static View findShown(View v, int id) {
    // A view that is not shown hides its whole subtree. The first match is taken depth-first, in
    // child order.
    if (!v.isShown()) return null;
    if (v.getId() == id) return v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View r = findShown(g.getChildAt(i), id);
        if (r != null) return r;
      }
    }
    return null;
  }

  /** A TextView or described view with that text (an edit field also by its hint); with shown false, also a hidden label (a banner's tile). */
  private static View findText(View v, String text, boolean shown) {
    // Because && binds tighter than ||, GONE views are always skipped, while INVISIBLE ones are
    // skipped only when shown is true.
    if (shown && !v.isShown() || v.getVisibility() == View.GONE) return null;
    // The text is trimmed before comparing, so a TextView showing " OK " matches "OK". Hints and
    // content descriptions must match exactly.
    if (v instanceof TextView && text.contentEquals(String.valueOf(((TextView) v).getText()).trim())) return v;
    if (v instanceof EditText && text.equals(String.valueOf(((EditText) v).getHint()))) return v;
    if (text.equals(String.valueOf(v.getContentDescription()))) return v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View r = findText(g.getChildAt(i), text, shown);
        if (r != null) return r;
      }
    }
    return null;
  }

  /** A tap goes to the view or its nearest clickable parent, or to the list item it sits in. */
  private static void tap(View v) {
    // The walk climbs one parent at a time. A child of an AdapterView that is not clickable itself
    // gets an item click at its position, as a list row would. A clickable view that is disabled
    // is passed over, and the walk goes on upward. Reaching the top without a match throws.
    for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
      if (c.getParent() instanceof AdapterView && !c.isClickable()) {
        AdapterView<?> list = (AdapterView<?>) c.getParent();
        int pos = list.getPositionForView(c);
        list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
        return;
      }
      if (c.isClickable() && c.isEnabled()) {
        c.performClick();
        return;
      }
    }
    throw new IllegalStateException("nothing clickable at " + describe(v));
  }

  private static void longPress(View v) {
    // Unlike tap, this walk does not check whether a view is enabled. In a list with no item
    // long-click listener, the press does nothing but still counts as done.
    for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
      if (c.getParent() instanceof AdapterView && !c.isLongClickable()) {
        AdapterView<?> list = (AdapterView<?>) c.getParent();
        AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
        int pos = list.getPositionForView(c);
        if (l != null) l.onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
        return;
      }
      if (c.isLongClickable()) {
        c.performLongClick();
        return;
      }
    }
    throw new IllegalStateException("nothing long-clickable at " + describe(v));
  }

  /** A key goes to the top window; arrows nobody handles move the focus as the view root does. */
  private void key(int code) {
    if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key");
    // Touch mode is left first, so the focus can move on keys as it does on a device.
    leaveTouchMode();
    List<View> roots = roots();
    // The key goes to the topmost shown window. When no root is shown, it goes to the activity's
    // decor view.
    View root = roots.isEmpty() ? activity.getWindow().getDecorView() : roots.get(roots.size() - 1);
    long t = android.os.SystemClock.uptimeMillis();
    // The looper is idled between down and up, so work posted while handling the down event runs
    // before the up event. The key counts as handled if either event was handled.
    boolean handled = root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
    shadowOf(Looper.getMainLooper()).idle();
    handled |= root.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
    int dir = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
        : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
        : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
        : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
    // Unhandled arrows fall back to moving the focus. With no focus, the default focus is
    // restored. Otherwise focusSearch finds the next view in that direction. For example, an
    // unhandled DPAD_DOWN on a focused button moves to the nearest focusable view below it.
    if (!handled && dir != 0) {
      View focused = root.findFocus();
      if (focused == null) {
        root.restoreDefaultFocus();
      } else if (focused instanceof ViewGroup
          && ((ViewGroup) focused).getDescendantFocusability() == ViewGroup.FOCUS_AFTER_DESCENDANTS) {
        focused.requestFocus(dir); // a focused list hands the focus to its first item
      } else {
        View next = focused.focusSearch(dir);
        if (next != null) next.requestFocus(dir);
      }
    }
  }

  /** A key press leaves touch mode, as the view root does, so that tiles can take the focus. */
  private static void leaveTouchMode() {
    // The global flag covers windows created later. Each attached root's AttachInfo flag, which
    // isInTouchMode reads, is cleared directly. A view with no AttachInfo is skipped.
    ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
        ClassParameter.from(boolean.class, false));
    for (View root : roots()) {
      Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
      if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mInTouchMode", false);
    }
  }

  private void broadcast(String arg) {
    // The argument has the form "ACTION key=value ...", and every extra is put as a string. A word
    // without '=' makes substring throw, which start() reports as a failed step.
    String[] w = arg.split("\\s+");
    Intent intent = new Intent(w[0]);
    for (int i = 1; i < w.length; i++) {
      int eq = w[i].indexOf('=');
      intent.putExtra(w[i].substring(0, eq), w[i].substring(eq + 1));
    }
    // The final receiver prints the result left by the app's receivers. The initial code is
    // RESULT_CANCELED, so a result nobody set shows as code 0.
    app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent i) {
        System.out.println("  broadcast result: code=" + getResultCode() + " data=" + getResultData());
      }
    }, null, Activity.RESULT_CANCELED, null, null);
  }

  /** Runs the main looper with the clock following real time, so background threads can finish. */
  private static void settle(long ms) throws InterruptedException {
    // Each round advances the looper's clock 50 ms and sleeps 50 ms of real time. 1000 ms gives 20
    // rounds, and 120 ms gives 3 rounds (150 ms). Zero or a negative value gives no rounds, only
    // the final idle of work already due.
    for (long done = 0; done < ms; done += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  // ---- what the screen shows ----

  @SuppressWarnings("unchecked")
  private static List<View> roots() {
    // mViews is the private list of attached root views, in the order they were added, so the last
    // one is topmost. The filter builds a new list, so callers hold a snapshot.
    List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    List<View> shown = new ArrayList<>();
    for (View v : all) if (v.isShown() || v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) shown.add(v);
    return shown;
  }

  private void report(int n) throws Exception {
    List<View> roots = roots();
    for (View root : roots) {
      String title = root.getLayoutParams() instanceof WindowManager.LayoutParams
          ? String.valueOf(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle()) : "";
      System.out.println("  window " + title);
      // The indent never grows, so each window's texts print as one flat list.
      texts(root, "    ", false);
      View f = root.findFocus();
      if (f != null) System.out.println("    focus: " + describe(f) + " " + firstText(f));
    }
    Intent started;
    // getNextStartedActivity removes each intent it returns, so every report lists only activities
    // started since the previous one.
    while ((started = shadowOf(app).getNextStartedActivity()) != null) {
      System.out.println("  started: " + started + (started.getData() != null ? " data " + started.getDataString() : "")
          + extras(started.getExtras()));
    }
    if (activity.isFinishing()) System.out.println("  activity finishing");
    List<Toast> shown = shadowOf(app).getShownToasts();
    List<String> toastTexts = new ArrayList<>();
    for (; toasts < shown.size(); toasts++) {
      // A toast's text is read from a private field of its shadow, so it is printed even when the
      // toast has no view.
      String text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text");
      System.out.println("  toast: " + text);
      toastTexts.add(String.valueOf(text));
    }
    // The files are named by step number, from step-00.png for the start onward.
    File png = new File(out, String.format("step-%02d.png", n));
    screenshot(roots, toastTexts, png);
    System.out.println("  png: " + png.getAbsolutePath());
  }

  private static String extras(Bundle b) {
    if (b == null) return "";
    StringBuilder s = new StringBuilder(" extras {");
    for (String k : b.keySet()) s.append(' ').append(k).append('=').append(b.get(k));
    return s.append(" }").toString();
  }

  /** Prints the texts that show, and hidden labels where nothing else names the view (a banner's tile). */
  private static void texts(View v, String indent, boolean hidden) {
    // Once inside an INVISIBLE subtree, only VISIBLE descendants are kept, and a nested INVISIBLE
    // view ends the descent.
    if (v.getVisibility() == View.GONE || hidden && v.getVisibility() != View.VISIBLE) return;
    // A hidden view is printed only when its parent shows no text of its own. For example, an
    // invisible label inside a banner tile that shows only an image is printed with "(hidden)".
    if (!hidden && v.getVisibility() != View.VISIBLE
        && (!(v.getParent() instanceof View) || shownText((View) v.getParent()))) return;
    hidden |= v.getVisibility() != View.VISIBLE;
    String line = null;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      CharSequence text = t.getText();
      // An empty edit field shows its hint in parentheses, for example "(Search)".
      if (text.length() == 0 && v instanceof EditText && t.getHint() != null) text = "(" + t.getHint() + ")";
      // Newlines are escaped, so each view stays on one output line.
      if (text.length() > 0) line = text.toString().replace("\n", "\\n");
    } else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) {
      line = "<" + v.getContentDescription() + ">";
    }
    if (line != null) {
      // The marks come before the text. A focused, checked CheckBox prints as "[x] *focused* OK
      // #agree".
      String mark = (v instanceof EditText ? "edit " : "")
          + (v instanceof CompoundButton ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ") : "")
          + (v.isFocused() ? "*focused* " : "") + (v.isEnabled() ? "" : "(disabled) ")
          + (hidden ? "(hidden) " : "");
      System.out.println(indent + mark + line + idName(v));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent, hidden);
    }
  }

  private static boolean shownText(View v) {
    // This is true when any shown TextView in the subtree has non-empty text.
    if (!v.isShown()) return false;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) return true;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shownText(((ViewGroup) v).getChildAt(i))) return true;
    }
    return false;
  }

  private static String firstText(View v) {
    // A TextView always ends the search, even one with empty text, which gives "\"\"".
    if (v instanceof TextView) return "\"" + ((TextView) v).getText() + "\"";
    if (v.getContentDescription() != null) return "<" + v.getContentDescription() + ">";
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        String t = firstText(((ViewGroup) v).getChildAt(i));
        if (!t.isEmpty()) return t;
      }
    }
    return "";
  }

  private static String idName(View v) {
    try {
      // Ids that are not from resources make getResourceEntryName throw and print nothing. So does
      // any id of 0 or less, such as NO_ID.
      return v.getId() > 0 ? "  #" + v.getResources().getResourceEntryName(v.getId()) : "";
    } catch (RuntimeException e) {
      return "";
    }
  }

  private static String describe(View v) {
    return v.getClass().getSimpleName() + idName(v);
  }

  /** Draws the windows bottom to top into one bitmap the size of the first (the activity). */
  private static void screenshot(List<View> roots, List<String> toastTexts, File png) throws Exception {
    // With no shown root, no PNG is written.
    if (roots.isEmpty()) return;
    View base = roots.get(0);
    // Each size is at least 1, because createBitmap rejects a zero width or height.
    int w = Math.max(1, base.getWidth()), h = Math.max(1, base.getHeight());
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);
    Rect screen = new Rect(0, 0, w, h);
    for (View root : roots) {
      // Windows not yet laid out have no size and are not drawn.
      if (root.getWidth() == 0 || root.getHeight() == 0) continue;
      WindowManager.LayoutParams lp = root.getLayoutParams() instanceof WindowManager.LayoutParams
          ? (WindowManager.LayoutParams) root.getLayoutParams() : null;
      // A dimming window darkens everything drawn before it. For example, a dimAmount of 0.6 gives
      // black at alpha 153. The base window never dims.
      if (lp != null && root != base && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
        canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
      }
      Rect at = new Rect();
      // Gravity.apply places a window of its own size on the screen, offset by x and y, with
      // top-start when no gravity is set. For example, a centred 600x400 dialog on a 1080x1920
      // screen lands at (240, 760).
      Gravity.apply(lp != null && lp.gravity != 0 ? lp.gravity : Gravity.TOP | Gravity.START,
          root.getWidth(), root.getHeight(), screen, lp != null ? lp.x : 0, lp != null ? lp.y : 0, at);
      int save = canvas.save();
      canvas.translate(at.left, at.top);
      root.draw(canvas);
      canvas.restoreToCount(save);
    }
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Toasts use 14 dp text, and the newest sits lowest, with its baseline 48 dp above the bottom.
    // Each earlier toast goes 2.2 text sizes higher. At density 2, the text size is 28, the newest
    // baseline is at h-96, and the next is at h-157.6.
    paint.setTextSize(14 * base.getResources().getDisplayMetrics().density);
    float y = h - 48 * base.getResources().getDisplayMetrics().density;
    for (int i = toastTexts.size() - 1; i >= 0; i--, y -= paint.getTextSize() * 2.2f) {
      String t = toastTexts.get(i);
      float tw = paint.measureText(t), pad = paint.getTextSize() * 0.6f;
      paint.setColor(0xE0404040);
      canvas.drawRoundRect((w - tw) / 2 - pad * 2, y - paint.getTextSize() - pad, (w + tw) / 2 + pad * 2, y + pad, pad * 2, pad * 2, paint);
      paint.setColor(Color.WHITE);
      canvas.drawText(t, (w - tw) / 2, y - paint.getTextSize() * 0.15f, paint);
    }
    try (FileOutputStream os = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
  }
}
