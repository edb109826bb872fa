package com.talletra.weather.free.app.widgets;

/**
 * The fourth widget name the drawers ask about: the same widget as WidgetProvider.
 */
public class KWidgetProvider extends WidgetProvider {
}
