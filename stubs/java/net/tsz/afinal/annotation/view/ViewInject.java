/*
 * Stand-in for the afinal library, which no registry serves in this form: marks a field to be set
 * by FinalActivity.initInjectedView to the view whose id resource is named idString.
 */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	String idString();
}
