package com.garbenor.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a class that JsonParseUtils builds: idJsonKey lists, comma separated, the JSON keys that may
 * hold the id; the first one present wins.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonImplementation {
	String idJsonKey() default "id";
}
