/*
 * Marker interface extending ActivityView; it declares no methods of its own.
 */
package com.talletra.weather.free.app.base;

public interface FrameView extends ActivityView {
}
