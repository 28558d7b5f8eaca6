/*
 * Stand-in for the Tencent AV SDK, which no registry serves: a multi-user AV room. The app only
 * hands it on; no room is ever entered here.
 */
package com.tencent.av.sdk;

public class AVRoomMulti {
}
