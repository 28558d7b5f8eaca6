package com.garbenor.core.module;

/**
 * Marker of the app-wide managers that XApplication.addManager keeps and getManagers looks up by
 * interface.
 */
public interface AppBaseListener {
}
