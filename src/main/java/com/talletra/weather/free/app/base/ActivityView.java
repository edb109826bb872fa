/*
 * Marker interface extending BaseView; it adds no methods of its own.
 */
package com.talletra.weather.free.app.base;

public interface ActivityView extends BaseView {
}
