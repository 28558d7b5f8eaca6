/*
 * Makes a TextView act as a checkbox by drawing one of two images at its left edge and swapping
 * them when the checked state changes. Each click flips the state. The constructors that take
 * attributes read both image ids from XML and fall back to the bundled defaults. Every constructor
 * then calls init, which draws the unchecked image.
 */
package com.garbenor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.android.gallery.R;

public class XCheckBox extends TextView{
	private static final int DEFAULT_check = R.drawable.gen_check;
	private static final int DEFAULT_checked = R.drawable.gen_checked;
	
	/**
	 * Drawable id shown while unchecked; the attribute constructors or setImageRes can replace it.
	 */
	private int defRes = DEFAULT_check;
    private int checkedRes = DEFAULT_checked;
    private boolean mIsChecked;
	
	public XCheckBox(Context context){
		super(context);
        init(context);
    }

    public XCheckBox(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XCheckBox);
        defRes = a.getResourceId(R.styleable.XCheckBox_defRes, DEFAULT_check);
        checkedRes = a.getResourceId(R.styleable.XCheckBox_checkedRes, DEFAULT_checked);
        // Both ids are copied into fields before the typed array is recycled, so init can use them
        // afterwards.
        a.recycle();
        init(context);
    }

    public XCheckBox(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XCheckBox, defStyle, 0);
         
         if (a != null) {
        	 defRes = a.getResourceId(R.styleable.XCheckBox_defRes, DEFAULT_check);
        	 checkedRes = a.getResourceId(R.styleable.XCheckBox_checkedRes, DEFAULT_checked);
             a.recycle();
         }
         init(context);
    }
    /**
     * Runs last in every constructor, so any XML override is what first appears; the image is
     * placed left with its intrinsic size and the state starts unchecked.
     */
    private void init(Context context){
        setGravity(Gravity.CENTER);
        setClickable(true);
        setCompoundDrawablesWithIntrinsicBounds(defRes, 0, 0, 0);
    }
    
    /**
     * Redraws at once with the image that matches the current state, so new ids set while checked
     * show the new checked image straight away.
     */
    public void setImageRes(int defRes,int checkedRes){
    	this.defRes = defRes;
    	this.checkedRes = checkedRes;
    	if(isChecked()){
    		setCompoundDrawablesWithIntrinsicBounds(checkedRes, 0, 0, 0);
    	}else{
    		setCompoundDrawablesWithIntrinsicBounds(defRes, 0, 0, 0);
    	}
    }
    
    public boolean isChecked(){
    	return mIsChecked;
    }
    public void setChecked(boolean bChecked)
    {
    	mIsChecked = bChecked;
    	if (mIsChecked) {
    		setCompoundDrawablesWithIntrinsicBounds(checkedRes, 0, 0, 0);
    	}else {
    		setCompoundDrawablesWithIntrinsicBounds(defRes, 0, 0, 0);
    	}
    }
    
    /**
     * The state flips before super.performClick, so a click listener already sees the new
     * isChecked value, for example true after a click on an unchecked box.
     */
    @Override
	public boolean performClick() {
    	setChecked(!mIsChecked);
		return super.performClick();
	}
}
