/*
 * Starts a plain Application, so none of the app's own startup code runs, and checks the packaged
 * resources resolve through this module's R class. The ids reach app_name and the number_keyboard
 * view in the take-number layout, the package name is com.talvatia.pay.selfqueue, and
 * account_login gives the same text as translateLib's.
 */
package com.talvatia.pay.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The packaged resources answer to the ids of the committed R classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void committedIdsReachTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("com.talvatia.pay.selfqueue", context.getPackageName());
        View keyboard = LayoutInflater.from(context).inflate(R.layout.activity_pdp_take_number, null);
        assertNotNull(keyboard.findViewById(R.id.number_keyboard));
        // Both R classes must reach the same string text.
        assertEquals(context.getString(com.talvatia.translateLib.R.string.account_login),
                context.getString(R.string.account_login));
    }
}
