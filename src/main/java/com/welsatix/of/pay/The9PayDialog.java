/*
 * Shows a payment web page in a full-screen dialog, then checks the outcome with the payment
 * server and reports it to a PayListener. Builder.create builds the page URL and the plain JSON
 * validation data, and onCreate loads that URL into a WebView whose page calls back through the
 * The9Payment JavaScript object. Those callbacks supply a public key, encrypt the validation data
 * and start confirm(). confirm() polls the server on a background thread and posts the outcome to
 * the main-thread handler. Every result goes through showDialog, which keeps at most one alert or
 * progress dialog visible, while candismiss, finished, canceled and waiting coordinate closing
 * between both threads.
 */
package com.welsatix.of.pay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.openfeint.api.OpenFeint;
import com.openfeint.internal.OpenFeintInternal;
import com.welsatix.of.pay.utils.DeviceInfo;
import com.welsatix.of.pay.utils.MD5;
import com.welsatix.of.pay.utils.RSAUtil;
import com.welsatix.of.pay.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class The9PayDialog extends Dialog {
	private Context context;
	private String url;
	private String order_id;
	private PayListener payListener;
	private WebView webView;
	/**
	 * Starts as the JSON {id, price} from Builder, is replaced by its public-key encryption once
	 * the page supplies a key, and is sent as the data form field on each confirm request.
	 */
	private String validateData;
	/**
	 * Set only by the Cancel state's confirm button; the polling thread checks it after each
	 * response and stops without reporting.
	 */
	private boolean canceled;
	/**
	 * Set by dismiss(); once true, showDialog ignores every later state, so late results from the
	 * polling thread show nothing.
	 */
	private boolean finished;
	/**
	 * Key supplied by the page, used both to encrypt validateData and to decrypt confirm
	 * responses.
	 */
	private String publicKey;
	private Handler handler;
	/**
	 * Loop condition of the polling thread; cleared on success and on user cancel.
	 */
	private boolean waiting = true;
	/**
	 * Set when the page calls confirm; after that the Back key no longer opens the cancel prompt.
	 */
	private boolean clickOK = false;
	/**
	 * True once confirm() has started polling, so backing out of the cancel prompt returns to the
	 * progress dialog instead of the Waiting alert.
	 */
	private boolean confirm = false;
	/**
	 * Guards dismiss(): only button handlers set it, right before dismissing, so any other dismiss
	 * call leaves the payment dialog open.
	 */
	private boolean candismiss = false;
	/**
	 * Host of the payment server; the WebView renders a page only when its URL contains this text.
	 */
	private final static String HOST = "api.pay.example";
	/**
	 * Server replies, compared after decryption, that decide the polling outcome; any reply other
	 * than the four checked ones, NOT_PAID included, counts as not yet done and is retried.
	 */
	private final static String FINISHED = "FINISHED";
	private final static String NOT_PAID = "NOT_PAID";
	private final static String NOT_EXIST = "NOT_EXIST";
	private final static String DATA_INVALID = "DATA_INVALID";
	private final static String ALREADY_PAID = "ALREADY_PAID";
	private final static boolean DEBUG = false;
	private AlertDialog myDialog;
	private ProgressDialog pd;

	/**
	 * Stores what onCreate and confirm need; the WebView itself is built later, in onCreate.
	 */
	protected The9PayDialog(Context context,String url, String order_id, String validateData,
			PayListener payListener) {
		super(context, android.R.style.Widget_WebView);
		this.context = context;
		this.url = url;
		this.order_id = order_id;
		this.payListener = payListener;
		this.validateData = validateData;
	}

	protected The9PayDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected The9PayDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so runnables posted by the polling thread and by the
		// JavaScript callbacks run there.
		handler = new Handler();
		final ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		webView = new WebView(context);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The page reaches confirm, cancel and paidBefore of JavascriptInterface through the
		// global name The9Payment.
		webView.addJavascriptInterface(new JavascriptInterface(),
				"The9Payment");
		setContentView(webView, ll);
		webView.loadUrl(url);
	}

	@Override
	public void dismiss() {
		// Ignores every dismiss not preceded by candismiss = true.
		if(!candismiss) return;
		// Marks the flow done so showDialog drops any result still posted afterwards.
		finished = true;
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!clickOK){
				//如果有JS控制，就不管back,否则询问是否取消
				showCancelDialog();
				// Returning true consumes the key, so the payment dialog stays open behind the
				// prompt.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void confirm() {
		// Recorded before the thread starts, so the cancel prompt's second button knows polling is
		// under way.
		confirm = true;
		new Thread() {
			@Override
			public void run() {
				int i = 0;
				// At most 5 attempts: each non-final reply or I/O error counts one, and a
				// non-final reply also sleeps 5000 ms, so polling gives up after about 25 seconds
				// of waits plus request time.
				while (waiting && i < 5) {
					String url = "http://" + HOST + "/payment/pass9/confirm";
					HttpPost hp = new HttpPost(url);
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					// Read again on every attempt, so it sends whatever validateData holds at that
					// moment.
					params.add(new BasicNameValuePair("data", validateData));
					try {
						hp.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					DefaultHttpClient hc = new DefaultHttpClient();
					HttpResponse hr = null;
					try {
						hr = hc.execute(hp);
						InputStream is = hr.getEntity().getContent();
						// Collects the body into temp in 1024-byte chunks, then copies the filled
						// size into an exact-length array before decoding as UTF-8.
						byte[] temp = new byte[65536];
						byte[] buffer = new byte[1024];
						int size = 0;
						int length = -1;
						while ((length = is.read(buffer)) != -1) {
							System.arraycopy(buffer, 0, temp, size, length);
							size += length;
						}
						byte[] content = new byte[size];
						System.arraycopy(temp, 0, content, 0, size);
						String result = new String(content, "utf-8");
						try {
							// If decryption throws, result keeps the raw body and is compared as
							// is.
							result = RSAUtil.decryptPublic(publicKey, result);
						} catch (Exception e) {
							e.printStackTrace();
						}	
						
						// A user cancel seen here ends polling silently, because the cancel button
						// has already reported cancel.
						if (canceled) {
							waiting = false;
							return;
						}
						
						// Both replies mean paid: stop polling and show Success on the main
						// thread.
						if (FINISHED.equals(result)
								|| ALREADY_PAID.equals(result)) {
							waiting = false;
							handler.post(new Runnable() {

								@Override
								public void run() {
									showDialog(The9PayDialog.State.Success);
								}
							});
							return;
						}

						// These replies end the thread at once, with no further retries.
						if (DATA_INVALID.equals(result)
								|| NOT_EXIST.equals(result)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showDialog(The9PayDialog.State.Failure);
								}
							});
							return;
						}
						i++;
						Thread.sleep(5000);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						// I/O failures count as an attempt but retry immediately, without the
						// 5-second pause.
						i++;
					} catch (IOException e) {
						e.printStackTrace();
						i++;
					} catch (InterruptedException e) {
						// An interrupted sleep just starts the next attempt early; that attempt
						// was already counted before sleeping.
						e.printStackTrace();
					}
				}
				// Reached after five attempts without a final reply or when waiting is cleared;
				// after a user cancel, finished is already true, so showDialog ignores this
				// Failure.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(The9PayDialog.State.Failure);
					}
				});
			}
		}.start();
	}

	/**
	 * Each state carries the icon, title and message for showDialog, and it also selects the
	 * buttons there.
	 */
	enum State {
		Success(android.R.drawable.ic_dialog_info, "支付成功", "点击确认返回游戏！"), Failure(
				android.R.drawable.ic_dialog_alert, "支付失败",
				"对不起，支付失败。请确认您已经完成支付流程。"), Waiting(
				android.R.drawable.ic_dialog_info, "支付中",
				"正在进行支付流程。完成支付后，请点击“完成支付”，以获取物品。"), PaidBefore(
				android.R.drawable.ic_dialog_info,"提示！","如果您确实已经支付过而没有得到商品，请点击下面的”完成支付“进行验证，\n要放弃支付，请点击“放弃支付”。"
				), Cancel(
						android.R.drawable.ic_dialog_alert, "确认退出" ,"确认要退出支付流程吗？\n（如果在确认支付后非正常退出，可能造成支付了费用却得不到所购买的产品！）");

		int icon;
		String title;
		String message;

		State(int icon, String title, String message) {
			this.icon = icon;
			this.title = title;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Replaces whatever progress or alert dialog is up with a new alert for the given state, so
	 * only one is visible at a time; does nothing once the payment dialog is finished.
	 */
	private void showDialog(final State state) {
		if (finished)
			return;
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		}
		myDialog = new AlertDialog.Builder(context).create();
		//hook: replace the dialog's internal button handler so clicks don't auto-dismiss it
		ButtonHandler buttonHandler = new ButtonHandler(myDialog);
		// If reflection fails, the exception is swallowed and the alert keeps its own button
		// handling.
		try {
			Field field = myDialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(myDialog);              
			
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, buttonHandler);
		} catch (Exception e) {
		}
		myDialog.setIcon(state.icon);
		myDialog.setTitle(state.title);
		myDialog.setMessage(state.message);
		switch (state) {
		case Success:
			myDialog.setButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Set before dismissing, since dismiss() does nothing otherwise; the
							// listener hears the result only after both dialogs close.
							candismiss = true;
							dialog.dismiss();
							The9PayDialog.this.dismiss();
							payListener
									.success(order_id);
						}
					});
			break;
		case Failure:
			myDialog.setButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							candismiss = true;
							dialog.dismiss();
							The9PayDialog.this.dismiss();
							payListener
									.failure(order_id);
						}
					});
			break;
		case Waiting:
		case PaidBefore:
			// The positive button starts polling and swaps this alert for the progress dialog.
			myDialog.setButton("完成支付",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							confirm();
							showProgressDialog();
						}
					});
			myDialog.setButton2("放弃支付",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Abandoning only asks for confirmation; nothing is reported until the
							// Cancel state's button is pressed.
							showDialog(State.Cancel);
						}
					});
			break;
		case Cancel:
			myDialog.setButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							candismiss = true;
							// canceled and waiting stop the polling thread, and candismiss lets
							// dismiss() run, which sets finished so a pending result is not shown.
							canceled = true;
							waiting = false;
							dialog.dismiss();
							The9PayDialog.this.dismiss();
							payListener
									.cancel(order_id);
						}
					});
			myDialog.setButton2("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Returns to the screen the user left: the progress dialog while
							// polling, otherwise the Waiting alert.
							if(confirm){
								showProgressDialog();
							}else{
								showDialog(State.Waiting);
							}
						}
					});
		default:
			break;
		}
		// Back is swallowed, and together with setCancelable(false) this leaves the buttons as the
		// only way out of the alert.
		myDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		myDialog.setCancelable(false);
		myDialog.show();
	}

	/**
	 * Non-cancelable progress shown while confirm() polls; its only button leads to the Cancel
	 * confirmation, and the polling result later replaces it through showDialog.
	 */
	private void showProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		}
		pd = new ProgressDialog(context);
		pd.setTitle("验证支付");
		pd.setMessage("正在验证支付结果，请稍候。");
		pd.setIcon(android.R.drawable.ic_dialog_info);
		pd.setCancelable(false);
		pd.setButton("放弃支付", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog(State.Cancel);
			}
		});
		pd.show();
	}

	/**
	 * Standalone prompt used before confirmation, from the Back key or the page's cancel call; it
	 * is not kept in myDialog, so showDialog does not close it, and it reports cancel without
	 * touching the polling flags.
	 */
	private void showCancelDialog() {
		AlertDialog cancelDialog = new AlertDialog.Builder(context)
				.create();
		cancelDialog.setIcon(android.R.drawable.ic_dialog_alert);
		cancelDialog.setTitle("确认放弃");
		cancelDialog
				.setMessage("您真的要放弃本次支付吗？");
		cancelDialog.setButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						candismiss = true;
						dialog.dismiss();
						The9PayDialog.this.dismiss();
						payListener
								.cancel(order_id);
					}
				});
		cancelDialog.setButton2("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		cancelDialog.show();
	}

	/**
	 * Called from page JavaScript on a thread other than the main one, so UI work is posted to
	 * handler.
	 */
	class JavascriptInterface {
		public void confirm(final String publicKey) {
			// Set at once on the calling thread, so Back stops opening the cancel prompt even
			// before the posted work runs.
			clickOK = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					The9PayDialog.this.publicKey = publicKey;
					try {
						// If encryption throws, validateData stays the plain JSON.
						The9PayDialog.this.validateData = RSAUtil.encryptPublic(
								publicKey, The9PayDialog.this.validateData);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The page is hidden, not closed, and the payment dialog stays up behind the
					// Waiting alert.
					webView.setVisibility(View.INVISIBLE);
					showDialog(State.Waiting);
				}
			});
		}

		public void cancel() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showCancelDialog();
				}
			});
		}

		/**
		 * For a payment the page reports as already made: rebuilds validateData from the page's
		 * order id and price and starts verification at once, skipping the Waiting alert.
		 */
		public void paidBefore(final String order_id,final String price,final String publicKey) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.INVISIBLE);
					// Must come before getValidateData, which encrypts with this field.
					The9PayDialog.this.publicKey = publicKey;	
					The9PayDialog.this.validateData = getValidateData(order_id, price);
					The9PayDialog.this.confirm();
					showProgressDialog();
				}
			});
		}

		/**
		 * Returns null when encryption throws.
		 */
		private String getValidateData(String sp_order_id, String price) {
			String vd = "{\"id\":\"" + sp_order_id + "\",\"price\":\"" + price
					+ "\"}";
			String content = null;
			try {
				content = RSAUtil.encryptPublic(publicKey, vd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return content;
		}
	}

	/**
	 * Keeps the WebView on the payment host and ignores load errors.
	 */
	class WebClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Passes resource loads to the default handling only for payment-host URLs or on SDK
			// levels above ECLAIR_MR1.
			if (url.contains(HOST) || Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A page outside HOST is opened by an external app through ACTION_VIEW and stopped in
			// the WebView, so only payment-host pages render here.
			if (!url.contains(HOST)) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(i);
				view.stopLoading();
				return;
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
	}
	
	/**
	 * url collects parameters during create and is reset afterwards, so one Builder can create
	 * several dialogs.
	 */
	public static class Builder {
		private Context context;
		private final String URL = "http://"+HOST+"/payment/pass9/new?";
		private String url = URL;
		private final String[] paramsKey = new String[] { "user_id",
				"consumer_id", "title", "quantity", "unit_price", "price",
				"chanel_id", "game_id", "description", "udid", "md5",
				"sp_order_id", "order_id" };

		public Builder(Context context) {
			this.context = context;
		}

		private String getParam(String key, String value) {
			// Example: getParam("quantity", "2") gives [payment][quantity]=2, and create joins
			// these with &.
			return "[payment][" + key + "]=" + value;
		}

		/**
		 * 创建支付界面。 注意：
		 * 请一定要注意参数quantity*unit_price不能等于0，否则会抛出{@link RuntimeException}！
		 * 
		 * @param title
		 *            显示在支付界面的产品名称。title最多只使用前10个字符。
		 * @param description
		 *            产品描述。
		 * @param order_id
		 *            游戏厂商的订单号，回调时传回给 {@link PayListener}。
		 * @param unit_price
		 *            单价
		 * @param quantity
		 *            数量
		 * @param payListener
		 *            支付回调接口 {@link PayListener}
		 * @return 返回支付对话框。
		 * @throws NullPointerException
		 *             抛出空指针异常，当传入的*payListener*变量为null
		 * @throws RuntimeException
		 *             抛出运行时异常。当quantity*unit_price == 0 or the OpenFeint not be init.
		 */
		public The9PayDialog create(String title, String description,
				String order_id, float unit_price, int quantity,
				PayListener payListener) {
			if (payListener == null)
				throw new NullPointerException("payListener is null!");
			// Float product: unit_price 0.5 with quantity 2 gives 1.0 and passes, while a quantity
			// or price of 0 throws.
			if (unit_price * quantity == 0)
				throw new RuntimeException(
						"unit_price * quantity == 0 ... please check parameters.");
			if (title == null) {
				title = "";
			}
			if (description == null) {
				description = "";
			}
			if (order_id == null) {
				order_id = "";
			}
			// OpenFeint must be initialised first, because its app store and app id fill chanel_id
			// and game_id.
			if (OpenFeintInternal.getInstance() == null) {
				throw new RuntimeException("please initialize OpenFeint.");
			}
			String sp_order_id = StringUtils.getUUID();
			if (OpenFeint.isUserLoggedIn()) {
				// Appended right after the ? of the base URL; a logged-out user is sent as the
				// text null.
				url += getParam("user_id", OpenFeint.getCurrentUser().userID());
			} else {
				url += getParam("user_id", "null");
			}
			url += "&" + getParam("consumer_id", "null");
			title = title == null ? "" : title;
			// Example: the 12-character title ABCDEFGHIJKL is sent as ABCDEFGHIJ.
			title = title.length() > 10 ? title.substring(0, 10) : title;
			url += "&" + getParam("title", title);
			url += "&" + getParam("quantity", quantity + "");
			url += "&" + getParam("unit_price", unit_price + "");
			// Same product as the validation data price, e.g. quantity 2 with unit_price 1.5 gives
			// 3.0.
			url += "&" + getParam("price", (quantity * unit_price) + "");
			url += "&" + getParam("chanel_id", OpenFeintInternal.appStore);
			url += "&"
					+ getParam("game_id", OpenFeintInternal.getInstance().getAppID());
			url += "&" + getParam("description", description);
			url += "&" + getParam("udid", DeviceInfo.getIMEI(context));
			// Hashes the plain concatenation, e.g. description Gem, price 1.5 and quantity 2 give
			// Gem1.52 followed by the IMEI.
			String md5 = description + unit_price + quantity
					+ DeviceInfo.getIMEI(context);
			url += "&" + getParam("md5", MD5.encrypt(md5.getBytes(), ""));
			url += "&" + getParam("sp_order_id", sp_order_id);
			url += "&" + getParam("order_id", order_id);
			// URL-encode the text after the last '/' up to the first '?' or '.'
			int start = url.lastIndexOf('/');
			String sub = url.substring(start + 1);
			sub = sub.split("\\?")[0];
			sub = sub.split("\\.")[0];
			String us = "";
			try {
				us = URLEncoder.encode(sub, "utf-8");
			} catch (UnsupportedEncodingException e) {
				// On encoding failure the DATA_INVALID text replaces sub in the URL.
				us = DATA_INVALID;
				Log.e("The9Pay",e.getMessage());
				e.printStackTrace();
			}
			// URLEncoder writes spaces as +, and they become %20 here.
			us = us.replace("+", "%20");
			// replace changes every occurrence of sub in the URL, not just the one after the last
			// slash.
			url = url.replace(sub, us);
			// The validation data starts as plain JSON and is encrypted later with the key the
			// page supplies.
			The9PayDialog pd = new The9PayDialog(context, url, order_id,
					getValidateData(sp_order_id, (quantity * unit_price) + ""),
					payListener);
			// Reset so the next create starts from the bare base URL.
			url = URL;
			return pd;
		}

		/**
		 * Example: id abc and price 3.0 give {"id":"abc","price":"3.0"}.
		 */
		private String getValidateData(String sp_order_id, String price) {
			return "{\"id\":\"" + sp_order_id + "\",\"price\":\"" + price
					+ "\"}";
		}

		
	}

	/**
	 * Installed into each alert by showDialog. It only forwards button clicks to their listener
	 * with the weakly held dialog and never dismisses, so each listener closes the alert itself or
	 * replaces it through showDialog.
	 */
	class ButtonHandler extends Handler {
		private WeakReference<DialogInterface> mDialog;
    
		public ButtonHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}
    
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
					((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
					break;
			}            
		}
	}
}
