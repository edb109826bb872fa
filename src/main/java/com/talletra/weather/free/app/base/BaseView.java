/*
 * Root marker interface for views; it declares no methods.
 */
package com.talletra.weather.free.app.base;

public interface BaseView {
}
