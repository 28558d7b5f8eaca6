/*
 * Reports whether the device's API level is at least the given value.
 */
package com.garbenor.meida.utils;

import android.os.Build;

public class SDKINT {

    public static boolean isMin(int sdk){
    	return Build.VERSION.SDK_INT>=sdk;
    }
}
