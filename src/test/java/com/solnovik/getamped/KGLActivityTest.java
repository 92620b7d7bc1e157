/*
 * Lifecycle tests for KGLActivity under Robolectric. Each test launches it through Start.launch,
 * which clears SQVM.sqvm and what the engine and VM shadows recorded. The test then drives the
 * ActivityController and checks what ShadowKGLView, ShadowSQVM and the shadow activity or
 * application saw.
 */
package com.solnovik.getamped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.solnovik.getamped.ShadowSQVM.Event;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KGLActivityTest {
	ActivityController<KGLActivity> controller;
	KGLActivity game;

	@Before
	public void launch() throws Exception {
		controller = Start.launch();
		game = controller.get();
	}

	@Test
	public void startRunsTheEngineInTheContentView() {
		assertTrue(game.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// The first child of android.R.id.content must be the activity's field v, the view that
		// holds the engine.
		assertSame(game.v, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		assertArrayEquals(new String[] { "bin/main.kxr" }, ShadowKGLView.startedWith);
		assertTrue(ShadowKGLView.running);
	}

	@Test
	public void recreatedActivityServesTheScript() {
		controller.recreate();
		assertSame(controller.get(), KGLActivity.getInstance());
	}

	@Test
	public void resumeAndPauseSendAppEventsOnceTheVMIsKnown() {
		// While SQVM.sqvm is still 0 from Start.launch, a pause and a resume send nothing. Once it
		// is 5, each pause and each resume sends one app event to VM 5. In call order the nums are
		// 3 then 2, and after the ringer goes silent they are 3 then -2.
		controller.pause().resume();
		assertEquals(List.of(), ShadowSQVM.events);

		SQVM.sqvm = 5;
		controller.pause().resume();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		controller.pause().resume();
		assertEquals(List.of(new Event(5, null, 3), new Event(5, null, 2), new Event(5, null, 3), new Event(5, null, -2)),
				ShadowSQVM.events);
	}

	@Test
	public void backKeyMovesTheTaskBack() {
		// BACK must be consumed and only move the task back, without finishing the activity;
		// another key such as A is not consumed.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(game).isTaskMovedToBack());
		assertFalse(game.isFinishing());

		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void quitStopsTheEngineAndUnbindsTheStore() {
		// A full teardown must stop the engine and unbind exactly one connection, the activity's
		// mServiceConn.
		controller.pause().stop().destroy();
		assertFalse(ShadowKGLView.running);
		assertEquals(List.of(game.mServiceConn), shadowOf(game.getApplication()).getUnboundServiceConnections());
	}
}
