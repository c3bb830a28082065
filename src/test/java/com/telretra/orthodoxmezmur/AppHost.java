package com.telretra.orthodoxmezmur;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does for the app under Robolectric: one instance of each service, bound on request,
 * and the intents the app starts delivered to them (IntentServices on the calling thread).
 */
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Bind requests that Robolectric also lists as started: the device only binds them. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /** A play intent both started and bound is listed twice as one object: it is started once. */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Creates the bound services and answers the screens' bindService calls with their binders. */
    public AppHost() {
        // AudioCacheService and the START action are only bound, so run() skips them if
        // Robolectric also lists them as started.
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
        bindOnly.add(bindable(new Intent("com.telretra.orthodoxmezmur.audio.action.START", null, app, AudioService.class)));
        // PLAY is bound but not kept in bindOnly: when a screen also starts it, run() delivers it,
        // and the delivered set lets that happen once.
        bindable(new Intent("com.telretra.orthodoxmezmur.audio.action.PLAY", null, app, AudioService.class));
    }

    @SuppressWarnings("unchecked")
    private Intent bindable(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        // Every bind answers with the binder of the one shared instance, so screens and tests
        // drive the same service object.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).get().onBind(intent));
        return intent;
    }

    /** The one instance of a (non-Intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S get(Class<S> type) {
        return (S) service(type).get();
    }

    private ServiceController<? extends Service> service(Class<? extends Service> type) {
        // One controller per class; create() runs onCreate only on first use.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Runs the main looper and every started intent until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public void run() throws ClassNotFoundException {
        idle();
        Intent intent;
        // Drains started intents in order; anything a handled intent starts is picked up by the
        // same loop.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Intent started = intent;
            // filterEquals compares action, data, type, class and categories but not extras;
            // delivered compares identity.
            if (bindOnly.stream().anyMatch(started::filterEquals) || !delivered.add(intent)) {
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a fresh instance and is handled on the calling
                // thread.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else {
                // Start ids count up from 1 across all started services, as a real device gives
                // each start a new id.
                service((Class<? extends Service>) type).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs the main-looper work that this start posted before the next intent is taken.
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of a screen's playlist row, scrolled into sight as a user would. */
    public static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.recycler);
        list.setSelection(position);
        // Lets the list lay out after the selection, so the row has a view.
        idle();
        // getChildAt indexes only the visible children, hence the offset by the first visible
        // position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
