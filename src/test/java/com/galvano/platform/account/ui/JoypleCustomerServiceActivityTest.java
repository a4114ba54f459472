/*
 * Tests JoypleCustomerServiceActivity with a WebView shadow that records postUrl, so the page URL
 * and form body can be checked without loading anything. open() starts the screen with fixed
 * extras once SdkTestSupport.start has run. The tests then drive the close button, the web view's
 * key listener, and the chrome client's file chooser and alert handlers. The recorded URL is
 * static and is reset in setUp, so a test that expects no post sees only its own.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvano.platform.Galvano;
import com.galvano.platform.JR;
import com.galvano.platform.JoypleDialog;
import com.galvano.platform.SdkTestSupport;
import com.galvano.platform.account.JoypleAPI;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JoypleCustomerServiceActivityTest.PostRecorder.class)
public class JoypleCustomerServiceActivityTest {

	/** Records what the page is posted (the framework's WebView loads nothing here). */
	@Implements(WebView.class)
	public static class PostRecorder extends ShadowWebView {
		/**
		 * Static, because Robolectric creates the shadow instances; the last post from any web
		 * view lands here.
		 */
		static String url;
		static String body;

		@Implementation
		protected void postUrl(String u, byte[] postData) {
			url = u;
			// Decoded as UTF-8 so the form body can be searched as text.
			body = new String(postData, StandardCharsets.UTF_8);
		}
	}

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.start();
		PostRecorder.url = null;
	}

	private JoypleCustomerServiceActivity open() {
		// The extras include characters that must be URL-encoded: &, a space and JSON punctuation.
		Intent intent = new Intent(Galvano.getStaticContext(), JoypleCustomerServiceActivity.class)
				.putExtra("client_secret", "s&1").putExtra("uid", "U1").putExtra("nickname", "Kim Lee")
				.putExtra("user_fields", "{\"zone\":\"3\"}");
		return Robolectric.buildActivity(JoypleCustomerServiceActivity.class, intent).setup().get();
	}

	@Test
	public void postsExtrasAndClosesOnCloseButton() {
		JoypleCustomerServiceActivity screen = open();
		assertEquals(JoypleAPI.JOYPLE_CUSTOMER_WEB_URL, PostRecorder.url);
		// & is encoded as %26.
		assertTrue(PostRecorder.body.contains("client_secret=s%261"));
		// A space is encoded as +, in form style.
		assertTrue(PostRecorder.body.contains("nickname=Kim+Lee"));
		assertTrue(PostRecorder.body.contains("user_fields=%7B%22zone%22%3A%223%22%7D"));
		// A server field is sent even without a value, either in the middle of the body or at its
		// end.
		assertTrue(PostRecorder.body.contains("server=&") || PostRecorder.body.endsWith("server="));
		assertEquals("Customer Service",
				((TextView) screen.findViewById(JR.id("joyple_customer_service_top_title_tv"))).getText().toString());

		screen.findViewById(JR.id("joyple_customer_service_close_btn")).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backKeyCloses() throws Exception {
		JoypleCustomerServiceActivity screen = open();
		WebView web = (WebView) screen.findViewById(JR.id("joyple_customer_service_wv"));
		// Reads the key listener from View's private fields, since View has no getter for it.
		Object info = ReflectionHelpers.getField(web, "mListenerInfo");
		View.OnKeyListener keys = ReflectionHelpers.getField(info, "mOnKeyListener");
		// A key-down of back is consumed and finishes the screen.
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pickedImageGoesBackToPage() {
		JoypleCustomerServiceActivity screen = open();
		WebView web = (WebView) screen.findViewById(JR.id("joyple_customer_service_wv"));
		final Uri[][] got = new Uri[1][];
		// The chooser params are null here, yet the screen still starts a chooser.
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				got[0] = value;
			}
		}, null);

		ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		// The chooser goes out with request code 15003, and its result must come back under the
		// same code.
		assertEquals(15003, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The result carries one image URI as data, which the page callback gets as a one-element
		// array.
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/images/42")));
		assertEquals("content://media/images/42", got[0][0].toString());
	}

	@Test
	public void pageAlertShowsOnlyTheSdkDialogAndAnswersThePage() {
		JoypleCustomerServiceActivity screen = open();
		WebView web = (WebView) screen.findViewById(JR.id("joyple_customer_service_wv"));
		final boolean[] answered = new boolean[1];
		// Marks when the alert result is confirmed.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				answered[0] = true;
			}
		});
		// true: the web view shows no alert of its own
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "", "Sent", result));
		// The page's alert is answered while the dialog is still up, so answering does not wait
		// for the dialog to close.
		assertTrue(answered[0]);
		// The message shows in the SDK's JoypleDialog instead.
		assertTrue(ShadowDialog.getLatestDialog() instanceof JoypleDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void closesAtOnceWithoutStaticContext() {
		// With Galvano's static context cleared, the screen finishes during setup before posting
		// anything.
		ReflectionHelpers.setStaticField(Galvano.class, "_context", null);
		JoypleCustomerServiceActivity screen = Robolectric.buildActivity(JoypleCustomerServiceActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		// No post was made.
		assertEquals(null, PostRecorder.url);
	}
}
