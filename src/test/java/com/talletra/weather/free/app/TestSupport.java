/*
 * Static helpers the test classes share: place builds an Address as the app saves it, startServer
 * starts ReplacementServer on PORT, and idleUntil with its wrappers runs the main looper while
 * real time passes, so work outside the looper can finish. idleUntil is the one loop; awaitSize
 * waits for a list size and idleFor waits out a fixed time.
 */
package com.talletra.weather.free.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talletra.weather.free.app.models.location.Address;
import com.talletra.weather.free.app.models.location.Geometry;
import com.talletra.weather.free.app.models.location.Location;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.ReplacementServer;

/** Shared test plumbing: the replacement server and idling the main looper. */
public final class TestSupport {

    /**
     * Every test class calls startServer with this same port.
     */
    public static final int PORT = 8765;

    private TestSupport() {
    }

    /** A place as the app saves it: its name and its coordinates. */
    public static Address place(String name, double lat, double lng) {
        // The Address carries only a name and a Geometry wrapping a Location at lat and lng; the
        // name is what getFormatted_address gives back in the tests.
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    public static void startServer() {
        ReplacementServer.ensureStarted(PORT);
    }

    /**
     * Runs the main looper, moving its clock on with the real time, until {@code done} answers true or
     * the time is up; returns the last answer.
     */
    public static boolean idleUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        // The deadline is on the wall clock. Each round moves the looper 10 ms and then asks done,
        // so a condition met in the last round still returns true, and a timeout of 0 still runs
        // one round; the 10 ms real sleep gives other threads time between rounds.
        long until = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > until) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Idles as idleUntil does until {@code items} holds {@code count} entries; fails listing them if it does not. */
    public static void awaitSize(final List<?> items, final int count, long timeoutMs) throws Exception {
        // count is a minimum: a list that grows past it also passes.
        assertTrue(items.toString(), idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items.size() >= count;
            }
        }, timeoutMs));
    }

    /**
     * done always answers false, so this runs the whole ms of real time; the looper moves 10 ms
     * per round, and rounds come at least 10 ms of real time apart.
     */
    public static void idleFor(long ms) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }
}
