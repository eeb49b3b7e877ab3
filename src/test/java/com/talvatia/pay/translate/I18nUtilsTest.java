/*
 * Checks that switching language through LocaleManager changes what I18nUtils returns and the
 * language that HttpParams sends. It also checks that English stays chosen after I18nUtils.init
 * runs with a Chinese system locale.
 */
package com.talvatia.pay.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.util.LocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class I18nUtilsTest {

    @Test
    public void followsTheChosenLanguageAlsoAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        Locale system = Locale.getDefault();
        try {
            LocaleManager.switchLanguage("zh-CN");
            // Kept only to show that the zh-CN text differs from the English one.
            String chinese = I18nUtils.getString(R.string.cancel);
            LocaleManager.switchLanguage("en");
            assertEquals("Cancel", I18nUtils.getString(R.string.cancel));
            assertNotEquals("Cancel", chinese);
            assertEquals("en", new HttpParams().get("language"));

            Locale.setDefault(Locale.CHINA);   // a new process starts in the system language
            I18nUtils.init(app);
            assertEquals("Cancel", I18nUtils.getString(R.string.cancel));
            // The Application's own resources must follow the choice too, not only I18nUtils.
            assertEquals("Cancel", app.getString(R.string.cancel));
        } finally {
            // Restores the JVM-wide default so that later tests don't start in Chinese.
            Locale.setDefault(system);
        }
    }
}
