/*
 * Drives a native engine from a GLSurfaceView that is its own renderer. startKGL runs the native
 * start before setRenderer starts the GL thread, so no onDrawFrame can reach the native per-frame
 * call before the start. stopKGL calls the native stop.
 */
package com.solnovik.getamped;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//*****************************************************************************
// ネイティブKGLエンジンを動かすビュー
//*****************************************************************************
public class KGLView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	static {
		System.loadLibrary("kgl");
	}

	public KGLView(Context context)
	{
		super(context);
	}

	public void startKGL(String[] args)
	{
		kgl_start_n(args);
		// GLSurfaceView allows setRenderer only once per view, so startKGL can run only once on a
		// given KGLView.
		setRenderer(this);
	}

	public void stopKGL()
	{
		kgl_stop_n();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		kgl_frame_n();
	}

	static public native void	kgl_start_n(String[] args);
	static public native void	kgl_frame_n();
	static public native void	kgl_stop_n();
}
