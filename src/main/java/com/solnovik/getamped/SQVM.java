/*
 * Connects Java code to a native Squirrel VM whose handle is passed around as an int. A wrapper
 * instance holds a handle only while execkglfunc runs, and its stack accessors pass that handle to
 * the static native methods. Once the handle is cleared to zero, every accessor throws. The static
 * helpers take a handle and either hand UI or purchase work to KGLActivity, or push a result
 * string straight onto that VM's stack. The invite-code dialog builds a translucent overlay on the
 * activity's handler, checks the entered code, and reports back through sq_alertEvent_n from a
 * background thread.
 */
package com.solnovik.getamped;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

//*****************************************************************************
// ネイティブSquirrelVMとの連携用インターフェースクラス
//*****************************************************************************
public class SQVM
{
	//-------------------------------------------------------------------------
	// 型保持変数
	//-------------------------------------------------------------------------
	/// Squirrel VM
	public static int sqvm;
	
	/// インスタンス対応のVM保持変数
	private int vm;

	/// ダイアログ表示用進捗メータ
	private static ProgressDialog waitDialog;

	//-------------------------------------------------------------------------
	//	KGLFunctionを実行する
	//-------------------------------------------------------------------------
	static int execkglfunc(int vm, KGLFunction func)
	{
		// A new wrapper is made for each call, so the handle lives only in this object for the
		// duration of func.exec.
		SQVM sqvm = new SQVM();

		sqvm.vm = vm;
		int ret = func.exec(sqvm);
		// Resetting vm to 0 means that if func kept a reference to the wrapper, any later use of
		// it fails in checkvm instead of reaching a stale VM.
		sqvm.vm = 0;

		return ret;
	}

	/**
	 * The public constructor leaves vm at 0, so an instance built outside execkglfunc throws on
	 * every accessor.
	 */
	public SQVM() {}
	
	/**
	 * This guard is shared by every instance accessor, and a value of zero means no VM is bound.
	 */
	private void checkvm()
	{
		if(vm == 0){
			throw new IllegalStateException("vm is not running");
		}
	}
	
	/**
	 * Every accessor below follows the same pattern: check the binding, then forward the index or
	 * value with the bound handle to the matching _n native.
	 */
	public int sq_gettop()
	{
		checkvm();
		return sq_gettop_n(vm);
	}
	
	public int sq_gettype(int i)
	{
		checkvm();
		return sq_gettype_n(vm, i);
	}
	
	public int sq_getinteger(int i)
	{
		checkvm();
		return sq_getinteger_n(vm, i);
	}
	
	public float sq_getfloat(int i)
	{
		checkvm();
		return sq_getfloat_n(vm, i);
	}
	
	public String sq_getstring(int i)
	{
		checkvm();
		return sq_getstring_n(vm, i);
	}

	public void sq_pushinteger(int val)
	{
		checkvm();
		sq_pushinteger_n(vm, val);
	}
	
	public void sq_pushfloat(float val)
	{
		checkvm();
		sq_pushfloat_n(vm, val);
	}
	
	public void sq_pushstring(String val)
	{
		checkvm();
		sq_pushstring_n(vm, val);
	}
	
	public void sq_pushnull()
	{
		checkvm();
		sq_pushnull_n(vm);
	}

	/**
	 * The natives take the handle explicitly, so the static helpers further down can call them
	 * without a wrapper instance.
	 */
	static public native int sq_gettop_n(int vm);
	static public native int sq_gettype_n(int vm, int i);
	static public native int sq_getinteger_n(int vm, int i);
	static public native float sq_getfloat_n(int vm, int i);
	static public native String sq_getstring_n(int vm, int i);
	static public native void sq_pushinteger_n(int vm, int val);
	static public native void sq_pushfloat_n(int vm, float val);
	static public native void sq_pushstring_n(int vm, String val);
	static public native void sq_pushnull_n(int vm);

	/**
	 * These are callbacks into the VM; showInviteCodeDialog sends the combined tag and code with
	 * num 0.
	 */
	static public native void	sq_alertEvent_n(int sqvm, String str, int num);
	static public native void	sq_appEvent_n(int sqvm, int num);

