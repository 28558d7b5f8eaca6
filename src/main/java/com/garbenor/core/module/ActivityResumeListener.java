package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

/**
 * Told when any BaseActivity resumes.
 */
public interface ActivityResumeListener extends AppBaseListener {
	void onActivityResume(BaseActivity activity);
}
