/*
 * Holds a process-wide camera position setting as a mutable static field.
 */
package com.garbenor.camera;

public class CameraConfig {

	//0后置摄像头,1前置
	public static int position = 0;
}
