/*
 * Camera screen built on its own layout that hides the video control, closes the camera without
 * delay and gives a back button that acts like the system back key.
 */
package com.garbenor.videolive;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.camera.SurfaceCameraActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.video.R;

public class AppCameraActivity extends VideoCameraActivity{
    ImageView mIvDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "media" extra is written before super.onCreate so it is already on the intent during
        // the base class's creation.
        getIntent().putExtra("media", 1);
        super.onCreate(savedInstanceState);
        findViewById(R.id.video).setVisibility(View.GONE);
        SurfaceCameraActivity.get(this).setCameraCloseDelay(0);
        mIvDone = (ImageView)findViewById(R.id.back);
        mIvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mActivityLayoutId = R.layout.activity_videolive_app;
    }
}
