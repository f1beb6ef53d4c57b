// Stand-in for the DashClock API's DashClockExtension under its obfuscated name: a Service whose binder lets the host reach it.
package com.google.android.apps.dashclock.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class a_2 extends Service {

    private ExtensionData lastPublishedData;
    private boolean updateWhenScreenOn;

    /** What the host gets on binding: a way back to the extension. */
    public class LocalBinder extends Binder {
        public a_2 getService() {
            return a_2.this;
        }
    }

    /** Binding starts the extension as the host does: initialise, then a first update. */
    @Override
    public IBinder onBind(Intent intent) {
        onInitialize(false);
        onUpdateData(0);
        return new LocalBinder();
    }

    protected void onInitialize(boolean isReconnect) {
    }

    /** Called when the host wants fresh data; reason 0 is "unknown". */
    protected abstract void onUpdateData(int reason);

    protected final void publishUpdate(ExtensionData data) {
        lastPublishedData = data;
    }

    protected void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
        this.updateWhenScreenOn = updateWhenScreenOn;
    }

    /** The data last given to publishUpdate, or null. */
    public ExtensionData getLastPublishedData() {
        return lastPublishedData;
    }

    public boolean isUpdateWhenScreenOn() {
        return updateWhenScreenOn;
    }
}
