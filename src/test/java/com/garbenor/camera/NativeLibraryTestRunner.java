package com.garbenor.camera;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for tests that reach the project's native libraries YUV and test: a JVM lets
 * only one class loader load a native library, so xmedia.yuv.YUV and ArrayTool are left to the JVM's
 * own class loader, which the plain tests and every Robolectric sandbox then share.
 */
public class NativeLibraryTestRunner extends RobolectricTestRunner {

	public NativeLibraryTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("xmedia.yuv.YUV")
				.doNotAcquireClass("com.garbenor.waiqing.vediolive.ArrayTool")
				.build();
	}
}
