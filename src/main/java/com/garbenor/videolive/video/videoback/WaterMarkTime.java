/*
 * Stamps three overlays into raw YUV420SP camera frames: a location address, a date-time clock and
 * a fixed text from WaterUtils.buildWaterString1(). Each overlay draws its text with an Android
 * Paint onto a Bitmap, turns it to match the frame rotation and converts it to a YUV420SP byte
 * buffer with encodeYUV420SP. For each frame, WaterMarkTime.addWarterMark walks the overlays in
 * list order, and each one that has a buffer passes it and a position to ArrayTool.addWarterMark.
 * The value each overlay returns is added to a running offset given to the next, so the overlays
 * stack away from one edge. The clock keeps an encoded template and patches only changed digits
 * from ten pre-encoded digit cells; release must come last.
 */
package com.garbenor.videolive.video.videoback;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.util.XbLog;
import com.garbenor.utils.DateUtils.ThreadLocalCalendar;
import com.garbenor.videolive.picture.WaterUtils;
import com.garbenor.waiqing.vediolive.ArrayTool;
import com.garbenor.waiqing.vediolive.LocationProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WaterMarkTime {

	final static String tag = "WaterMarkTime";
	private List<ChildWarterMark> markers = new ArrayList<ChildWarterMark>();

	public WaterMarkTime(int rotation, int width, int height,
			LocationProvider locationprovider) {
		// List order sets the stacking: the location mark gets offset 0, so at rotation 0 it sits
		// lowest, the clock comes next and the fixed text is above them.
		markers.add(new ExChildWarterMark(rotation, width, height,
						locationprovider));
		markers.add(new TimeChildWarterMark(rotation, width, height));
		markers.add(new ExChildWarterMark(rotation, width, height,
				WaterUtils.buildWaterString1()));
	}

	/**
	 * Frees each mark's buffers and then drops the list itself, so addWarterMark must not be
	 * called after release; it would hit the null list.
	 */
	public void release() {
		for (ChildWarterMark mark : markers)
			mark.release();
		markers.clear();
		markers = null;
	}

	/**
	 * Base for one overlay: yuv420sp holds the encoded mark, widht by height pixels after
	 * rotation, and size is widht*height, the length of its Y plane. addWarterMark returns how far
	 * the running offset advances past this mark.
	 */
	public abstract static class ChildWarterMark {
		/**
		 * Gap in pixels between the mark and the frame edges, and part of the offset the mark
		 * reports.
		 */
		protected int pandding;
		/**
		 * Unrotated clock template sizes; only TimeChildWarterMark sets them.
		 */
		protected int watermarkerwidth;
		protected int watermarkerheigh;
		protected int widht;
		protected int height;
		protected int rotation;
		protected int size;
		protected byte[] yuv420sp;

		/**
		 * The width and height arguments are not stored; subclasses fill widht and height from
		 * their rendered bitmaps.
		 */
		public ChildWarterMark(int rotation, int width, int height) {
			this.rotation = rotation;
		}

		public void release() {
			this.yuv420sp = null;
		}

		public abstract int addWarterMark(byte[] data, int dataWidth,
				int dataHeight, int startHeight);
	}
	
	/**
	 * index is the running offset: each mark's return value is added before the next mark is
	 * drawn. For example, if the location mark returns 142, the clock is placed 142 pixels further
	 * in.
	 */
	public void addWarterMark(byte[] data, int width, int height){
		int index = 0;
		for (ChildWarterMark mark : markers){
			index += mark.addWarterMark(data, width, height, index);
		}
	}

	/**
	 * Renders a text as wrapped white lines and keeps it encoded. The text is either an address
	 * from a LocationProvider or a fixed string; with a provider, it is rendered again whenever
	 * the address changes.
	 */
	public class ExChildWarterMark extends ChildWarterMark {
		private LocationProvider provider;
		private String locdesc;
        private int maxwidth ;
        private int maxhight;
        private int textsize;
        private Paint paint;
        
        /**
         * Goes through the provider constructor with a null provider, so sizing and the Paint
         * exist before the text is rendered.
         */
        public ExChildWarterMark(int rotation, int dataWidth, int dataHeight, String locdesc){
        	this(rotation, dataWidth, dataHeight, (LocationProvider)null);
        	setLocationStr(locdesc);
        }

		public ExChildWarterMark(int rotation, int dataWidth, int dataHeight,
				LocationProvider locationprovider) {
			// The stored rotation is clamped to 0 or more, but the raw argument still sets the
			// wrap width below.
			super(Math.max(rotation, 0), dataWidth, dataHeight);
			provider = locationprovider;
			// Text size and padding come from the frame's pixel area. For example, 1280*720 =
			// 921600 is above 960*540 and at most 1280*960, so textsize is 39 and pandding is 28.
			if (dataWidth * dataHeight <= 320 * 240) {
				textsize = 12;
				pandding = 6;
			} else if (dataWidth * dataHeight <= 576 * 432) {
				textsize = 18;
				pandding = 12;
			} else if (dataWidth * dataHeight <= 640 * 480) {
				textsize = 21;
				pandding = 13;
			} else if (dataWidth * dataHeight <= 800 * 480) {
				textsize = 24;
				pandding = 16;
			} else if (dataWidth * dataHeight <= 960 * 540) {
				textsize = 30;
				pandding = 20;
			} else if (dataWidth * dataHeight <= 1280 * 960) {
				textsize = 39;
				pandding = 28;
			} else if (dataWidth * dataHeight <= 1920 * 1080) {
				textsize = 48;
				pandding = 32;
			} else {
				textsize = 56;
				pandding = 38;
			}

			// The wrap width is the side that runs along the displayed text, minus padding on both
			// ends: at rotation 0 with a frame 1280 wide and pandding 28, that is 1224. A negative
			// rotation is read as a width in pixels; other values leave maxwidth at 0.
			if (rotation == 90 || rotation == 270) {
				maxwidth = dataHeight - pandding * 2;
			} else if (rotation == 0 || rotation == 180) {
				maxwidth = dataWidth - pandding * 2;
			} else if (rotation < 0) {
				maxwidth = Math.abs(rotation) - pandding * 2;
			}

			paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(textsize);
			// Renders the provider's current address at once, if it has one.
			if (locationprovider != null) {
				XLocation loc = locationprovider.getLocation();
				if (loc != null) {
					this.setLocationStr(loc.getAddress());
				}
			}
		}

		/**
		 * Rebuilds the encoded mark only when the text is non-empty and differs from the current
		 * text, so repeated calls with the same address cost one string compare.
		 */
		public void setLocationStr(String locstr) {
			if (TextUtils.isEmpty(locstr))
				return;
			if (locstr.equals(locdesc))
				return;
			if (TextUtils.isEmpty(locstr))
				return;
			locdesc = locstr;
			List<String> strliststrs = new ArrayList<String>();
			String string = locdesc;
			int wi = 0;
			// break the text into lines no wider than maxwidth
			for (int i = 1; i <= string.length(); i++) {
				String str = null;
				// Measures a growing prefix. Once i characters are too wide, the first i-1 become
				// a line and the remainder starts over. Resetting i to 1 means the next prefix
				// measured has 2 characters, since the loop increments first.
				float strwidth = paint.measureText(string, 0, i);
				if (strwidth > maxwidth) {
					str = string.substring(0, i - 1).trim();
					// If the cut-off part is empty or blank, nothing is split and the prefix keeps
					// growing.
					if (TextUtils.isEmpty(str))
						continue;
					strliststrs.add(str);
					// After any wrap, the bitmap takes the full wrap width.
					wi = maxwidth;
					string = string.substring(i - 1);
					i = 1;
				}
			}
			// The last piece becomes a line only if it holds non-blank text. A single unwrapped
			// line sets the width to its measured size, rounded to the nearest pixel.
			if (!TextUtils.isEmpty(string.trim())) {
				if (wi == 0) {
					wi = (int) (paint.measureText(string) + 0.5);
					strliststrs.add(string);
				} else if (!TextUtils.isEmpty(string))
					strliststrs.add(string);
			}
			FontMetrics fm = paint.getFontMetrics();
			// Each line is one font height, with half a padding between lines: three lines with
			// pandding 28 give 3*lineHeight + 2*14.
			int lineHeight = (int) Math.ceil(fm.descent - fm.ascent + fm.leading);
			maxhight = strliststrs.size() * lineHeight
					+ (strliststrs.size() - 1) * pandding / 2;
			// Even width and height let encodeYUV420SP write one U/V pair per 2x2 block, which
			// fills the 1.5-sized buffer exactly.
			if (wi % 2 == 1)
				wi++;
			if (maxhight % 2 == 1)
				maxhight++;
			Bitmap bitmap = Bitmap.createBitmap(wi, maxhight,
					Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Line i has its baseline at i*(lineHeight - descent) plus (i-1)*pandding/2.
			int ypos = (int) (lineHeight - fm.descent);
			int i = 1;
			for (String text : strliststrs) {
				canvas.drawText(text, 0, ypos * i + (i - 1) * pandding / 2,
						paint);
				i++;
			}

			// The bitmap is turned by 360 minus the frame rotation. At 90 and 270 this swaps width
			// and height, so widht and height are read only after rotating.
			if (rotation == 90) {
				bitmap = createRotatePhotos(bitmap, 270);
			} else if (rotation == 180) {
				bitmap = createRotatePhotos(bitmap, 180);
			} else if (rotation == 270) {
				bitmap = createRotatePhotos(bitmap, 90);
			}
			widht = bitmap.getWidth();
			height = bitmap.getHeight();
			size = widht * height;
			int[] pixels = new int[size];
			bitmap.getPixels(pixels, 0, widht, 0, 0, widht, height);
			// YUV420SP buffer: full Y plane plus half-size interleaved chroma
			yuv420sp = new byte[(int) (pixels.length * 1.5)];
			// A failed encode is only logged; the buffer keeps whatever was written before the
			// failure.
			try {
				encodeYUV420SP(yuv420sp, pixels, widht, height);
			} catch (Exception e) {
				e.printStackTrace();
				XbLog.i("gan", e.getMessage());
			}
		}

		@Override
		public int addWarterMark(byte[] data, int dataWidth, int dataHeight,
				int startHeight) {
			// Polls the provider on every frame; setLocationStr re-renders only when the address
			// changes. Without a provider, the call sees the same text and returns at once.
			if (provider != null) {
				XLocation loc = provider.getLocation();
				if (loc != null) {
					this.setLocationStr(loc.getAddress());
				}
			} else {
				this.setLocationStr(locdesc);
			}
			// No text has been rendered yet: nothing is drawn, but the offset still grows by
			// pandding.
			if (yuv420sp == null)
				return pandding;
			// Position is measured from the edge that is the bottom of the displayed picture: the
			// bottom at rotation 0, the right at 90, the top at 180 and the left at 270. pandding
			// also keeps the mark off the neighbouring side edge.
			startHeight += pandding;
			int x = 0, y = 0;
			if (rotation == 90) {
				x = dataWidth - widht - startHeight;
				y = dataHeight - height - pandding;
			} else if (rotation == 180) {
				x = dataWidth - widht - pandding;
				y = startHeight;
			} else if (rotation == 270) {
				x = startHeight;
				y = pandding;
			} else if (rotation == 0) {
				x = pandding;
				y = dataHeight - height - startHeight;
			}
			ArrayTool.addWarterMark(widht, height, yuv420sp, dataWidth,
					dataHeight, data, x, y);
			// Reports the padding before the mark, the text height and half a padding after it:
			// with pandding 28 and maxhight 100, this is 42 + 100 = 142.
			return (int) (pandding * 1.5 + maxhight);
		}
	}

	/**
	 * Clock overlay in the form YYYY-MM-DD HH:MM:SS. A template holds the year, the separators and
	 * blank slots; the fields from month to seconds are written into its encoded Y plane from ten
	 * pre-encoded digit cells.
	 */
	public static class TimeChildWarterMark extends ChildWarterMark {
		private Paint paint;
		/**
		 * Default cell sizes; every size tier in the constructor replaces them.
		 */
		private int numberwidth = 14;
		private int charwidth = 10;
		private int numberheigh = 24;
		private int spacehigh = 16;
		/**
		 * Extra blank leading column, used only to make the template width even.
		 */
		private int watermarkerstartx = 0;
		/**
		 * Blank columns added past the seconds in the unrotated template; the digit offsets in the
		 * set methods count them.
		 */
		private static int dd = 50;

		int year;
		int month;
		int day;
		int hour;
		int minute;
		int seconds;// 0-59
		/**
		 * Last drawn time in whole seconds since the epoch; updateTime compares against it.
		 */
		int time;
		/**
		 * Encoded digit cells; the list index is the digit value, 0 to 9.
		 */
		private List<byte[]> numbers;

		public TimeChildWarterMark(int rotation, int dataWidth, int dataHeight) {
			super(Math.max(rotation, 0), dataWidth, dataHeight);
			// Tiers by pixel area, as in the location mark. For example, 320*240 gives cells 7
			// wide (made 8) and 12 high, with 3-wide separators; since 5*3 is odd, it also gets a
			// one-column start shift.
			if (dataWidth * dataHeight <= 320 * 240) {
				numberwidth = 7;
				charwidth = 3;
				numberheigh = 12;
				spacehigh = 4;
				watermarkerstartx = 0;
			} else if (dataWidth * dataHeight <= 576 * 432) {
				numberwidth = 10;
				charwidth = 6;
				numberheigh = 18;
				spacehigh = 2;
				watermarkerstartx = 0;
			} else if (dataWidth * dataHeight <= 640 * 480) {
				numberwidth = 14;
				charwidth = 7;
				numberheigh = 21;
				spacehigh = 4;
				watermarkerstartx = 0;
			} else if (dataWidth * dataHeight <= 800 * 480) {
				numberwidth = 14;
				charwidth = 8;
				numberheigh = 24;
				spacehigh = 4;
				watermarkerstartx = 0;
			} else if (dataWidth * dataHeight <= 960 * 540) {
				numberwidth = 16;
				charwidth = 8;
				numberheigh = 30;
				spacehigh = 8;
				watermarkerstartx = 0;
			} else if (dataWidth * dataHeight <= 1280 * 960) {
				numberwidth = 26;
				charwidth = 14;
				numberheigh = 39;
				spacehigh = 14;
				watermarkerstartx = 0;
			} else if (dataWidth * dataHeight <= 1920 * 1080) {
				numberwidth = 28;
				charwidth = 16;
				numberheigh = 48;
				spacehigh = 16;
				watermarkerstartx = 0;
			} else {
				numberwidth = 30;
				charwidth = 18;
				numberheigh = 56;
				spacehigh = 18;
				watermarkerstartx = 0;
			}

			paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(numberheigh);
			// Both sides of a digit cell and of the template are forced even, as in the location
			// mark. The template gets a leading column for that, so the digits keep their places.
			if (numberwidth % 2 == 1)
				numberwidth++;
			if (numberheigh % 2 == 1)
				numberheigh++;
			if ((numberwidth * 14 + charwidth * 5) % 2 == 1)
				watermarkerstartx++;
			// Two digit rows plus a gap, with the text only in the bottom band. Example: in the
			// 1280*960 tier this is 40+14+40 = 94 high and 26*14+14*5 = 434 wide.
			watermarkerheigh = numberheigh + spacehigh + numberheigh;
			watermarkerwidth = watermarkerstartx + numberwidth * 14 + charwidth
					* 5;
			// The clock keeps two separator widths from the side edge and adds only that amount to
			// the running offset.
			pandding = charwidth * 2;

			// Order matters: the template must be encoded and the digit cells built before
			// initTime writes digits into yuv420sp.
			Bitmap bitmap = createPhotos(this.rotation);
			widht = bitmap.getWidth();
			height = bitmap.getHeight();
			size = widht * height;
			int[] pixels = new int[size];
			bitmap.getPixels(pixels, 0, widht, 0, 0, widht, height);
			// YUV420SP buffer: full Y plane plus half-size interleaved chroma
			yuv420sp = new byte[(int) (pixels.length * 1.5)];
			try {
				encodeYUV420SP(yuv420sp, pixels, widht, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			createNumbers();

			initTime();
		}

		private void initTime() {
			
				// Fills all five two-digit fields from the current time, with the month made
				// 1-based; createPhotos has already drawn the year into the template.
				Calendar calendar = ThreadLocalCalendar.get();
				calendar.setTimeInMillis(XApplication.getFixSystemTime());
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
				seconds = calendar.get(Calendar.SECOND);// 0-59
				// Seeds the whole-second stamp, so updateTime does nothing more until the next
				// second.
				time = (int) (XApplication.getFixSystemTime() / 1000l);
				setSecond(seconds);
				setMinute(minute);
				setHour(hour);
				setDay(day);
				setMonth(month);
		}

		@Override
		public void release() {
			super.release();
			// The digit cells are dropped along with the template, so the clock cannot draw
			// afterwards.
			this.numbers.clear();
			numbers = null;
		}

		private void createNumbers() {
			numbers = new ArrayList<byte[]>();
			// One pixel array serves all ten cells. Its length, numberwidth*numberheigh, also fits
			// the rotated cells, whose sides are swapped.
			int[] pixels = new int[numberwidth * numberheigh];
			for (int i = 0; i < 10; i++) {
				Bitmap bitmap = Bitmap.createBitmap(numberwidth, numberheigh,
						Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.TRANSPARENT);
				// Each digit uses the same baseline as the template, 2 pixels above the bottom, so
				// it lines up when copied into the digit band.
				canvas.drawText(String.valueOf(i), 0, numberheigh - 2, paint);
				// Rotated like the template, so its Y bytes can be copied straight into the
				// rotated layout.
				if (rotation == 90) {
					bitmap = createRotatePhotos(bitmap, 270);
				} else if (rotation == 180) {
					bitmap = createRotatePhotos(bitmap, 180);
				} else if (rotation == 270) {
					bitmap = createRotatePhotos(bitmap, 90);
				}
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth,
						bitmapHeight);
				byte[] yuv = new byte[(int) (pixels.length * 1.5)];
				try {
					encodeYUV420SP(yuv, pixels, bitmapWidth, bitmapHeight);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bitmap.recycle();
				numbers.add(yuv);
			}
		}

		/**
		 * Work happens at most once per new whole second. Within the same second, or if the clock
		 * reads an earlier second, nothing changes.
		 */
		public void updateTime() {
			int time = (int) (XApplication.getFixSystemTime() / 1000l);
			if (time - this.time > 0) {
				this.time = time;
				Calendar calendar = ThreadLocalCalendar.get();
				calendar.setTimeInMillis(XApplication.getFixSystemTime());
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int seconds = calendar.get(Calendar.SECOND);// 0-59
				// The year is baked into the template bitmap. A new year therefore redraws and
				// re-encodes the whole template into the same buffer, whose size depends only on
				// the tier, and rewrites every digit through initTime.
				if (year != this.year) {
					Bitmap bitmap = createPhotos(this.rotation);
					int[] pixels = new int[size];
					bitmap.getPixels(pixels, 0, widht, 0, 0, widht, height);
					bitmap.recycle();
					encodeYUV420SP(yuv420sp, pixels, widht, height);
					initTime();
					return;
				}
				// Only changed fields are copied; each copy writes two cells of Y bytes.
				if (seconds != this.seconds) {
					setSecond(seconds);
				}
				if (minute != this.minute) {
					setMinute(minute);
				}
				if (hour != this.hour) {
					setHour(hour);
				}
				if (day != this.day) {
					setDay(day);
				}
				if (month != this.month) {
					setMonth(month);
				}
				this.year = year;
				this.month = month;
				this.day = day;
				this.hour = hour;
				this.minute = minute;
				this.seconds = seconds;

			}
		}

		@Override
		public int addWarterMark(byte[] data, int dataWidth, int dataHeight,
				int startHeight) {
			// Refreshes the digits before the buffer is stamped into the frame.
			updateTime();
			// Same edge placement as the location mark.
			int x = 0, y = 0;
			if (rotation == 90) {
				x = dataWidth - widht - startHeight;
				y = dataHeight - height - pandding;
			} else if (rotation == 180) {
				x = dataWidth - widht - pandding;
				y = startHeight;
			} else if (rotation == 270) {
				x = startHeight;
				y = pandding;
			} else if (rotation == 0) {
				x = pandding;
				y = dataHeight - height - startHeight;
			}
			ArrayTool.addWarterMark(widht, height, yuv420sp, dataWidth,
					dataHeight, data, x, y);
			// Only pandding is added to the running offset, not the template height. The digits
			// fill the bottom numberheigh rows, and the rows above them carry no text.
			return pandding;
		}

		/**
		 * Writes the two seconds cells into the Y plane of the encoded template. Only Y bytes are
		 * copied, so the chroma encoded from the template stays as it was. Each rotation branch
		 * locates the seconds in its own rotated layout.
		 */
		private void setSecond(int seconds) {
			byte[] number1 = numbers.get(seconds / 10);
			byte[] number2 = numbers.get(seconds % 10);
			if (rotation == 0) {
				// At rotation 0, the digit band starts numberheigh+spacehigh rows down and the row
				// stride is widht.
				int start = widht * (numberheigh + spacehigh);
				// Cells are counted from the right edge. The template is watermarkerwidth+dd wide, so
				// the seconds start at watermarkerstartx+12*numberwidth+5*charwidth, the last two
				// digit cells.
				int x = widht - numberwidth * 2 - dd;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number1[index];
						yuv420sp[start + x + n + numberwidth] = number2[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 90) {
				// At 90, each stored row is one original column, counted from the right. The dd
				// blank columns become the first dd rows, and the digit band sits at column offset
				// dy. The units digit comes first, with the tens digit len bytes (numberwidth
				// rows) later.
				int start = watermarkerheigh * dd;
				int dy = numberheigh + spacehigh;
				int len = watermarkerheigh * (numberwidth);
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + dy + m] = number2[index];
						yuv420sp[start + dy + m + len] = number1[index];
						index++;
					}
					start += watermarkerheigh;
				}
			} else if (rotation == 180) {
				// At 180, the digit band is at the top and the columns are mirrored. The seconds
				// therefore start dd in from the left, with the units digit first.
				int x = dd;
				int start = 0;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number2[index];
						yuv420sp[start + x + n + numberwidth] = number1[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 270) {
				// At 270, stored rows follow the original columns from the left and the digit band
				// is at column 0. The seconds begin at row watermarkerwidth - 2*numberwidth, tens
				// digit first.
				int start = watermarkerheigh
						* (watermarkerwidth - numberwidth * 2);
				int len = watermarkerheigh * (numberwidth);
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + 0 + m] = number1[index];
						yuv420sp[start + 0 + m + len] = number2[index];
						index++;
					}
					start += watermarkerheigh;
				}
			}
		}

		/**
		 * Same copy as setSecond, moved past one more digit pair and separator. In the 1280*960
		 * tier at rotation 0, the minutes start at column 10*26 + 4*14 = 316.
		 */
		private void setMinute(int minute) {

			byte[] number1 = numbers.get(minute / 10);
			byte[] number2 = numbers.get(minute % 10);

			if (rotation == 0) {
				int start = widht * (numberheigh + spacehigh);

				int x = widht - numberwidth * 2 - charwidth - numberwidth * 2
						- dd;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number1[index];
						yuv420sp[start + x + n + numberwidth] = number2[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 90) {
				int start = watermarkerheigh
						* (numberwidth + charwidth + numberwidth + dd);
				int dy = numberheigh + spacehigh;
				int len = watermarkerheigh * (numberwidth);
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + dy + m] = number2[index];
						yuv420sp[start + dy + m + len] = number1[index];
						index++;
					}
					start += watermarkerheigh;
				}
			} else if (rotation == 180) {
				int x = charwidth + numberwidth * 2 + dd;
				int start = 0;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number2[index];
						yuv420sp[start + x + n + numberwidth] = number1[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 270) {
				int start = watermarkerheigh
						* (watermarkerwidth - numberwidth * 2 - charwidth
								- numberwidth * 2);
				int len = watermarkerheigh * (numberwidth);
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + 0 + m] = number1[index];
						yuv420sp[start + 0 + m + len] = number2[index];
						index++;
					}
					start += watermarkerheigh;
				}
			}
		}

		/**
		 * As setMinute, but two digit pairs and two separators in from the seconds. At rotation 0,
		 * that is column watermarkerstartx+8*numberwidth+3*charwidth.
		 */
		private void setHour(int hour) {

			byte[] number1 = numbers.get(hour / 10);
			byte[] number2 = numbers.get(hour % 10);

			if (rotation == 0) {
				int start = widht * (numberheigh + spacehigh);

				int x = widht - numberwidth * 2 - charwidth - numberwidth * 2
						- charwidth - numberwidth * 2 - dd;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number1[index];
						yuv420sp[start + x + n + numberwidth] = number2[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 90) {
				int start = watermarkerheigh
						* (numberwidth * 2 + charwidth + charwidth
								+ numberwidth * 2 + dd);
				int dy = numberheigh + spacehigh;
				int len = watermarkerheigh * numberwidth;
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + dy + m] = number2[index];
						yuv420sp[start + dy + m + len] = number1[index];
						index++;
					}
					start += watermarkerheigh;
				}
			} else if (rotation == 180) {

				int x = numberwidth * 2 + charwidth + charwidth
						+ numberwidth * 2 + dd;
				int start = 0;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number2[index];
						yuv420sp[start + x + n + (numberwidth)] = number1[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 270) {
				int start = watermarkerheigh
						* (watermarkerwidth - numberwidth * 2 - charwidth
								- numberwidth * 2 - charwidth - numberwidth * 2);
				int len = watermarkerheigh * (numberwidth);
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + 0 + m] = number1[index];
						yuv420sp[start + 0 + m + len] = number2[index];
						index++;
					}
					start += watermarkerheigh;
				}
			}
		}

		/**
		 * The day cells sit before the space slot, at watermarkerstartx+6*numberwidth+2*charwidth
		 * at rotation 0.
		 */
		private void setDay(int day) {
			byte[] number1 = numbers.get(day / 10);
			byte[] number2 = numbers.get(day % 10);

			if (rotation == 0) {
				int start = widht * (numberheigh + spacehigh);

				int x = widht - numberwidth * 2 - charwidth - numberwidth * 2
						- charwidth - numberwidth * 2 - charwidth - numberwidth
						* 2 - dd;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number1[index];
						yuv420sp[start + x + n + numberwidth] = number2[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 90) {
				int start = watermarkerheigh
						* (numberwidth * 2 + charwidth + charwidth
								+ numberwidth * 2 + charwidth
								+ numberwidth * 2 + dd);
				int dy = numberheigh + spacehigh;
				int len = watermarkerheigh * numberwidth;
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + dy + m] = number2[index];
						yuv420sp[start + dy + m + len] = number1[index];
						index++;
					}
					start += watermarkerheigh;
				}
			} else if (rotation == 180) {

				int x = numberwidth * 2 + charwidth + charwidth
						+ numberwidth * 2 + charwidth
						+ numberwidth * 2 + dd;
				int start = 0;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number2[index];
						yuv420sp[start + x + n + (numberwidth)] = number1[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 270) {
				int start = watermarkerheigh
						* (watermarkerwidth - numberwidth * 2 - charwidth
								- numberwidth * 2 - charwidth - numberwidth * 2 - charwidth - numberwidth * 2);
				int len = watermarkerheigh * (numberwidth);
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + 0 + m] = number1[index];
						yuv420sp[start + 0 + m + len] = number2[index];
						index++;
					}
					start += watermarkerheigh;
				}
			}
		}

		/**
		 * The month cells follow the year and the first dash, at
		 * watermarkerstartx+4*numberwidth+charwidth at rotation 0. The month passed in is 1-based,
		 * from 1 to 12.
		 */
		private void setMonth(int month) {
			byte[] number1 = numbers.get(month / 10);
			byte[] number2 = numbers.get(month % 10);
			if (rotation == 0) {
				int start = widht * (numberheigh + spacehigh);

				int x = widht - numberwidth * 2 - charwidth - numberwidth * 2
						- charwidth - numberwidth * 2 - charwidth - numberwidth
						* 2 - charwidth - numberwidth * 2 - dd;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number1[index];
						yuv420sp[start + x + n + numberwidth] = number2[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 90) {
				int start = watermarkerheigh
						* (numberwidth * 2 + charwidth + charwidth
								+ numberwidth * 2 + charwidth
								+ numberwidth * 2 + charwidth + numberwidth * 2 + dd);
				int dy = numberheigh + spacehigh;
				int len = watermarkerheigh * numberwidth;
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + dy + m] = number2[index];
						yuv420sp[start + dy + m + len] = number1[index];
						index++;
					}
					start += watermarkerheigh;
				}
			} else if (rotation == 180) {

				int x = numberwidth * 2 + charwidth + charwidth
						+ numberwidth * 2 + charwidth
						+ numberwidth * 2 + charwidth + numberwidth * 2 + dd;
				int start = 0;
				int index = 0;
				for (int m = 0; m < numberheigh; m++) {
					for (int n = 0; n < numberwidth; n++) {
						yuv420sp[start + x + n] = number2[index];
						yuv420sp[start + x + n + (numberwidth)] = number1[index];
						index++;
					}
					start += widht;
				}
			} else if (rotation == 270) {
				int start = watermarkerheigh
						* (watermarkerwidth - numberwidth * 2 - charwidth
								- numberwidth * 2 - charwidth - numberwidth * 2
								- charwidth - numberwidth * 2 - charwidth - numberwidth * 2);
				int len = watermarkerheigh * (numberwidth);
				int index = 0;
				for (int n = 0; n < numberwidth; n++) {
					for (int m = 0; m < numberheigh; m++) {
						yuv420sp[start + 0 + m] = number1[index];
						yuv420sp[start + 0 + m + len] = number2[index];
						index++;
					}
					start += watermarkerheigh;
				}
			}
		}

		/**
		 * Draws the fixed parts of the clock on a new, transparent bitmap watermarkerwidth+dd
		 * wide: four year digits, two dashes and two colons on the bottom baseline. It steps over
		 * blank slots for the other fields. It also stores the current year in the year field,
		 * which updateTime compares against.
		 */
		private Bitmap createPhotos(int rotation) {
			Bitmap bitmap = Bitmap.createBitmap(watermarkerwidth + dd,
					watermarkerheigh, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Calendar calendar = ThreadLocalCalendar.get();
			calendar.setTimeInMillis(XApplication.getFixSystemTime());
			year = calendar.get(Calendar.YEAR);
			int x = watermarkerstartx;
			int y = watermarkerheigh - 2;
			canvas.drawText(String.valueOf(year / 1000), x, y, paint);
			x += numberwidth;
			canvas.drawText(String.valueOf(year / 100 % 10), x, y, paint);
			x += numberwidth;
			canvas.drawText(String.valueOf(year / 10 % 10), x, y, paint);
			x += numberwidth;
			canvas.drawText(String.valueOf(year % 10), x, y, paint);
			x += numberwidth;
			canvas.drawText("-", x, y, paint);
			// Skips the first dash and the two month cells.
			x += charwidth + numberwidth + numberwidth;
			canvas.drawText("-", x, y, paint);
			// Skips the second dash, the day cells, the space slot and the hour cells.
			x += charwidth + numberwidth + numberwidth + charwidth
					+ numberwidth + numberwidth;
			canvas.drawText(":", x, y, paint);
			x += charwidth + numberwidth + numberwidth;
			canvas.drawText(":", x, y, paint);
			x += charwidth + numberwidth + numberwidth;
			if (rotation == 90) {
				bitmap = createRotatePhotos(bitmap, 270);
			} else if (rotation == 180) {
				bitmap = createRotatePhotos(bitmap, 180);
			} else if (rotation == 270) {
				bitmap = createRotatePhotos(bitmap, 90);
			}
			return bitmap;
		}

	}

	/**
	 * Returns a new bitmap rotated about its centre and recycles the input; for 90 or 270, width
	 * and height come out swapped. If rotating throws, the input is returned unchanged; a null
	 * input gives null.
	 */
	private static Bitmap createRotatePhotos(Bitmap bmp, int orientationDegree) {
		if (bmp == null)
			return bmp;
		Matrix matrix = new Matrix();

		try {
			matrix.setRotate(orientationDegree, bmp.getWidth() / 2,
					bmp.getHeight() / 2);
			Bitmap canvasBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, false);
			bmp.recycle();
			bmp = canvasBitmap;
		} catch (Exception exp) {

		}
		return bmp;
	}

	/**
	 * Converts ARGB pixels into a Y plane of width*height bytes followed by U,V byte pairs,
	 * ignoring alpha. Callers size the buffer at 1.5*width*height and keep both sides even, so the
	 * pairs fill it exactly.
	 */
	private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width,
			int height) {
		final int frameSize = width * height;

		int yIndex = 0;
		int uvIndex = frameSize;

		int R, G, B, Y, U, V;
		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {

				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff) >> 0;

				// well known RGB to YUV algorithm
				Y = (int) ((0.299 * R) + (0.587 * G) + (0.114 * B));
				// A transparent pixel (0) gives Y 0 and U = V = 128; white text gives Y near 255,
				// with U and V near 128.
				U = (int) (-(0.147 * R) - (0.289 * G) + (0.436 * B) + 128);
				V = (int) ((0.615 * R) - (0.515 * G) - (0.1 * B) + 128);

				// a plane of Y followed by interleaved U and V, sampled on
				// every other pixel AND every other scanline.
				// ---Y---
				yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255
						: Y));

				// ---UV---
				if ((j % 2 == 0) && (index % 2 == 0)) {

					// index is the running pixel count; with an even width, its parity matches i.
					// This writes one U,V pair per 2x2 block, U first, each clamped to 0-255
					// before the byte cast.
					yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0
							: ((U > 255) ? 255 : U));
					yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0
							: ((V > 255) ? 255 : V));

				}

				index++;
			}
		}
	}

}
