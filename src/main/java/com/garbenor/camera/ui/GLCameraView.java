/*
 * Runs as its own renderer. onSurfaceCreated builds the external texture, the shader program and a
 * SurfaceTexture on the GL thread. onFrameAvailable requests a render, and onDrawFrame latches the
 * newest camera frame and draws it. Drawing is on demand, driven by arriving frames.
 */
package com.garbenor.camera.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the camera preview through OpenGL: it makes a SurfaceTexture for the camera to draw into
 * and paints each new frame over the whole view. A context that is an OnSurfaceCallBack (as
 * CameraService is) is told about the SurfaceTexture on the main thread, so it can hand it to the
 * camera.
 */
public class GLCameraView extends GLSurfaceView implements GLSurfaceView.Renderer,
		SurfaceTexture.OnFrameAvailableListener{
	
	/**
	 * Both methods run on the main thread through post, after the GL thread has made or resized
	 * its surface. width and height are the view's pixels.
	 */
	public interface OnSurfaceCallBack{
		public void onSurfaceCreated(SurfaceTexture surface);
		public void onSurfaceChanged(SurfaceTexture surface, int width, int height);
	}
	
	/**
	 * Position passes through unchanged, and texture coordinates are multiplied by the
	 * SurfaceTexture's transform matrix, which is read fresh for every frame.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";
	
	/**
	 * Camera frames in a SurfaceTexture are external images, so they must be sampled through
	 * samplerExternalOES under this extension, not through sampler2D.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";
	
	/** x, y, s, t of a strip of two triangles over the whole view */
	private static final float[] VERTICES = {
			-1f, -1f, 0f, 0f,
			 1f, -1f, 1f, 0f,
			-1f,  1f, 0f, 1f,
			 1f,  1f, 1f, 1f,
	};
	
	OnSurfaceCallBack mOnSurfaceCallBack;
	SurfaceTexture mSurfaceTexture;
	int mTextureId;
	int mProgram;
	FloatBuffer mVertices;
	float[] mTexMatrix = new float[16];

	public GLCameraView(Context context) {
		super(context);
		if(context instanceof OnSurfaceCallBack){
			mOnSurfaceCallBack = (OnSurfaceCallBack)context;
		}
		// 4 vertices of 4 floats make 16 floats, or 64 bytes. glVertexAttribPointer reads a direct
		// buffer in native order. position(0) rewinds the buffer after put.
		mVertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertices.put(VERTICES).position(0);
		setEGLContextClientVersion(2);
		setRenderer(this);
		// onDrawFrame runs only after requestRender, which onFrameAvailable calls.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		mProgram = createProgram();
		
		// A recreated GL context gets a new texture, so a new SurfaceTexture replaces the old one.
		// The old one is released only after the callback has received the new one on the main
		// thread, so the consumer can switch before it goes.
		final SurfaceTexture previousSurfaceTexture = mSurfaceTexture;
		final SurfaceTexture surfaceTexture = new SurfaceTexture(mTextureId);
		surfaceTexture.setOnFrameAvailableListener(this);
		mSurfaceTexture = surfaceTexture;
		if(mOnSurfaceCallBack != null){
			post(new Runnable() {
				
				@Override
				public void run() {
					mOnSurfaceCallBack.onSurfaceCreated(surfaceTexture);
					if(previousSurfaceTexture != null){
						previousSurfaceTexture.release();
					}
				}
			});
		} else if(previousSurfaceTexture != null){
			previousSurfaceTexture.release();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, final int width, final int height) {
		GLES20.glViewport(0, 0, width, height);
		// Read now on the GL thread, so the posted report names the texture that is current at
		// this size change.
		final SurfaceTexture surfaceTexture = mSurfaceTexture;
		if(mOnSurfaceCallBack != null){
			post(new Runnable() {
				
				@Override
				public void run() {
					mOnSurfaceCallBack.onSurfaceChanged(surfaceTexture, width, height);
				}
			});
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// updateTexImage must run on the GL thread with the context current. It latches the newest
		// queued frame into mTextureId.
		mSurfaceTexture.updateTexImage();
		mSurfaceTexture.getTransformMatrix(mTexMatrix);
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
		
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int textureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		mVertices.position(0);
		// The 16-byte stride is one vertex of 4 floats. Buffer position 0 points at x, y, and
		// position 2 at s, t.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mVertices);
		GLES20.glEnableVertexAttribArray(position);
		mVertices.position(2);
		GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, mVertices);
		GLES20.glEnableVertexAttribArray(textureCoord);
		
		// The 4 strip vertices give 2 triangles covering clip space from -1 to 1.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(textureCoord);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// This may arrive on any thread, and requestRender only schedules onDrawFrame on the GL
		// thread.
		requestRender();
	}
	
	/**
	 * The returned program handle is the one onDrawFrame uses for every draw.
	 */
	private static int createProgram(){
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		return program;
	}
	
	private static int loadShader(int type, String source){
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
