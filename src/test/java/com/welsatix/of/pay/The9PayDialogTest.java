package com.welsatix.of.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class The9PayDialogTest {
	/**
	 * Pay page URL up to the user id; pages on this host stay inside the WebView.
	 */
	private static final String PAGE = "http://api.pay.example/payment/pass9/new?[payment][user_id]=";
	/**
	 * Listener calls in order as kind:orderId; close requires exactly one.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final PayListener listener = new PayListener() {
		public void success(String orderId) { calls.add("success:" + orderId); }
		public void failure(String orderId) { calls.add("failure:" + orderId); }
		public void cancel(String orderId) { calls.add("cancel:" + orderId); }
	};
	private Activity activity;
	private PayServer server;
	/**
	 * Volatile because the server's handler thread reads answer and writes posted and posts while
	 * the test thread reads them.
	 */
	private volatile String answer;
	private volatile String posted;
	private volatile int posts;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		OpenFeint.initialize("game42");
		OpenFeint.login("user7");
		// answer is reached only when the decrypted data matches the id and price form, so posts
		// counts valid confirm posts.
		server = new PayServer(80) {
			@Override
			protected String answer(String data) {
				posted = data;
				posts++;
				return answer != null ? answer : super.answer(data);
			}
		};
	}

	@After
	public void tearDown() {
		// Frees port 80 so the next test's setUp can bind it again.
		server.stop();
	}

	private The9PayDialog create() {
		// A 12-character title, unit price 2.5 and quantity 3: the URL must show the title cut to
		// 10 characters and price 7.5.
		return new The9PayDialog.Builder(activity).create("0123456789AB", "sword", "order1", 2.5f, 3, listener);
	}

	private The9PayDialog show() {
		The9PayDialog dialog = create();
		dialog.show();
		return dialog;
	}

	private static WebView webView(The9PayDialog dialog) {
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static The9PayDialog.JavascriptInterface page(The9PayDialog dialog) {
		return (The9PayDialog.JavascriptInterface) shadowOf(webView(dialog)).getJavascriptInterface("The9Payment");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog shown(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/**
	 * Presses a button, drains the looper and checks the next alert's title.
	 */
	private static AlertDialog click(AlertDialog dialog, int which, String next) {
		dialog.getButton(which).performClick();
		idle();
		return shown(next);
	}

	/** Waits for the confirm thread's result, as the dialog's looper would. */
	private static AlertDialog await(String title) throws InterruptedException {
		// Polls every 100 ms for up to 40 s, draining the looper each time, since the result comes
		// from another thread; 40 s leaves room for five unpaid tries spanning at least 20 s.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString())) {
				return dialog;
			}
		}
		throw new AssertionError("no " + title);
	}

	private void close(AlertDialog result, The9PayDialog dialog, String call) {
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList(call), calls);
	}

	@Test
	public void createComposesThePayPage() {
		String url = shadowOf(webView(show())).getLastLoadedUrl();
		// consumer_id is null, 2.5 times 3 gives price 7.5, and chanel_id is
		// OpenFeintInternal.appStore.
		String expected = PAGE + "user7&[payment][consumer_id]=null&[payment][title]=0123456789"
				+ "&[payment][quantity]=3&[payment][unit_price]=2.5&[payment][price]=7.5&[payment][chanel_id]=android"
				+ "&[payment][game_id]=game42&[payment][description]=sword&[payment][udid]=356938035643809"
				+ "&[payment][md5]=c42e48a3af82c34f5c7e0a8dc0899107&[payment][sp_order_id]=";
		// sp_order_id is a fresh UUID on every create, so only its 36-character form is checked.
		assertTrue(url, url.matches(Pattern.quote(expected) + "[0-9a-f-]{36}" + Pattern.quote("&[payment][order_id]=order1")));

		OpenFeint.login(null);
		assertTrue(shadowOf(webView(show())).getLastLoadedUrl().startsWith(PAGE + "null&"));
	}

	@Test
	public void createRefusesBadCalls() {
		// A null listener throws NullPointerException, zero quantity a RuntimeException, and an
		// uninitialised OpenFeint a RuntimeException with this message.
		try {
			new The9PayDialog.Builder(activity).create("t", "d", "o", 1f, 1, null);
			fail();
		} catch (NullPointerException e) {
		}
		try {
			new The9PayDialog.Builder(activity).create("t", "d", "o", 1f, 0, listener);
			fail();
		} catch (RuntimeException e) {
		}
		OpenFeint.initialize(null);
		try {
			create();
			fail();
		} catch (RuntimeException e) {
			assertEquals("please initialize OpenFeint.", e.getMessage());
		}
	}

	@Test
	public void showOpensPagesOffThePayHostInTheBrowser() {
		WebView web = webView(show());
		assertNotNull(shadowOf(web).getJavascriptInterface("The9Payment"));
		// A page on the pay host stays in the WebView; any other host goes to a browser through
		// ACTION_VIEW.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://api.pay.example/payment/pass9/help", null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://bank.example/pay", null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://bank.example/pay", intent.getDataString());
	}

	@Test
	public void cancelAsksBeforeClosing() {
		The9PayDialog dialog = show();
		// Back is consumed and asks first; the negative button keeps the dialog open with no
		// listener call.
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shown("确认放弃").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(dialog.isShowing());
		assertTrue(calls.isEmpty());

		// The page's cancel asks the same question, and its positive button ends with cancel.
		page(dialog).cancel();
		idle();
		close(shown("确认放弃"), dialog, "cancel:order1");
	}

	@Test
	public void payConfirmsWithTheServer() throws Exception {
		The9PayDialog dialog = show();
		// This sp_order_id must come back as the id in the posted validate data.
		Matcher sp = Pattern.compile("sp_order_id\\]=([^&]*)").matcher(shadowOf(webView(dialog)).getLastLoadedUrl());
		assertTrue(sp.find());
		// confirm hides the WebView and shows 支付中, whose positive button starts verification.
		page(dialog).confirm(server.getPublicKey());
		idle();
		assertEquals(View.INVISIBLE, webView(dialog).getVisibility());
		click(shown("支付中"), DialogInterface.BUTTON_POSITIVE, "验证支付");
		// Set after the click, so an earlier poll may still get NOT_PAID; await waits for the
		// FINISHED reply.
		answer = "FINISHED";
		close(await("支付成功"), dialog, "success:order1");
		assertEquals("{\"id\":\"" + sp.group(1) + "\",\"price\":\"7.5\"}", posted);
	}

	@Test
	public void paidBeforeConfirmsTheGivenOrder() throws Exception {
		The9PayDialog dialog = show();
		// paidBefore goes straight to 验证支付 with the page's order id and price, yet the listener
		// still reports order1.
		page(dialog).paidBefore("order9", "7.5", server.getPublicKey());
		idle();
		shown("验证支付");
		assertEquals(View.INVISIBLE, webView(dialog).getVisibility());
		answer = "ALREADY_PAID";
		close(await("支付成功"), dialog, "success:order1");
		assertEquals("{\"id\":\"order9\",\"price\":\"7.5\"}", posted);
	}

	@Test
	public void failureAfterARefusalOrFiveUnpaidTries() throws Exception {
		The9PayDialog dialog = show();
		// NOT_EXIST ends in failure at once, well under the 4 s check.
		answer = "NOT_EXIST";
		page(dialog).confirm(server.getPublicKey());
		idle();
		long start = System.currentTimeMillis();
		shown("支付中").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		close(await("支付失败"), dialog, "failure:order1");
		assertTrue(System.currentTimeMillis() - start < 4000);

		calls.clear();
		posts = 0;
		dialog = show();
		// A null answer makes every reply NOT_PAID: the dialog gives up after five posts spread
		// over at least 20 s.
		answer = null;
		page(dialog).confirm(server.getPublicKey());
		idle();
		start = System.currentTimeMillis();
		click(shown("支付中"), DialogInterface.BUTTON_POSITIVE, "验证支付");
		close(await("支付失败"), dialog, "failure:order1");
		assertTrue(System.currentTimeMillis() - start >= 20000);
		assertEquals(5, posts);
	}

	@Test
	public void abandonStopsThePolling() throws Exception {
		The9PayDialog dialog = show();
		page(dialog).confirm(server.getPublicKey());
		idle();
		// Negative on 支付中 or 验证支付 asks 确认退出, whose negative returns to the previous alert.
		AlertDialog ask = click(shown("支付中"), DialogInterface.BUTTON_NEGATIVE, "确认退出");
		AlertDialog waiting = click(ask, DialogInterface.BUTTON_NEGATIVE, "支付中");
		AlertDialog progress = click(waiting, DialogInterface.BUTTON_POSITIVE, "验证支付");
		// Waits for the first poll to reach the server, so the abandon happens mid-verification.
		while (posts == 0) {
			Thread.sleep(10);
		}
		ask = click(progress, DialogInterface.BUTTON_POSITIVE, "确认退出");
		progress = click(ask, DialogInterface.BUTTON_NEGATIVE, "验证支付");
		close(click(progress, DialogInterface.BUTTON_POSITIVE, "确认退出"), dialog, "cancel:order1");
		// Six more seconds with no further post or callback show the polling ended with the
		// dialog.
		Thread.sleep(6000);
		idle();
		assertEquals(1, posts);
		assertEquals(Arrays.asList("cancel:order1"), calls);
	}
}
