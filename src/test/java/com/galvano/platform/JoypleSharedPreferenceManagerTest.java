/*
 * Round-trips local push event IDs and notification icon names through
 * JoypleSharedPreferenceManager, using the Robolectric application as the context.
 */
package com.galvano.platform;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoypleSharedPreferenceManagerTest {

	@Test
	public void localPushIdsAndIconNamesRoundTrip() {
		Context context = RuntimeEnvironment.getApplication();
		// Empties the stored ID list first, so the checks see only the IDs added here.
		for (int id : JoypleSharedPreferenceManager.getLocalPushEventIDs(context)) {
			JoypleSharedPreferenceManager.removeLocalPushEventID(context, id);
		}
		JoypleSharedPreferenceManager.addLocalPushEventID(context, 5);
		JoypleSharedPreferenceManager.addLocalPushEventID(context, 7);
		JoypleSharedPreferenceManager.addLocalPushEventID(context, 5);
		// IDs keep insertion order and duplicates, so 5 is listed twice.
		assertEquals(Arrays.asList(5, 7, 5), JoypleSharedPreferenceManager.getLocalPushEventIDs(context));
		JoypleSharedPreferenceManager.removeLocalPushEventID(context, 5);
		// Removing 5 drops both copies, leaving only 7.
		assertEquals(Arrays.asList(7), JoypleSharedPreferenceManager.getLocalPushEventIDs(context));

		JoypleSharedPreferenceManager.setNotificationIconName(context, null, "large");
		// A null small icon name reads back as the empty string.
		assertEquals("", JoypleSharedPreferenceManager.getNotificationSmallIconName(context));
		assertEquals("large", JoypleSharedPreferenceManager.getNotificationLargeIconName(context));
	}
}
