/*
 * Runs with native graphics so that the decor view can be drawn into a real bitmap and saved as
 * PNG. All settings come from system properties: start.server defaults to localhost:8080,
 * start.password to an empty string, and start.screenshot to target/screen.png.
 */
package com.garbenor.waiqing.vediolive;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start on this machine (the README's start command runs it; the test run leaves it
 * out): the app from the manifest, its main screen, then, when start.account is given, a login
 * through the overlay against start.server. Prints each visible view and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		MainScreen screen = MainScreen.start();
		String account = System.getProperty("start.account");
		if (account != null) {
			screen.login(System.getProperty("start.server", "http://localhost:8080"), account,
					System.getProperty("start.password", ""));
		}
		View root = screen.activity.getWindow().getDecorView();
		System.out.println("== screen of " + screen.activity.getClass().getName());
		print(root, "");
		// Only the latest dialog is printed, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		// The bitmap takes the root's laid-out size; if the width or height is zero, createBitmap
		// throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("start.screenshot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot " + png);
	}

	/**
	 * Prints a view, then its children, each level indented two more spaces; a hidden view is
	 * skipped along with its whole subtree.
	 */
	private static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		String id = "";
		// Ids of 0 or below print no name; an id with no resource entry prints as its number.
		if (view.getId() > 0) {
			try {
				id = view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = String.valueOf(view.getId());
			}
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
