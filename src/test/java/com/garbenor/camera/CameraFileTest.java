package com.garbenor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.camera.video.FileNumber;
import com.garbenor.core.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Where the camera's files go and how the files of one recording are numbered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class CameraFileTest {

	static void assertFile(String folder, String nameRegex, String path) {
		File file = new File(path);
		assertTrue(path, file.getParent().endsWith(folder));
		assertTrue(path, file.getName().matches(nameRegex));
	}

	@Test
	public void eachKindOfFileHasItsFolderAndName() {
		String stamp = "_\\d{8}_\\d{6}_\\d{3}";
		assertFile("/DCIM/Camera", "IMG" + stamp + "\\.jpg", CameraFile.generatePictureFilePath());
		assertFile("/DCIM/Camera", "VID" + stamp + "\\.mp4", CameraFile.generateVideoFilePath());
		// the service screen's own start records a video into it
		assertFile("/DCIM/Camera", "VID" + stamp + "\\.mp4", CameraFile.generateCameraFilePath());
		assertFile(RuntimeEnvironment.getApplication().getCacheDir().getPath(), "TMP" + stamp + "\\.jpg", CameraFile.generateCameraTempFilePath());
	}

	@Test
	public void numbersGiveTheFreeBaseFirstThenUnusedNumberedNames() throws Exception {
		File dir = Files.createTempDirectory("numbers").toFile();
		FileNumber numbers = new FileNumber(dir + "/VID_1.mp4");
		assertEquals(dir + "/VID_1.mp4", numbers.nextFilePath());
		new File(dir, "VID_1(2).mp4").createNewFile();
		assertEquals(dir + "/VID_1(1).mp4", numbers.nextFilePath());
		assertEquals(dir + "/VID_1(3).mp4", numbers.nextFilePath());

		// a recording in progress: its own file is taken, and a dot in a folder is no suffix
		File recording = new File(dir + "/a.b/REC");
		recording.getParentFile().mkdirs();
		recording.createNewFile();
		assertEquals(recording + "(1)", new FileNumber(recording.getPath()).nextFilePath());
	}
}
