package com.garbenor.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a field that JsonParseUtils fills: jsonKey lists, comma separated, the JSON keys that may hold
 * its value; the first one present wins.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonAnnotation {
	String jsonKey();
}
