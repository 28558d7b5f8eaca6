/*
 * Shows a blocking screen while the secondary dex files are installed on a background task, then
 * stores their digests through XMultiDex.installFinish and ends the process. A registered
 * XMultiDex listener can build the screen instead of the built-in text notice.
 */
package com.garbenor.core.multidex;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 首次启动时Dex加载界面
 */
public class LoadDexActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With a listener registered, the listener builds the UI itself; otherwise a red centred
		// notice asks the app to register one.
		if(XMultiDex.sListener!=null){
			XMultiDex.sListener.onLoadDexActivityCreated(this);
		}else{
			TextView tv = new TextView(this);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setTextColor(Color.RED);
			tv.setGravity(Gravity.CENTER);
			tv.setText(new StringBuffer()
					.append("Please Set LoadDexActivity UI").append("\n")
					.append("com.garbenor.core.multidex.XMultiDex:").append("\n")
					.append("setXMultiDexListner"));
			setContentView(tv);
		}

		// 加载App
		new LoadDexTask().execute();
	}

	@Override
	public void onBackPressed() {
		// 用户不能取消
	}

	/**
	 * Exceptions from the install are printed and swallowed, so onPostExecute still runs after a
	 * failure.
	 */
	private class LoadDexTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MultiDex.install(getApplication());
				System.out.println("loadDex:install finish");
				// Storing the digests lets the polling loop in XMultiDex.waitForDexopt see a match
				// and stop waiting.
				XMultiDex.installFinish(getApplication());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finish();
			
			// Ends this whole process once the activity has finished.
			System.exit(0);
		}

	}

}