	//-------------------------------------------------------------------------
	//	ダイアログを表示
	//
	//　　vm	：vm。
	//　　mes	：表示するメッセージ。
	// 　　tag	：ボタンとともに返すデータ。
	//-------------------------------------------------------------------------
	public static void showDialog(final int vm, final String mes, final String tag)
	{
		KGLActivity.getInstance().showCustomDialog(vm, mes, tag, "OK");
	}

	//-------------------------------------------------------------------------
	//	YesNoダイアログを表示
	//
	//　　vm	：vm。
	//　　mes	：表示するメッセージ。
	// 　　tag	：ボタンとともに返すデータ。
	//-------------------------------------------------------------------------
	public static void showYNDialog(final int vm,final String mes,final String tag)
	{
		// Two button labels are passed here, where showDialog passes only one.
		KGLActivity.getInstance().showCustomDialog(vm, mes, tag, "はい", "いいえ");
	}

	//-------------------------------------------------------------------------
	//	招待コードダイアログを表示
	//-------------------------------------------------------------------------
	public static void showInviteCodeDialog(final int vm, final String mes, final String lbl, final String btn,final String tag)
	{
		// The views are built inside a Runnable posted to KGLActivity's handler rather than on the
		// calling thread.
		KGLActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				
				DisplayMetrics metrics = new DisplayMetrics();
				KGLActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Density turns dp sizes into pixels; for example, a 280 dp width at density 2.0
				// becomes 560 px.
				float dencity = metrics.density;
				
				// Returning true from onTouchEvent consumes every touch on the full-screen
				// overlay, so views underneath do not receive it.
				final LinearLayout ll = new LinearLayout(KGLActivity.getInstance()){
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						super.onTouchEvent(event);
						return true;
					}

				};

				ll.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.setOrientation(LinearLayout.VERTICAL);
				// An alpha of 127 out of 255 gives a roughly half-transparent black backdrop over
				// the screen.
				ll.setBackgroundColor(Color.argb(127, 0,0, 0));
				KGLActivity.getInstance().addContentView(ll, new 
						LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				//メッセージ
				TextView tv = new TextView(KGLActivity.getInstance());
				tv.setText(mes);
				tv.setBackgroundResource(R.drawable.carbon280_80_r25);
				tv.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams tvparam = createLinearParam((int)(280*dencity), (int)(80*dencity));
				tvparam.setMargins(0, (int)(16*dencity), 0, 0);
				ll.addView(tv,tvparam);

				//招待コード入力欄
				final EditText edit = new EditText(KGLActivity.getInstance());
				// The visible-password variation with no suggestions and capital characters steers
				// the keyboard toward plain uppercase letters and digits.
				edit.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS|EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS|EditorInfo.TYPE_CLASS_TEXT);
				edit.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams tvparam1 = createLinearParam((int)(170*dencity), (int)(40*dencity));
				tvparam1.setMargins(0, (int)(8*dencity), 0, 0);
				ll.addView(edit, tvparam1);

				//ボタン
				Button button1 = new Button(KGLActivity.getInstance());
				button1.setText(btn);
				button1.setGravity(Gravity.CENTER);

				final View.OnClickListener listener = new Button.OnClickListener() {
					@Override
					public void onClick(View v) {

						SpannableStringBuilder sb = (SpannableStringBuilder)edit.getText();
						final String input = sb.toString();
						// Any character outside 0-9 or A-Z shows an alert and returns early, which
						// leaves the overlay up so the user can retry. Empty input passes this
						// check.
						for(int i=0;i<input.length();i++){
							char moji = input.charAt(i);
							if(!(('0'<=moji && moji<='9') || ('A'<=moji && moji<='Z'))){
								AlertDialog.Builder b = new AlertDialog.Builder(KGLActivity.getInstance());
								b.setMessage("招待コードは半角の数字と大文字英字で入力してください。");
								b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								});
								b.show();
								return;
							}
						}
						hideKeyBoard(v);

