package com.garbenor.core;

/**
 * Marker for everything an activity keeps in its plugin registry. Sub-interfaces declare the
 * callbacks a host activity hands to its plugins; the activity finds them with getPlugins.
 */
public interface ActivityBasePlugin {
}
