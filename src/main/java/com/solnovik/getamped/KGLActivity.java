/*
 * Hosts a KGLView that runs "bin/main.kxr", and passes Android events to a script VM through SQVM
 * native calls. It forwards resume and pause (with the ringer state), runs in-app billing through
 * the Play billing service bound in onCreate, and shows choice dialogs and a wait spinner as
 * DialogFragments. Results go back as sq_alertEvent_n calls that carry a string tag and an
 * integer. billingService stays null until the connection callback runs. Billing calls made before
 * then report "repurchasenone" or "purchaseerror". sqInfo keeps the purchasing VM between
 * beginAppPurchase and onActivityResult.
 */
package com.solnovik.getamped;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class KGLActivity extends FragmentActivity {

	// 共通
	static KGLActivity instance;
	/**
	 * Shared main-thread handler that stopIndicator uses to delay dismissal; static so other
	 * classes can reach it through getHandler.
	 */
	private static final Handler handler = new Handler();

	public static KGLActivity getInstance() {
		return instance;
	}

	public static Handler getHandler() {
		return handler;
	}

	/**
	 * Response codes from the billing service; comparing them with int results unboxes each
	 * Integer.
	 */
	public static final Integer BILLING_RESPONSE_RESULT_OK = 0;
	public static final Integer BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final Integer BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	/**
	 * 0 means no spinner is up and 1 means one has been requested; it blocks a second
	 * startIndicator and is reset in CustomProgressDialog.onDismiss.
	 */
	private static int progressState = 0;
	/**
	 * Assigned in CustomProgressDialog.onCreateDialog and dismissed by stopIndicator.
	 */
	private static ProgressDialog waitDialog = null;

	KGLView v;

	IInAppBillingService billingService;
	/**
	 * Keeps billingService in step with the binding, clearing it on disconnect.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	private SQInfo sqInfo = null;

	/**
	 * Holds the VM handle of a pending purchase; tag is only ever set to "" here.
	 */
	public class SQInfo {
		public int vm;
		public String tag;

		public SQInfo(int _vm, String _tag) {
			vm = _vm;
			tag = _tag;
		}
	}

	/**
	 * Asks for owned "inapp" items with API version 3 and a null continuation token, so only the
	 * first page is read. The first non-null purchase JSON is sent and the method returns; with
	 * two entries, only the first is reported. Any exception is swallowed and no event is sent.
	 */
	public void getRePurchaseItem(final int _sqvm) {
		try {
			if (billingService != null) {
				Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						if (purchaseData != null) {
							// The JSON follows the tag with no separator, for example
							// "repurchaseitem{...}".
							SQVM.sq_alertEvent_n(_sqvm, "repurchaseitem" + purchaseData, 1);
				            return;
						}
					}
				}
			}
			// Reached when the service is null, the response is nonzero or every entry is null.
			SQVM.sq_alertEvent_n(_sqvm, "repurchasenone", 1);
		} catch (Exception e) {
		}
	}

	/*
	 * 
	 * アプリ側イベント
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first so getInstance works for code that runs during startup.
		instance = this;
		// Must come before setContentView, which happens below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		try {
			// Explicit package on the bind intent; if binding throws, the activity still starts
			// with billingService null.
			bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn,
					android.content.Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		v = new KGLView(getApplicationContext());
		setContentView(v);
		v.startKGL(new String[] { "bin/main.kxr" });
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A sqvm of 0 means no VM exists yet; resume sends 2 with a normal ringer and -2 for
		// silent or vibrate, and pause sends 3.
		if (SQVM.sqvm != 0) {
			if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				SQVM.sq_appEvent_n(SQVM.sqvm, 2);
			} else {
				SQVM.sq_appEvent_n(SQVM.sqvm, -2);
			}
		}
	}

	public int getRingerMode() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (SQVM.sqvm != 0) {
			SQVM.sq_appEvent_n(SQVM.sqvm, 3);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
		if (v != null) {
			try {
				// Stops the engine; an exception here is only logged.
				v.stopKGL();
				v = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back sends the task to the background instead of finishing it, and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/* アプリ課金 */
	public void beginAppPurchase(final int vm, final String itemid) {
		// Records the VM for onActivityResult and replaces any earlier pending purchase.
		sqInfo = new SQInfo(vm, "");
		final String packageName = getPackageName();
		try {
			// Runs the binder calls, which are synchronous, on a worker thread; an exception there
			// is reported as "purchaseerror".
			new Thread(new Runnable() {
				public void run() {
					try {
						// Requests a buy intent with developer payload "androidga".
						Bundle buy_intent_bundle = billingService.getBuyIntent(3, packageName, itemid, "inapp",
								"androidga");
						int response_code = buy_intent_bundle.getInt("RESPONSE_CODE");
						if (response_code == BILLING_RESPONSE_RESULT_OK) {
							PendingIntent pending_intent = (PendingIntent) buy_intent_bundle
									.getParcelable("BUY_INTENT");
							// Request code 1001 must match the check in onActivityResult.
							startIntentSenderForResult(pending_intent.getIntentSender(), 1001, new Intent(),
									Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						} else if (response_code == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
							// For an item already owned, searches owned purchases for a matching
							// productId. For example, itemid "x" with entry {"productId":"x",...}
							// sends "purchaseresult#{...}".
							Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
							int response = ownedItems.getInt("RESPONSE_CODE");
							if (response == 0) {
								ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
								for (int i = 0; i < purchaseDataList.size(); ++i) {
									String purchaseData = purchaseDataList.get(i);
									if (purchaseData != null) {
										JSONObject jo = new JSONObject(purchaseData);
                                        if (itemid.equals(jo.getString("productId"))) {
                                            SQVM.sq_alertEvent_n(sqInfo.vm, "purchaseresult#" + purchaseData, 1);
                                            return;
                                        }
									}
								}
							}
							// Sent when no owned entry matches or the owned-items query fails.
							SQVM.sq_alertEvent_n(vm, "purchaseerror", 1);
						}
						else {
							SQVM.sq_alertEvent_n(vm, "purchaseerror", 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						SQVM.sq_alertEvent_n(vm, "purchaseerror", 1);
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			SQVM.sq_alertEvent_n(vm, "purchaseerror", 1);
		}
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		if (request_code == 1001) {
			// A missing RESPONSE_CODE defaults to 0 and so counts as OK.
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				try {
					// No "#" separator here, unlike the already-owned path.
					SQVM.sq_alertEvent_n(sqInfo.vm, "purchaseresult" + purchaseData, 1);
				} catch (Exception e) {
					e.printStackTrace();
					SQVM.sq_alertEvent_n(sqInfo.vm, "purchaseerror", 1);
				}
			} else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
				// Cancel is reported with an empty tag.
				SQVM.sq_alertEvent_n(sqInfo.vm, "", 1);
			} else {
				SQVM.sq_alertEvent_n(sqInfo.vm, "purchaseerror", 1);
			}
		}

	}

	/* 消費型アイテムの消費 */
	public void consumePurchaseItem(final int _sqvm, final String data) {
		try {
			// Reads purchaseToken from the purchase JSON and consumes it. Success sends
			// "consumesuccess", a nonzero result sends nothing, and a parse or service exception
			// sends "purchaseerror".
			JSONObject jo = new JSONObject(data);
			String purchaseToken = jo.getString("purchaseToken");
			int res = billingService.consumePurchase(3, getPackageName(), purchaseToken);
			if (res == BILLING_RESPONSE_RESULT_OK) {
				SQVM.sq_alertEvent_n(_sqvm, "consumesuccess", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SQVM.sq_alertEvent_n(_sqvm, "purchaseerror", 1);
		}
	}

	/* (KEEP)選択型ダイアログ表示 */
	public void showCustomDialog(int _vm, String _mes, String _tag, String _btn1) {
		// A null second label leaves the dialog with one button.
		showCustomDialog(_vm, _mes, _tag, _btn1, null);
	}

	/* (KEEP)選択型ダイアログ表示 */
	public void showCustomDialog(int _vm, String _mes, String _tag, String _btn1, String _btn2) {
		CustomDialog cd = CustomDialog.newInstance(_vm, _mes, _tag, _btn1, _btn2);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(cd, null);
		// Allows the add even after state is saved; the dialog may then be lost if the activity is
		// recreated.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Arguments live in the fragment Bundle so they survive recreation. selectIdx stays -1 if the
	 * dialog closes without a button, becomes 1 for the positive button and 0 for the negative
	 * one.
	 */
	public static class CustomDialog extends DialogFragment {
		private static final String BUNDLE_KEY_VM = "vm";
		private static final String BUNDLE_KEY_MES = "mes";
		private static final String BUNDLE_KEY_TAG = "tag";
		private static final String BUNDLE_KEY_BTN1 = "btn1";
		private static final String BUNDLE_KEY_BTN2 = "btn2";
		int selectIdx = -1;

		public static CustomDialog newInstance(int _vm, String _mes, String _tag, String _btn1, String _btn2) {
			CustomDialog cd = new CustomDialog();
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_VM, _vm);
			bundle.putString(BUNDLE_KEY_MES, _mes);
			bundle.putString(BUNDLE_KEY_TAG, _tag);
			bundle.putString(BUNDLE_KEY_BTN1, _btn1);
			bundle.putString(BUNDLE_KEY_BTN2, _btn2);
			cd.setArguments(bundle);
			return cd;
		}

		public CustomDialog() {
			super();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				// Waits 500 ms on the thread that delivers the dismiss before reporting.
				Thread.sleep(500);
			} catch (Exception e) {
			}

			// Sends the dialog's tag together with the chosen index.
			SQVM.sq_alertEvent_n(getArguments().getInt(BUNDLE_KEY_VM), getArguments().getString(BUNDLE_KEY_TAG),
					selectIdx);
			super.onDismiss(dialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String mes = getArguments().getString(BUNDLE_KEY_MES);
			String btn1 = getArguments().getString(BUNDLE_KEY_BTN1);
			String btn2 = getArguments().getString(BUNDLE_KEY_BTN2);

			// Built on the static activity instance, not the fragment's host.
			AlertDialog.Builder b = new AlertDialog.Builder(KGLActivity.getInstance()).setMessage(mes).setPositiveButton(btn1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectIdx = 1;
							dialog.dismiss();
						}
					});

			if (btn2 != null) {
				b.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectIdx = 0;
						dialog.dismiss();
					}
				});
			}

			return b.create();
		}
	}

	/* (KEEP)インジケーター表示開始 */
	public void startIndicator() {
		// Ignored while a spinner is already requested.
		if (progressState == 0) {
			progressState = 1;
			CustomProgressDialog cpd = CustomProgressDialog.newInstance();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(cpd, null);
			ft.commitAllowingStateLoss();
		}
	}

	/* (KEEP)インジケーター表示停止 */
	public void stopIndicator() {
		// Does nothing unless a spinner was started.
		if (progressState == 1) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Dismisses one second later; onDismiss then resets progressState.
					waitDialog.dismiss();
				}
			}, 1000);
		}
	}

	public static class CustomProgressDialog extends DialogFragment {
		public static CustomProgressDialog newInstance() {
			return new CustomProgressDialog();
		}

		public CustomProgressDialog() {
			super();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Reset after dismissal so the next startIndicator can show a new spinner.
			progressState = 0;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			waitDialog = new ProgressDialog(KGLActivity.getInstance());
			// Not cancelable, so only stopIndicator closes it.
			waitDialog.setCancelable(false);
			waitDialog.setMessage("ちょっと待っててね...");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return waitDialog;
		}
	}
}
