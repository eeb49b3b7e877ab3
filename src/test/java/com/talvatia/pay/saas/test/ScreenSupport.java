/*
 * Static helpers that screen tests call from their setup. freshStart clears the shared support
 * state, the static client instances and any remote screen assignment; deviceAddress fakes the
 * Wi-Fi address; and recordAudio hooks Robolectric's media shadows to log what is played.
 * recordAudio returns a live list that keeps filling as audio starts, so tests read it after
 * driving the app.
 */
package com.talvatia.pay.saas.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.tcp.JhpTcpClient;
import com.talvatia.pay.saas.ws.WsClient;
import com.talvatia.pay.standins.StandIns;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the screen tests share: a fresh start, the device's address and a record of the audio played. */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /** The address Android reports for the device (Wi-Fi), always on this machine's loopback. */
    public static void deviceAddress(Context context, String loopbackIp) throws IOException {
        // The shadow WifiInfo carries the given loopback address, so code that reads the
        // connection info sees a reachable local address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(loopbackIp));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /**
     * Lets every audio source play (50 ms) and records, in order, the bundled clips (by asset path) and
     * the downloaded speech files ("online:name") handed to a player.
     */
    public static List<String> recordAudio(Context context, String... assetDirs) throws IOException {
        // Bundled assets are told apart by their start offset in the APK, since a player receives
        // only a file descriptor and offset for them.
        Map<Long, String> assetsByOffset = new HashMap<>();
        for (String dir : assetDirs) {
            for (String name : context.getAssets().list(dir)) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(dir + "/" + name)) {
                    assetsByOffset.put(fd.getStartOffset(), dir + "/" + name);
                }
            }
        }
        // A CopyOnWriteArrayList lets a test read the list while recording continues.
        List<String> played = new CopyOnWriteArrayList<>();
        // Each descriptor handed to a player is mapped back to its asset path; an offset not found
        // in the listed dirs is recorded as fd@offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String asset = assetsByOffset.getOrDefault(offset, "fd@" + offset);
            played.add(asset);
            return asset;
        });
        // Runs for each data source a player prepares: a match against a file in the speech cache
        // dir is recorded, and every source gets a 50 ms duration with no preparation delay, so
        // playback finishes quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] speech = new File(context.getCacheDir(), "speech").listFiles();
            for (File file : speech == null ? new File[0] : speech) {
                if (source.equals(DataSource.toDataSource(file.getAbsolutePath()))) played.add("online:" + file.getName());
            }
            return new ShadowMediaPlayer.MediaInfo(50, 0);
        });
        return played;
    }

    /**
     * The state a new process has (see PdpTestSupport.freshStart), with new LAN and WebSocket clients too, and
     * no screen type left assigned to this device by an earlier test's mode switch.
     */
    public static void freshStart() throws Exception {
        PdpTestSupport.freshStart();
        // Each static field whose type is its own class is set to null, so the next use of that
        // client builds a new instance.
        for (Class<?> type : new Class<?>[]{JhpTcpClient.class, WsClient.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        clearAssignedScreen();
    }

    /**
     * Clears a screen type that a mode switch made the SaaS stand-in assign to this device, so a login gets
     * its shop's own screen type again (the app acknowledges and ignores the empty switch).
     */
    public static void clearAssignedScreen() {
        // An action carrying an empty modeType and templateId, sent for this device's serial,
        // clears the screen type assigned to it.
        JsonObject none = new JsonObject();
        none.addProperty("modeType", "");
        none.addProperty("templateId", "");
        StandIns.sendRemoteAction(LMAppConfig.appSn, 10, none);
    }
}
