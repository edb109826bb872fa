/*
 * Drives one run end to end from a single JUnit method. launch prepares the device, sets up the
 * activity, then loops until the deadline, starting services through startRequestedServices and
 * swapping the controller when the activity hands off. At the end the current activity's decor
 * view is printed by the recursive dump, drawn to a file, and the activity is destroyed.
 */
package com.talletra.weather.free.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the replacement server runs on loopback, the device has a position
 * and the location permission is granted; then the manifest's LAUNCHER activity is started under
 * Robolectric, its main looper kept running for -Dlaunch.seconds (default 8) while the services it asks
 * for are started, and the screen is printed
 * (view tree with ids and texts) and drawn to target/screen.png. Not a test: its name doesn't match
 * Surefire's default includes, so only `mvn test -Dtest=AppLauncher` runs it.
 * An activity that finishes itself is followed by the one it started. Options:
 * -Dlaunch.activity=fully.qualified.Activity  -Dlaunch.click=view_id_name (one view of the first screen)
 * -Dlaunch.seconds=N  -Dlaunch.lat=.. -Dlaunch.lng=..
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Started first so that requests made during activity setup can reach it.
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, which runs the activity's create, start and resume steps.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocationManager = shadowOf(locationManager);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A malformed launch.lat or launch.lng fails here with NumberFormatException; an unset one
        // uses the default.
        fix.setLatitude(Double.parseDouble(System.getProperty("launch.lat", "48.8566")));
        fix.setLongitude(Double.parseDouble(System.getProperty("launch.lng", "2.3522")));
        fix.setTime(System.currentTimeMillis());
        // Both providers report enabled, but only GPS has a last known position set.
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // An explicit activity wins; an empty value counts as unset.
        String name = System.getProperty("launch.activity");
        if (name == null || name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // setPackage limits the lookup to this app, so another package's launcher can't be
            // picked.
            ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
            if (info == null) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            }
            name = info.activityInfo.name;
        }
        System.out.println("== launching " + name + " (application " + app.getClass().getName() + ")");
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
        String click = System.getProperty("launch.click");
        if (click != null && !click.isEmpty()) {
            System.out.println("== clicking #" + click);
            // An unknown id name resolves to 0, findViewById finds nothing and performClick throws
            // NullPointerException; the click happens once, before the timed loop.
            controller.get().findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName())).performClick();
        }
        // Deadline in wall-clock milliseconds: the default of 8 gives now + 8000.
        long until = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 8L);
        while (System.currentTimeMillis() < until) {
            TestSupport.idleFor(20);
            startRequestedServices(app);
            // an activity that finished itself hands on to the one it asked for, as Android would
            Intent next = controller.get().isFinishing() ? shadowOf(controller.get()).getNextStartedActivity() : null;
            // Implicit intents, with no component, are not followed.
            if (next != null && next.getComponent() != null) {
                name = next.getComponent().getClassName();
                System.out.println("== starting activity " + name);
                // The old activity is torn down first, and the new one is built with the intent so
                // its extras reach it.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup();
            }
        }

        // The screen captured is that of whichever activity is current when the time runs out.
        View decor = controller.get().getWindow().getDecorView();
        System.out.println("== screen of " + name);
        dump(decor, "");
        File png = new File("target/screen.png");
        // The path is relative to the working directory; mkdirs creates target if it doesn't
        // exist.
        png.getParentFile().mkdirs();
        // At least 1 x 1, since createBitmap throws on a zero width or height, as for a decor that
        // was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== drawn to " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /** Robolectric only records startService calls; here each requested service is created and started. */
    private static void startRequestedServices(Application app) throws Exception {
        Intent intent;
        // Drains every recorded start request; each service gets a fresh instance, created and
        // started with start id 1, and is never destroyed here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                System.out.println("== starting service " + intent.getComponent().getClassName());
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Prints one line per view, depth first, children indented two more spaces, e.g. `  TextView
     * #title "Sunny" (gone) [0x0]`.
     */
    private static void dump(View v, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // An id with no resource entry, such as one assigned in code, prints as hex instead.
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) {
            line.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        line.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
