/*
 * A deferred action run against MainActivity, chosen by the mode passed in. Mode 0 starts the
 * Intent held in the payload; any other mode treats the payload as an InputItem and opens its
 * passthrough TV input. In both cases the activity shows a not-available message when nothing
 * could be started. The payload type must match the mode, or the cast in run throws a
 * ClassCastException.
 */
package app.tiles;

import functions.Action;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import app.launcher.InputItem;
import iterators.LambdaBase;
import launcher.LauncherUtils;
import ru.talvenor.launcher.MainActivity;
import ru.talvenor.launcher.R;

public final class TvInputLauncher extends LambdaBase implements Action {
    public final MainActivity activity;
    public final Object payload;
    public final int mode;

    public TvInputLauncher(MainActivity activity, Object payload, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // functions.Action
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                Intent intent = (Intent) this.payload;
                if (!LauncherUtils.startActivitySafely(mainActivity, intent)) {
                    mainActivity.showMessage(R.string.not_available);
                    break;
                }
                break;
            default:
                InputItem inputItem = (InputItem) this.payload;
                // The passthrough channel URI is built from the input's id and shared by every
                // candidate intent below.
                Uri channelUri = TvContract.buildChannelUriForPassthroughInput(inputItem.id);
                ArrayList intents = new ArrayList(2);
                // Probing the package info decides whether the live-tv scheme intent is offered; a
                // missing package throws NameNotFoundException, which only clears the flag.
                boolean isAppInstalled = true;
                try {
                    mainActivity.getPackageManager().getPackageInfo("com.yandex.tv.live", 0);
                } catch (PackageManager.NameNotFoundException unused) {
                    isAppInstalled = false;
                }
                if (isAppInstalled) {
                    intents.add(new Intent("android.intent.action.VIEW", channelUri.buildUpon().scheme("live-tv").build()));
                }
                // The generic channel view intent is always added last, so it is tried only after
                // the live-tv intent fails to start.
                intents.add(new Intent("android.intent.action.VIEW").setDataAndType(channelUri, "vnd.android.cursor.item/channel"));
                if (!intents.isEmpty()) {
                    Iterator it = intents.iterator();
                    // Intents are tried in order until one starts; reaching the end with none
                    // started shows the not-available message once.
                    while (true) {
                        if (!it.hasNext()) {
                            mainActivity.showMessage(R.string.not_available);
                            break;
                        } else if (LauncherUtils.startActivitySafely(mainActivity, (Intent) it.next())) {
                            break;
                        }
                    }
                } else {
                    mainActivity.showMessage(R.string.not_available);
                }
                break;
        }
    }
}
