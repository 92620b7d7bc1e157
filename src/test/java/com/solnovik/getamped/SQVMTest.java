/*
 * Tests of SQVM's static calls, made with a VM handle as the engine makes them. The tests idle the
 * main looper before reading any dialog or overlay, and they read each answer from
 * ShadowSQVM.events as (vm, text, num). Calls that return a value push it onto ShadowSQVM's stack
 * for that handle.
 */
package com.solnovik.getamped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnovik.getamped.ShadowSQVM.Event;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The calls that the game's script makes, made as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class SQVMTest {
	KGLActivity game;

	@Before
	public void launch() throws Exception {
		game = Start.launch().get();
	}

	static AlertDialog shownDialog() {
		// Idling runs the work queued on the main looper, so a dialog shown from queued work
		// exists before the latest one is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click lets the click's queued work run, so its event is recorded before
		// the assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messageDialogSendsItsTagWhenClosed() {
		SQVM.showDialog(7, "mes", "tag");
		AlertDialog dialog = shownDialog();
		assertEquals("mes", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Closing a message dialog sends its tag with num 1.
		assertEquals(List.of(new Event(7, "tag", 1)), ShadowSQVM.events);
	}

	@Test
	public void yesNoDialogSendsTheButtonChosen() {
		SQVM.showYNDialog(7, "mes", "yes");
		AlertDialog dialog = shownDialog();
		assertEquals("はい", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("いいえ", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		SQVM.showYNDialog(7, "mes", "no");
		click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		// YES sends the given tag with num 1 and NO with num 0, in click order.
		assertEquals(List.of(new Event(7, "yes", 1), new Event(7, "no", 0)), ShadowSQVM.events);
	}

	/** Shows the invite code overlay, types the code and presses its button. */
	ViewGroup enterInviteCode(String code) {
		SQVM.showInviteCodeDialog(7, "mes", "lbl", "送信", "tag");
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = game.findViewById(android.R.id.content);
		// The overlay is the last child of the content frame, above the engine view. Its children
		// are the message at 0, the code field at 1 and the button at 2.
		ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		TextView message = (TextView) overlay.getChildAt(0);
		assertEquals("mes", message.getText().toString());
		assertNotNull(message.getBackground());
		Button button = (Button) overlay.getChildAt(2);
		assertEquals("送信", button.getText().toString());
		((EditText) overlay.getChildAt(1)).setText(code);
		button.performClick();
		return overlay;
	}

	@Test
	public void inviteCodeIsSentWithItsTag() throws Exception {
		// A valid code hides the overlay at once, but its event arrives from another thread, hence
		// awaitEvents. "AB12" becomes "tag@AB12" and an empty code sends the bare "tag", both with
		// num 0.
		assertEquals(View.INVISIBLE, enterInviteCode("AB12").getVisibility());
		Start.awaitEvents(1);
		enterInviteCode("");
		Start.awaitEvents(2);
		assertEquals(List.of(new Event(7, "tag@AB12", 0), new Event(7, "tag", 0)), ShadowSQVM.events);
	}

	@Test
	public void inviteCodeOfOtherCharactersIsRefused() {
		// Lowercase "ab" is refused: the overlay stays visible, an alert explains the rule and no
		// event is sent.
		assertEquals(View.VISIBLE, enterInviteCode("ab").getVisibility());
		assertEquals("招待コードは半角の数字と大文字英字で入力してください。", shadowOf(shownDialog()).getMessage());
		assertEquals(List.of(), ShadowSQVM.events);
	}

	@Test
	public void waitIndicatorShowsOnceUntilStopped() {
		// Two starts show a single ProgressDialog. A stop closes it within one second of looper
		// time.
		SQVM.startIndicator();
		SQVM.startIndicator();
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(1, shown.size());
		ProgressDialog indicator = (ProgressDialog) shown.get(0);
		assertEquals("ちょっと待っててね...", shadowOf(indicator).getMessage());
		SQVM.stopIndicator();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(indicator.isShowing());
		// Stopped before its dialog is made, the indicator still closes.
		SQVM.startIndicator();
		SQVM.stopIndicator();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, shown.size());
		assertFalse(shown.get(1).isShowing());
	}

	@Test
	public void deviceIdIsTheWifiMacAddress() {
		WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(false);
		// getMADR pushes the Wi-Fi MAC onto VM 9's stack and leaves Wi-Fi disabled as it was. A
		// null MAC pushes "unknown", and the call sets SQVM.sqvm to 9.
		SQVM.getMADR(9);
		assertFalse(wifi.isWifiEnabled());
		shadowOf(info).setMacAddress(null);
		SQVM.getMADR(9);
		assertEquals(List.of("00:11:22:33:44:55", "unknown"), ShadowSQVM.stack(9));
		assertEquals(9, SQVM.sqvm);
	}

	@Test
	public void languageIsMarkedInMannerMode() {
		Locale.setDefault(Locale.JAPAN);
		// getLang pushes the default locale as "ja_JP". In vibrate mode the same call prefixes
		// "__MANNER__".
		SQVM.getLang(3);
		((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		SQVM.getLang(3);
		assertEquals(List.of("ja_JP", "__MANNER__ja_JP"), ShadowSQVM.stack(3));
	}

	@Test
	public void javaFunctionReachesTheVMStackOnlyDuringItsCall() {
		// Worked trace: the stack holds 2, 1.5f and "abc", so the function pushes 2 + (int)(1.5 *
		// 2) + 3 = 8 and then null. gettop then returns 5.
		ShadowSQVM.stack(4).addAll(List.of(2, 1.5f, "abc"));
		SQVM[] kept = new SQVM[1];
		int ret = SQVM.execkglfunc(4, vm -> {
			kept[0] = vm;
			assertEquals(ShadowSQVM.OT_STRING, vm.sq_gettype(-1));
			vm.sq_pushinteger(vm.sq_getinteger(1) + (int) (vm.sq_getfloat(2) * 2) + vm.sq_getstring(3).length());
			vm.sq_pushnull();
			return vm.sq_gettop();
		});
		assertEquals(5, ret);
		// Only the first four entries are compared; the null is the fifth.
		assertEquals(List.of(2, 1.5f, "abc", 8), ShadowSQVM.stack(4).subList(0, 4));
		// A VM kept past its call, or one made outside any call, throws IllegalStateException on
		// any stack use.
		assertThrows(IllegalStateException.class, kept[0]::sq_gettop);
		assertThrows(IllegalStateException.class, () -> new SQVM().sq_pushstring("x"));
	}
}
