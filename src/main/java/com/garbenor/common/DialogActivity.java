/*
 * Shows a two-button message dialog inside its own activity, so it can be raised from code that
 * has no activity at hand. show and launch pack the title, content and button labels into intent
 * extras under "title", "content", "yes" and "no", and onCreate reads them back to build the
 * dialog. A button click goes first to any DialogButtonClickPlugin, and mDismissFinish then
 * decides whether dismissing the dialog also finishes the activity.
 */
package com.garbenor.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

public class DialogActivity extends BaseActivity implements DialogInterface.OnDismissListener, DialogInterface.OnClickListener{
	
	public interface DialogButtonClickPlugin extends ActivityBasePlugin{
		public boolean onDialogButtonClick(DialogInterface dlg, int which);
	}

	/**
	 * Cleared only when a plugin claims a click, so onDismiss then leaves the activity running.
	 */
	private boolean mDismissFinish = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		Dialog dialog = showYesNoDialog(getIntent().getStringExtra("yes"), 
				getIntent().getStringExtra("no"), 
				content, 0, title, this);
		// Back and outside touches cannot cancel the dialog, which leaves its buttons to close it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(this);
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		
		baseAttribute.mHasTitle = false;
		baseAttribute.mSetContentView = false;
	}


	/**
	 * Posts to the main thread so callers on any thread can use it, and launches from the
	 * application context.
	 */
	public static void show(final String title,final String content,final String yes,final String no){
		XApplication.getMainThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
				launch(XApplication.getApplication(), title, content, yes, no);
			}
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(mDismissFinish){
			finish();
		}
	}
	
	public static void launch(Context context, String title, String content,String yes,String no){
		Intent it = buildLaunchIntent(context, DialogActivity.class);
		it.putExtras(buildLaunchBundle(title, content, yes, no));
		context.startActivity(it);
	}
	
	public static Intent buildLaunchIntent(Context context, Class<?> clazz) {
		Intent i = new Intent(context, clazz);
		// Needed because the caller may pass a non-activity context, such as the application
		// context from show.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
	public static Bundle buildLaunchBundle(String title, String content,String yes,String no){
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("yes", yes);
		bundle.putString("no", no);
		return bundle;
	}

	@Override
	public void onClick(DialogInterface dialog, int which){
		// a plugin that handles the click keeps the activity open on dismiss
		for(DialogButtonClickPlugin plugin : getPlugins(DialogButtonClickPlugin.class)){
			if(plugin.onDialogButtonClick(dialog, which)){
				mDismissFinish = false;
				return;
			}
		}
		finish();
	}
}
