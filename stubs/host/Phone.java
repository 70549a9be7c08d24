/*
 * The phone's part when the app is started here, where no phone exists: under Robolectric it starts
 * the application and the launcher activity that the manifest declares, with the server stand-in
 * running (the xf.server setting pointing the app at it) and a Varex stand-in in range. Then it runs
 * the main looper as the phone would, starts the activities and services that the app starts, hands
 * activity results back, prints each activity and screen (fragment) as it shows, and at the end
 * draws the front window into screen.png in the build folder (xf.out, default target).
 *
 * Run: mvn -q test -Dtest=Phone [-Dxf.run=looper ms, default 10000]. It is not one of the tests:
 * its name is outside surefire's default includes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import server.Server;
import varex.Varex;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static Server server;

    /** An activity that has not finished, and the one that asked it for a result. */
    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity requester;

        Task(ActivityController<? extends Activity> controller, Intent intent, Activity requester) {
            this.controller = controller;
            this.intent = intent;
            this.requester = requester;
        }
    }

    /** The back stack, the front activity last. */
    private final List<Task> stack = new ArrayList<>();
    private Activity front;
    private Set<Object> screens = new LinkedHashSet<>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new Server(0).start();
        System.setProperty("xf.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("xf.server");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Varex.inRange("C0:FF:EE:00:00:01", "VAREX");
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        report();
        for (long t = 0; t < Long.getLong("xf.run", 10000) && !stack.isEmpty(); t += 50) {
            Varex.idle(50);
            Services.run();
            settle();
            report();
        }
        if (stack.isEmpty()) {
            System.out.println("the app has closed");
            return;
        }
        File png = new File(System.getProperty("basedir"), System.getProperty("xf.out", "target") + "/screen.png");
        draw(top().getWindow().getDecorView(), png);
        System.out.println("picture: " + png);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Starts the activities that the app has started and ends those that have finished, until none is left to do. */
    private void settle() throws ClassNotFoundException {
        for (boolean changed = true; changed; ) {
            changed = false;
            for (IntentForResult next; !stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    finish(i);
                    changed = true;
                }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Starts the activity in front of the current one; a request code of 0 or more asks it for a result. */
    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("outside the app: " + intent);
            return;
        }
        Task below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        stack.add(new Task(Robolectric.buildActivity(type, intent).setup(), intent,
                requestCode >= 0 && below != null ? below.controller.get() : null));
        if (below != null) {
            below.controller.stop();
        }
    }

    /** Ends the finished activity at this place in the stack, handing its result back and resuming the one below it. */
    private void finish(int i) {
        Task done = stack.remove(i);
        boolean wasFront = i == stack.size();
        Task under = wasFront && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
        if (wasFront) {
            done.controller.pause();
        }
        if (under != null) {
            under.controller.restart();
        }
        if (done.requester != null && !done.requester.isDestroyed()) {
            shadowOf(done.requester).receiveResult(done.intent, shadowOf(done.controller.get()).getResultCode(),
                    shadowOf(done.controller.get()).getResultIntent());
        }
        if (under != null) {
            under.controller.resume();
        }
        if (wasFront) {
            done.controller.stop();
        }
        done.controller.destroy();
    }

    /** Prints the front activity when it changes, and each fragment as it becomes visible. */
    private void report() {
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = top();
        if (activity != front) {
            front = activity;
            System.out.println("activity: " + activity.getClass().getSimpleName());
        }
        Set<Object> shown = new LinkedHashSet<>();
        platform(activity.getFragmentManager().getFragments(), shown);
        if (activity instanceof FragmentActivity) {
            support(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), shown);
        }
        for (Object fragment : shown) {
            if (!screens.contains(fragment)) {
                System.out.println("screen: " + fragment.getClass().getSimpleName());
            }
        }
        screens = shown;
    }

    private static void platform(List<android.app.Fragment> fragments, Set<Object> shown) {
        for (android.app.Fragment fragment : fragments) {
            if (fragment.isVisible() && fragment.getView().isShown()) {
                shown.add(fragment);
                platform(fragment.getChildFragmentManager().getFragments(), shown);
            }
        }
    }

    private static void support(List<androidx.fragment.app.Fragment> fragments, Set<Object> shown) {
        for (androidx.fragment.app.Fragment fragment : fragments) {
            if (fragment.isVisible() && fragment.getView().isShown()) {
                shown.add(fragment);
                support(fragment.getChildFragmentManager().getFragments(), shown);
            }
        }
    }

    /** Measures, lays out and draws the window's view at the screen's size, and saves it as PNG. */
    private static void draw(View window, File png) throws IOException {
        DisplayMetrics screen = window.getResources().getDisplayMetrics();
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
