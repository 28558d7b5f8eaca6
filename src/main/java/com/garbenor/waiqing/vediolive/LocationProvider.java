/*
 * Declares a single source from which the current XLocation is read.
 */
package com.garbenor.waiqing.vediolive;

import com.garbenor.map.XLocation;

public interface LocationProvider{
    public XLocation getLocation();
}
