package com.garbenor.update;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into saveDir, named after the url's last path segment, on threadNum threads that
 * each fetch one block of the file (with a Range request, except the first, which reads the
 * first reply). The bytes go to "<name>.tmp"; only a complete file is renamed to its final name.
 */
public class Downloader {

	public interface DownloadProgressListener {
		/**
		 * Bytes downloaded so far; called from the download threads.
		 */
		void onDownloadSize(int size);

		/**
		 * The complete file, under its final name.
		 */
		void onDownloadFinish(String filePath);

		void onHttpException(Exception e);
	}

	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private final String mUrl;
	private final File mSaveFile;
	private final File mTempFile;
	private final int mThreadNum;
	private DownloadProgressListener mListener;
	private volatile boolean mStopped;
	private int mFileSize = -1;
	private int mDownloadSize;
	private Exception mError;

	public Downloader(Context context, String url, File saveDir, int threadNum) {
		mUrl = url;
		mSaveFile = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));
		mTempFile = new File(saveDir, mSaveFile.getName() + ".tmp");
		mThreadNum = threadNum;
	}

	public void setListener(DownloadProgressListener listener) {
		mListener = listener;
	}

	/**
	 * The length the server gave; -1 until download() has had its first reply.
	 */
	public int getFileSize() {
		return mFileSize;
	}

	/**
	 * Lets the download threads end after the block they are reading; download() then returns
	 * the bytes downloaded so far and the file keeps its temporary name.
	 */
	public void stop() {
		mStopped = true;
	}

	/**
	 * Downloads and returns when every thread has ended: the number of bytes downloaded, which
	 * equals getFileSize() only when the file is complete (and then renamed and reported to
	 * onDownloadFinish). A failed request or read is told to onHttpException and thrown.
	 */
	public int download() throws Exception {
		mTempFile.delete();
		mStopped = false;
		mDownloadSize = 0;
		mError = null;
		try {
			HttpURLConnection first = open(-1, -1);
			mFileSize = first.getContentLength();
			int count = mFileSize > 0 ? Math.min(mThreadNum, mFileSize) : 1;
			DownloadThread[] threads = new DownloadThread[count];
			for (int i = 0; i < count; i++) {
				long start = (long) i * mFileSize / count;
				long end = (long) (i + 1) * mFileSize / count;
				threads[i] = new DownloadThread(i == 0 ? first : null, start, count > 1 ? (int) (end - start) : -1);
				threads[i].start();
			}
			for (DownloadThread thread : threads) {
				thread.join();
			}
			if (mError != null) {
				throw mError;
			}
		} catch (Exception e) {
			mListener.onHttpException(e);
			throw e;
		}
		if (mDownloadSize == mFileSize) {
			mSaveFile.delete();
			if (!mTempFile.renameTo(mSaveFile)) {
				throw new IOException("cannot rename " + mTempFile + " to " + mSaveFile);
			}
			mListener.onDownloadFinish(mSaveFile.getAbsolutePath());
		}
		return mDownloadSize;
	}

	/**
	 * A whole-file request when start is -1, else a Range request for start..end.
	 */
	private HttpURLConnection open(long start, long end) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		if (start >= 0) {
			connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
		}
		int code = connection.getResponseCode();
		if (code != (start >= 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
			connection.disconnect();
			throw new IOException(mUrl + " answered " + code);
		}
		return connection;
	}

	private synchronized void onRead(int size) {
		mDownloadSize += size;
		mListener.onDownloadSize(mDownloadSize);
	}

	private synchronized void onError(Exception e) {
		if (mError == null) {
			mError = e;
		}
	}

	private class DownloadThread extends Thread {
		HttpURLConnection mConnection;
		final long mStart;
		/** -1: to the end of the reply */
		final int mLength;

		DownloadThread(HttpURLConnection connection, long start, int length) {
			mConnection = connection;
			mStart = start;
			mLength = length;
		}

		@Override
		public void run() {
			RandomAccessFile out = null;
			try {
				if (mConnection == null) {
					mConnection = open(mStart, mStart + mLength - 1);
				}
				InputStream is = mConnection.getInputStream();
				out = new RandomAccessFile(mTempFile, "rw");
				out.seek(mStart);
				byte[] buffer = new byte[8192];
				int left = mLength;
				int read;
				while (!mStopped && left != 0
						&& (read = is.read(buffer, 0, left < 0 ? buffer.length : Math.min(left, buffer.length))) != -1) {
					out.write(buffer, 0, read);
					if (left > 0) {
						left -= read;
					}
					onRead(read);
				}
			} catch (Exception e) {
				onError(e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (mConnection != null) {
					mConnection.disconnect();
				}
			}
		}
	}
}