						// The overlay is made INVISIBLE, so it stays in the content view but no
						// longer shows.
						ll.setVisibility(View.INVISIBLE);
						String tmp = tag;
						//入力されていたら
						if(input.length()>0){
							tmp += "@"+sb.toString();
						}
						final String code = tmp;
						// The VM is notified from a new thread after about one second; an
						// interrupted sleep is ignored and the event is still sent.
						new Thread(new Runnable() {	
							@Override
							public void run() {
								try{
									Thread.sleep(1000);
								} catch(Exception e){}
								sq_alertEvent_n(vm,code,0);
							}
						}).start();
					}
				};
				button1.setOnClickListener(listener);
				// The button is 120 by 40 dp with a 12 dp top margin, scaled by the same density
				// as the other views.
				RelativeLayout.LayoutParams param = createParam((int)(120*dencity), (int)(40*dencity));
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				param.setMargins(0, (int)(12*dencity), 0, 0);
				ll.addView(button1, param);
				}
		});
	}
	
	/**
	 * These helpers only wrap the constructors, so callers must pass sizes already converted to
	 * pixels.
	 */
	static RelativeLayout.LayoutParams createParam(int w, int h){
		return new RelativeLayout.LayoutParams(w,h);
	}
	static LinearLayout.LayoutParams createLinearParam(int w,int h){
		return new LinearLayout.LayoutParams(w,h);
	}

	/**
	 * The soft keyboard is closed using the clicked view's window token, with the HIDE_NOT_ALWAYS
	 * flag.
	 */
	static void hideKeyBoard(View v){
		InputMethodManager imm = (InputMethodManager)KGLActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	//-------------------------------------------------------------------------
	//	インジケータを表示する
	//-------------------------------------------------------------------------
	public static void startIndicator()
	{
		KGLActivity.getInstance().startIndicator();
	}

	//-------------------------------------------------------------------------
	//	インジケータを非表示にする
	//-------------------------------------------------------------------------
	public static void stopIndicator()
	{ 
		KGLActivity.getInstance().stopIndicator();
	}

	//-------------------------------------------------------------------------
	//	MacAddress を取得(失敗時は "unknown" を返す)
	//
	//　　_sqvm 	：vm。
	//-------------------------------------------------------------------------
	public static void getMADR(final int _sqvm)
	{
		// The handle is stored in the shared static field, which each call overwrites before the
		// result is pushed to it.
		sqvm = _sqvm;
		WifiManager wifiManager = (WifiManager) KGLActivity.getInstance().getSystemService(Context.WIFI_SERVICE);

		//----------------------------
		// WIFI有効チェック
		//----------------------------
		boolean canuse = true;
		// The disabled, disabling and unknown states count as unusable; any other state is treated
		// as usable without changing Wi-Fi.
		switch(wifiManager.getWifiState())
		{
		case WifiManager.WIFI_STATE_DISABLED:
		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_UNKNOWN:
			canuse = false;
			break;
		default:
			break;
		}

		//----------------------------
		// WIFI無効なら有効化
		//----------------------------
		if(!canuse) wifiManager.setWifiEnabled(true);
		
		// Connection info is read after Wi-Fi may have just been enabled, and any Wi-Fi that was
		// enabled is switched off again before the push.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String address = wifiInfo.getMacAddress();

		//----------------------------
		// MACアドレスが取得できない場合
		//----------------------------
		if(address == null) address = "unknown";
		
		//----------------------------
		// WIFIを有効にしたのなら、元に戻して無効化
		//----------------------------
		if(!canuse) wifiManager.setWifiEnabled(false);
		// The result goes onto the VM stack rather than being returned, so the caller reads it
		// from there.
		sq_pushstring_n(sqvm, address);
	}
	
	//-------------------------------------------------------------------------
	//	機種の言語を取得(マナーモード時、先頭に"__MANNER__"が入る)
	//-------------------------------------------------------------------------
	public static void getLang(final int _sqvm)
	{
		String str = "";
		// Any ringer mode other than normal, such as silent or vibrate, adds the prefix.
		if(KGLActivity.getInstance().getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
		{
			str += "__MANNER__";
		}
		
		// For example, a Japanese locale in silent mode gives "__MANNER__ja_JP", and in normal
		// mode just "ja_JP".
		str += Locale.getDefault().toString();
		sq_pushstring_n(_sqvm, str);
	}		

	/**
	 * The purchase helpers forward the handle and their arguments unchanged to KGLActivity.
	 */
	public static void  beginAppPurchase(int _sqvm, String itemid ){
		KGLActivity.getInstance().beginAppPurchase(_sqvm,itemid);
	}
	
	public static void consumePurchaseItem(int _sqvm, String _data ){
		KGLActivity.getInstance().consumePurchaseItem(_sqvm,_data);
	}
	
	public static void getRePurchaseItem(int _sqvm){
		KGLActivity.getInstance().getRePurchaseItem(_sqvm);
	}

}
