package com.garbenor.waiqing.vediolive;

/**
 * The debug log under the name this package's callers use; the log itself is
 * com.garbenor.waiqing.vedioback.VedioLiveDebugLog, whose static write(...) this inherits.
 */
public class VedioLiveDebugLog extends com.garbenor.waiqing.vedioback.VedioLiveDebugLog {
}
