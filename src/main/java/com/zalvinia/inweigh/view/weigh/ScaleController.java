package com.zalvinia.inweigh.view.weigh;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the state of the paired scale for the weigh screen and BluetoothScanner: whether it was
 * seen, whether it has delivered data, and whether the screen is busy with it. When the readings
 * stop for DATA_TIMEOUT ms, the listener is told on the main thread.
 */
public class ScaleController {

    private static final long DATA_TIMEOUT = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScaleListener listener;
    private volatile boolean retrying, deviceVisible, busy, connected;

    private final Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            busy = false;
            if (listener != null)
                listener.onReset();
        }
    };

    public ScaleController() {
    }

    public void setListener(ScaleListener listener) {
        this.listener = listener;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public void setDeviceVisible(boolean deviceVisible) {
        this.deviceVisible = deviceVisible;
    }

    public boolean isDeviceVisible() {
        return deviceVisible;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * True once the scale has delivered data, and stays true.
     */
    public boolean hasConnected() {
        return connected;
    }

    public boolean isPaused() {
        return busy || retrying;
    }

    /**
     * Called for every reading, on any thread. Re-arms the no-data timeout.
     */
    public void onDataReceived() {
        connected = true;
        handler.removeCallbacks(resetTask);
        handler.postDelayed(resetTask, DATA_TIMEOUT);
    }

    public interface ScaleListener {
        void onReset();
    }
}
