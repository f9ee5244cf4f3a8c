package com.elmevo.servicelibrary;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses broadcast to every added handler. Each handler gets its own Message, since one
 * Message cannot be queued to two targets. Only setHandler removes handlers (it replaces them all),
 * and a handler added twice receives each message twice.
 */
public abstract class HandlerRegistry {

    private static final String TAG = "HandlerRegistry";
    private final List<Handler> handlers = new ArrayList<Handler>();

    public final void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public final void setHandler(Handler handler) {
        handlers.clear();
        handlers.add(handler);
    }

    protected final void notifyHandlers(int what, int arg1, int arg2, Object object) {
        if (!handlers.isEmpty()) {
            for (Handler handler : handlers) {
                Message.obtain(handler, what, arg1, arg2, object).sendToTarget();
            }
        }
    }
}
