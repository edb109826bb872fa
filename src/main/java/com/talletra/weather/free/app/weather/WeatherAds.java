/*
 * Static holders shared across the app: ad views, ad unit ids and three listener registries. Each
 * refresher class registers into and dispatches from one registry; refresh() walks a copy of it
 * and calls the matching method on every entry that implements the expected interface. TimeFormat
 * and ClockUpdater share hourlyObservers, so one registration there receives both format changes
 * and minute ticks.
 */
package com.talletra.weather.free.app.weather;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talletra.weather.free.app.weather.listener.current.CurrentWeatherListener;
import com.talletra.weather.free.app.weather.listener.daily.DailyWeatherListener;
import com.talletra.weather.free.app.weather.listener.hourly.HourlyWeatherListener;

import java.util.ArrayList;

/**
 * App-wide ad views and ad unit ids, and the registries of the screens told about unit, time
 * format and clock changes: one registry per listener interface, reached either through the
 * Observers fields or the static refresher classes.
 */
public class WeatherAds {

    public static final String FEEDBACK_EMAIL = "feedback@example.com";
    public static final String HOURLY_BANNER = "banner-hourly";
    public static final String bannerMyLocation = "banner-my-location";
    public static String exitPromptId = "exit-prompt";

    /**
     * Static references: a view stored here stays reachable after its activity is gone until it is
     * replaced or set to null.
     */
    public static AdView topBannerAd, secondBannerAd, exitBannerAd, bannerAdView;
    public static InterstitialAd giftInterstitialAd;
    public static View adContainer;
    public static boolean lockClickEnabled = true;

    public static final Observers currentObservers = new Observers();
    public static final Observers dailyObservers = new Observers();
    public static final Observers hourlyObservers = new Observers();
    public static final ClockUpdater clockUpdater = new ClockUpdater();

    /**
     * Entries are typed Object, so a registry accepts anything; the type check happens only when a
     * refresher dispatches.
     */
    public static class Observers {
        private final ArrayList<Object> listeners = new ArrayList<>();

        /**
         * contains uses equals, so registering the same listener twice keeps one entry and gives
         * one callback per refresh.
         */
        public void register(Object listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        /**
         * Removing a listener that was never registered does nothing.
         */
        public void unregister(Object listener) {
            listeners.remove(listener);
        }

        /**
         * Dispatch iterates this copy, so a listener may unregister itself or register others
         * inside its callback without a ConcurrentModificationException; such changes apply from
         * the next dispatch.
         */
        private ArrayList<Object> snapshot() {
            return new ArrayList<>(listeners);
        }
    }

    /** Temperature unit changed: onTemperatureUnitChanged() on every CurrentWeatherListener. */
    public static class TemperatureRefresher {
        public static void register(Object listener) {
            currentObservers.register(listener);
        }

        public static void unregister(Object listener) {
            currentObservers.unregister(listener);
        }

        /**
         * A registered object that does not implement CurrentWeatherListener is skipped silently.
         */
        public static void refresh() {
            for (Object listener : currentObservers.snapshot()) {
                if (listener instanceof CurrentWeatherListener) {
                    ((CurrentWeatherListener) listener).onTemperatureUnitChanged();
                }
            }
        }
    }

    /** Distance unit changed: onDistanceUnitChanged() on every DailyWeatherListener. */
    public static class DistanceRefresher {
        public static void register(Object listener) {
            dailyObservers.register(listener);
        }

        public static void unregister(Object listener) {
            dailyObservers.unregister(listener);
        }

        public static void refresh() {
            for (Object listener : dailyObservers.snapshot()) {
                if (listener instanceof DailyWeatherListener) {
                    ((DailyWeatherListener) listener).onDistanceUnitChanged();
                }
            }
        }
    }

    /** Time format changed: onTimeFormatChanged() on every HourlyWeatherListener. */
    public static class TimeFormat {
        /**
         * Registering here also subscribes the listener to ClockUpdater's ticks, since both use
         * hourlyObservers.
         */
        public static void register(Object listener) {
            hourlyObservers.register(listener);
        }

        public static void unregister(Object listener) {
            hourlyObservers.unregister(listener);
        }

        public static void refresh() {
            for (Object listener : hourlyObservers.snapshot()) {
                if (listener instanceof HourlyWeatherListener) {
                    ((HourlyWeatherListener) listener).onTimeFormatChanged();
                }
            }
        }
    }

    /** Minute tick: onClockTick() on every HourlyWeatherListener. */
    public static class ClockUpdater {
        /**
         * ClockUpdater has no register method; its listeners are whatever TimeFormat.register
         * added.
         */
        public void onTimeTick() {
            for (Object listener : hourlyObservers.snapshot()) {
                if (listener instanceof HourlyWeatherListener) {
                    ((HourlyWeatherListener) listener).onClockTick();
                }
            }
        }
    }
}
