/*
 * Stand-in for the EasyPusher push SDK, which no registry serves: picks the H.264 encoder and its
 * input color format from MediaCodecList. A hardware encoder is preferred to the platform's
 * software one, and YUV420 semi-planar input to planar; encoders that take neither are skipped.
 * With no usable encoder the name is null and the format 0.
 */
package org.jalrinix.hw;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

public class EncoderDebugger {

	private static final String MIME_TYPE = "video/avc";

	private final String mEncoderName;
	private final int mEncoderColorFormat;

	private EncoderDebugger(String encoderName, int encoderColorFormat) {
		mEncoderName = encoderName;
		mEncoderColorFormat = encoderColorFormat;
	}

	public static EncoderDebugger debug(Context context, int width, int height) {
		String bestName = null;
		int bestFormat = 0;
		int bestScore = -1;
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (!info.isEncoder() || !supportsType(info)) {
				continue;
			}
			MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MIME_TYPE);
			if (Build.VERSION.SDK_INT >= 21 && caps.getVideoCapabilities() != null
					&& !caps.getVideoCapabilities().isSizeSupported(width, height)) {
				continue;
			}
			int format = 0;
			for (int c : caps.colorFormats) {
				if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					format = c;
					break;
				}
				if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					format = c;
				}
			}
			if (format == 0) {
				continue;
			}
			int score = (isSoftware(info.getName()) ? 0 : 2)
					+ (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ? 1 : 0);
			if (score > bestScore) {
				bestScore = score;
				bestName = info.getName();
				bestFormat = format;
			}
		}
		return new EncoderDebugger(bestName, bestFormat);
	}

	private static boolean supportsType(MediaCodecInfo info) {
		for (String type : info.getSupportedTypes()) {
			if (type.equalsIgnoreCase(MIME_TYPE)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSoftware(String name) {
		return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
	}

	public String getEncoderName() {
		return mEncoderName;
	}

	public int getEncoderColorFormat() {
		return mEncoderColorFormat;
	}

	public NV21Convertor getNV21Convertor() {
		return new NV21Convertor(mEncoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
	}
}
