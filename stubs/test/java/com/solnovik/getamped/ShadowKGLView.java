// Stand-in for the native KGL engine and its renderer, which can't be had: a Robolectric shadow
// of KGLView's native methods. No library is loaded and no game script runs; it records the args
// the engine was started with and whether it runs.
package com.solnovik.getamped;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(KGLView.class)
public class ShadowKGLView extends ShadowGLSurfaceView {
	public static String[] startedWith;
	public static boolean running;

	/**
	 * Skips the library load that KGLView's static block does.
	 */
	@Implementation
	protected static void __staticInitializer__() {}

	@Implementation
	protected static void kgl_start_n(String[] args) {
		startedWith = args;
		running = true;
	}

	@Implementation
	protected static void kgl_stop_n() {
		running = false;
	}

	public static void reset() {
		startedWith = null;
		running = false;
	}
}
