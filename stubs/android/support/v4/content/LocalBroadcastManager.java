/*
 * Small replacement for the support library's LocalBroadcastManager, on platform classes.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts inside this process. Receivers are matched when the intent is sent and called later
 * on the main thread; any thread may send. There is one instance per application context, so a
 * new application (as in each Robolectric test) starts with no receivers.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    /** One receiver with one of its filters; dead once unregistered. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** The instance for the context's application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application context replaces the instance; the support library keeps its first
        // instance for the whole process.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    /** Adds a receiver for the intents its filter matches. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every filter of the receiver; broadcasts not yet delivered skip it. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.receiver == receiver) {
                    r.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /** Posts the intent to the receivers whose filter matches it now. */
    public void sendBroadcast(final Intent intent) {
        // Returns nothing, unlike the support library's method, which tells whether any receiver
        // matched.
        final List<Registration> matches = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matches.add(r);
                }
            }
        }
        mainHandler.post(() -> {
            for (Registration r : matches) {
                if (!r.dead) {
                    r.receiver.onReceive(appContext, intent);
                }
            }
        });
    }
}
