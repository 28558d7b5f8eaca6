/*
 * Stand-in for the afinal library, which no registry serves in this form: view injection. Each
 * field of the object's class marked @ViewInject gets the view under sourceView whose id is the
 * resource "id/<idString>" of the app's package; a name with no such id, or no such view under
 * sourceView, leaves the field null.
 */
package net.tsz.afinal;

import android.content.Context;
import android.view.View;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;

public class FinalActivity {

	public static void initInjectedView(Object injectedSource, View sourceView) {
		Context context = sourceView.getContext();
		for (Field field : injectedSource.getClass().getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			int id = context.getResources().getIdentifier(inject.idString(), "id", context.getPackageName());
			View view = id == 0 ? null : sourceView.findViewById(id);
			try {
				field.setAccessible(true);
				field.set(injectedSource, view);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
