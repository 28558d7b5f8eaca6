/*
 * Shows the user number from VedioLiveApplication in the attached activity's usernumber view, and
 * keeps the view invisible while that number is empty.
 */
package com.garbenor.waiqing.vediolive;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.video.R;

public class ChangeUserPlugin extends ActivityPlugin<BaseActivity>{
	private TextView usernumber;
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		usernumber = (TextView)activity.findViewById(R.id.usernumber);
		usernumber.setVisibility(View.INVISIBLE);
		updateUi();
	}
	
	/**
	 * Call again after the number changes; a null or empty number only hides the view and leaves
	 * its old text in place.
	 */
	public void updateUi(){
		if(!TextUtils.isEmpty(VedioLiveApplication.getUserNumber())){
			usernumber.setText(VedioLiveApplication.getUserNumber());
			usernumber.setVisibility(View.VISIBLE);
		}else{
			usernumber.setVisibility(View.INVISIBLE);
		}
	}
	
	
}
