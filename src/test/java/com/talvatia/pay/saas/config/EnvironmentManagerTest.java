/*
 * Checks how LMAppConfig derives its server addresses and keeps cloud config across a restart. The
 * JVM-wide LOCAL_HOST_PROPERTY redirects every address to this machine. Its prior value is read
 * when the test instance is built, and the @After method puts it back or clears it, so the setting
 * does not leak into other test classes.
 */
package com.talvatia.pay.saas.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonParser;
import com.talvatia.pay.saas.LMAppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so this reads the value before the test changes it.
     */
    private final String setting = System.getProperty(EnvironmentManager.LOCAL_HOST_PROPERTY);

    @After
    public void restoreSetting() {
        if (setting == null) {
            System.clearProperty(EnvironmentManager.LOCAL_HOST_PROPERTY);
        } else {
            System.setProperty(EnvironmentManager.LOCAL_HOST_PROPERTY, setting);
        }
    }

    @Test
    public void localHostSettingPointsEveryAddressAtThisMachine() {
        System.clearProperty(EnvironmentManager.LOCAL_HOST_PROPERTY);
        assertTrue(LMAppConfig.getCloudConfigUrl().startsWith("https://"));
        // The value is host:httpPort:mqttPort. The expected results use the first port for HTTP
        // addresses, which end with a slash, and the second port for the tcp MQTT address, which
        // has none.
        System.setProperty(EnvironmentManager.LOCAL_HOST_PROPERTY, "127.0.0.1:18080:18830");
        assertEquals("http://127.0.0.1:18080/", LMAppConfig.getCloudConfigUrl());
        assertEquals("http://127.0.0.1:18080/", LMAppConfig.getSaasUrl());
        assertEquals("tcp://127.0.0.1:18830", LMAppConfig.getMqttUrl());
        // The speech address is the same HTTP base with tts/ appended.
        assertEquals("http://127.0.0.1:18080/tts/", EnvironmentManager.get(app).speechUrl(LMAppConfig.getEnvironment()));
    }

    @Test
    public void cloudConfigDomainAndSignKeySurviveARestartUntilReset() {
        // Only one port is given here, so only the HTTP base is configured.
        System.setProperty(EnvironmentManager.LOCAL_HOST_PROPERTY, "127.0.0.1:18080");
        // A config group of type "01" with a detail of type "01" carries the domain in remark1;
        // the call must accept it, and the later assert shows the domain becoming the SaaS base
        // with a slash added.
        assertTrue(LMAppConfig.configUrlInfo(JsonParser.parseString("{\"configGroupList\":[{\"configType\":\"01\","
                + "\"configDetailList\":[{\"detailType\":\"01\",\"remark1\":\"http://127.0.0.1:18081\"}]}]}")
                .getAsJsonObject(), true));
        LMAppConfig.saveSignKey("0123456789ABCDEF0123456789ABCDEF");

        LMAppConfig.signKey = null;   // a restarted process has only what was saved
        LMAppConfig.init(app);
        assertEquals("http://127.0.0.1:18081/", LMAppConfig.getSaasUrl());
        assertEquals("0123456789ABCDEF0123456789ABCDEF", LMAppConfig.signKey);

        // After the reset, init falls back to the property's HTTP base and the sign key reads as
        // null, so the reset removes both saved values.
        LMAppConfig.resetUrlInfo();
        LMAppConfig.init(app);
        assertEquals("http://127.0.0.1:18080/", LMAppConfig.getSaasUrl());
        assertEquals(null, LMAppConfig.signKey);
    }
}
