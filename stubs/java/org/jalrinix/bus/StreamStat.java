/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: the stream statistics event.
 * The app only names it as the parameter type of an event-bus subscriber and reads nothing from
 * it, and nothing here posts it.
 */
package org.jalrinix.bus;

public class StreamStat {
}
