/*
 * The phone's part for started services. Under Robolectric a service that the app starts does not
 * run by itself; here, as the phone would, run() creates each service the app has started since the
 * last call and hands it the start intent (onStartCommand), and destroys each one that the app
 * stopped or that stopped itself. A run (the start command or a test) calls it while it pumps the
 * main looper.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Services {
    private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static final Map<String, Integer> LAST_START = new HashMap<>();
    private static Application world;
    private static int startId;

    private Services() {
    }

    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        if (world != app) {
            world = app;
            RUNNING.clear();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = RUNNING.get(name);
            if (service == null) {
                service = Robolectric.buildService(load(name), intent).create();
                RUNNING.put(name, service);
            }
            LAST_START.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stop(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(RUNNING.keySet())) {
            ShadowService shadow = shadowOf(RUNNING.get(name).get());
            // stopSelf(id) and stopSelfResult(id) stop the service only when id is its latest start.
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (shadow.isStoppedBySelf() && (id == 0 || id == LAST_START.get(name))) {
                stop(name);
            }
        }
    }

    private static void stop(String name) {
        ServiceController<? extends Service> service = RUNNING.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    private static Class<? extends Service> load(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
