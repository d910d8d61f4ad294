/*
 * Carries one result code and payload to the owning loader's callback, so the delivery can be
 * queued on an executor and run later.
 */
package app.asset;

import java.io.Serializable;

public final class LoadCallbackTask implements Runnable {
    public final int code;
    public final Object payload;
    public final AssetFileLoader owner;

    public LoadCallbackTask(AssetFileLoader assetLoader, int code, Serializable detail) {
        this.owner = assetLoader;
        this.code = code;
        this.payload = detail;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.callback.onResultReceived(this.code, this.payload);
    }
}
