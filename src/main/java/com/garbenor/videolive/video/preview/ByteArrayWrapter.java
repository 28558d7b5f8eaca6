/*
 * Carries one media frame's bytes, valid length and timestamp.
 */
package com.garbenor.videolive.video.preview;

public class ByteArrayWrapter {

    public byte[] buffer;

    public int length;

    public long pts;

    public int type;

    public int cameraid;
}
