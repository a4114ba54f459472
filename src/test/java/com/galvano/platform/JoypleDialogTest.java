/*
 * Checks how JoypleDialog.Builder turns its settings into the dialog's views, looked up by name
 * through JR.id, and how its buttons reach the listeners. Each listener records its name followed
 * by the which value, so the clicks list shows both which listener ran and the code it got. With
 * two buttons the confirm_2 layout shows and confirm_1 is gone. With one button, confirm_1 shows,
 * labelled from the positive or negative setting or by a default label in the SDK's language.
 */
package com.galvano.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoypleDialogTest {

	private Activity activity;
	/**
	 * Shared by all the dialogs in one test, so the assertions see every click in order.
	 */
	private final List<String> clicks = new ArrayList<String>();

	private DialogInterface.OnClickListener listener(final String name) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(name + which);
			}
		};
	}

	@Before
	public void setUp() throws Exception {
		// Initializes the SDK, language included, before any dialog is built.
		activity = SdkTestSupport.start();
	}

	private static View view(JoypleDialog dialog, String id) {
		return dialog.findViewById(JR.id(id));
	}

	private static String text(JoypleDialog dialog, String id) {
		return ((TextView) view(dialog, id)).getText().toString();
	}

	@Test
	public void confirmAndCancelShowAsBuilt() {
		JoypleDialog dialog = new JoypleDialog.Builder(activity)
				.setTitle("Notice")
				.setMainContent(Color.RED, "Leave the game?")
				.setPositiveButton(listener("yes"))
				.setNegativeButton("Stay", listener("no"))
				.create();
		dialog.show();

		// With both listeners set, the two-button layout shows, and the positive label defaults to
		// OK.
		assertEquals("Notice", text(dialog, "joyple_dialog_title_txt"));
		assertEquals(Color.RED, ((TextView) view(dialog, "joyple_dialog_main_content_txt")).getCurrentTextColor());
		assertEquals(View.GONE, view(dialog, "joyple_dialog_sub_content_txt").getVisibility());
		assertEquals(View.GONE, view(dialog, "joyple_dialog_confirm_1_layout").getVisibility());
		assertEquals(View.VISIBLE, view(dialog, "joyple_dialog_confirm_2_layout").getVisibility());
		assertEquals("OK", text(dialog, "joyple_dialog_confirm_2_text"));
		assertEquals("Stay", text(dialog, "joyple_dialog_cancel_2_text"));

		view(dialog, "joyple_dialog_cancel_2_btn").performClick();
		// The cancel button passes 0 as which and dismisses the dialog.
		assertEquals("[no0]", clicks.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void singleButtonLocalizedAndNotCancelable() throws Exception {
		// Reinitializes with language ko and the other settings unchanged, so the default label
		// comes out in Korean.
		Galvano.getInstance().initialize(activity, Galvano.getGameCode(), Galvano.getClientSecret(), Galvano.getMarket(), "ko");
		JoypleDialog plain = new JoypleDialog.Builder(activity).setMainContent("Saved").create();
		plain.show();
		// With no title, the title view is INVISIBLE rather than GONE, so it still takes up its
		// space.
		assertEquals(View.INVISIBLE, view(plain, "joyple_dialog_title_txt").getVisibility());
		assertEquals(View.VISIBLE, view(plain, "joyple_dialog_confirm_1_layout").getVisibility());
		assertEquals(View.GONE, view(plain, "joyple_dialog_confirm_2_layout").getVisibility());
		assertEquals("확인", text(plain, "joyple_dialog_confirm_1_text"));
		plain.dismiss();

		JoypleDialog stays = new JoypleDialog.Builder(activity).setCancelable(false)
				.setMainContent("Update now").setPositiveButton("Go", listener("go")).create();
		stays.show();
		assertEquals(View.VISIBLE, view(stays, "joyple_dialog_confirm_1_layout").getVisibility());
		assertEquals("Go", text(stays, "joyple_dialog_confirm_1_text"));
		view(stays, "joyple_dialog_confirm_1_btn").performClick();
		// The positive button passes 1, and because the dialog is not cancelable it stays up after
		// the click.
		assertEquals("[go1]", clicks.toString());
		assertTrue(stays.isShowing());

		// only a negative listener: the single button is that one, and it reaches it
		JoypleDialog close = new JoypleDialog.Builder(activity).setCancelable(false)
				.setMainContent("Offline").setNegativeButton("Close", listener("close")).create();
		close.show();
		view(close, "joyple_dialog_confirm_1_btn").performClick();
		// The single button passes 0 to the negative listener, after the earlier go1.
		assertEquals("[go1, close0]", clicks.toString());
	}
}
