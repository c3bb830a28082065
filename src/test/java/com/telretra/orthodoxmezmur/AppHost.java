package com.telretra.orthodoxmezmur;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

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

    /** Creates the bound services and answers bindService for them with their binders. */
    public AppHost() {
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    private void bindable(Class<? extends Service> type) {
        Service service = service(type).get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
    }

    /** The one instance of a (non-Intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S get(Class<S> type) {
        return (S) service(type).get();
    }

    private ServiceController<? extends Service> service(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Runs the main looper and every started intent until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public void run() throws ClassNotFoundException {
        idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else {
                service((Class<? extends Service>) type).withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
