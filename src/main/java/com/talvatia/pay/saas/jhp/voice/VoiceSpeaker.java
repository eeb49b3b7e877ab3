/*
 * Plays spoken meal-pickup calls by turning a call request into an ordered list of MP3 asset paths
 * and playing them one after another, repeated a set number of times. mealSpeaker stores the
 * compat flag and voice package, speakMeal builds the path list, and speak hands it to a single
 * background thread. There, start plays the list with one MediaPlayer whose completion listener
 * loads the next file, while the worker blocks on a latch for at most 8 seconds per pass. Opened
 * asset descriptors are cached by path, and a compat mode kept in shared preferences can redirect
 * digit clips to a "_compat" folder. init must run first: without it speak returns at once.
 */
package com.talvatia.pay.saas.jhp.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.jhp.model.OrderType;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 语音播报工具类
 * 用于管理取餐音频的播放
 */
public class VoiceSpeaker {

    private static final String TAG = "VoiceSpeaker";

    public static final String PREFIX_ORDER = "order";
    public static final String PREFIX_AMT = "tran";

    /**
     * Default voice folder, which also changes behaviour: it has no "please" clip and is the only
     * package that announces the dine-in channel.
     */
    public static final String DEFAULT_PKG_NAME = "sound";

    public static final String YUEYU_PKG_NAME = "yueyu_sound";
    public static final String EN_PKG_NAME = "en_sound";

    /**
     * Common folders hold the start clip and the letter clips, chosen per language by
     * getCommPkgName.
     */
    public static final String COMM_PKG_NAME = "soundComm";
    public static final String EN_COMM_PKG_NAME = "en_soundComm";

    public static final String JP_PKG_NAME = "jp_sound";
    public static final String JP_COMM_PKG_NAME = "jp_soundComm";

    /**
     * Either stored flag turns compat mode on: the remote one is written by applyVoiceCompatMode
     * and the local one by setLocalVoiceCompatMode.
     */
    private static final String PREFS_NAME = "voice_speaker";
    private static final String KEY_VOICE_COMPAT_MODE = "voiceCompatMode";
    private static final String KEY_LOCAL_VOICE_COMPAT_MODE = "localVoiceCompatMode";

    /**
     * Set by init; while it is null, asset lookups, toasts and remote-mode updates return early.
     */
    private Context appContext;
    /**
     * Eagerly built singleton, so every caller shares pkgName, the current player and the
     * descriptor cache.
     */
    private static final VoiceSpeaker sInstance = new VoiceSpeaker();

    public static VoiceSpeaker getInstance() {
        return sInstance;
    }

    /**
     * Keeps the path that actually resolved, compat or plain, next to its descriptor so logs show
     * which file played.
     */
    private static class VoiceAsset {
        final String path;
        final AssetFileDescriptor fileDescriptor;

        VoiceAsset(String path,
                   AssetFileDescriptor fileDescriptor) {
            this.path = path;
            this.fileDescriptor = fileDescriptor;
        }
    }

    private VoiceSpeaker() {
        fileDescriptorHashMap = new HashMap<>(30);
    }

    public void init(Context context) {
        this.appContext = context.getApplicationContext();

        // The executor is created only once, so a repeated init only refreshes the context; its
        // single thread plays announcements in submission order.
        if (service == null) {
            service  = Executors.newSingleThreadExecutor();
        }
    }

    public boolean mealSpeaker(VoiceCallInfo voiceCallInfo) {
        if (voiceCallInfo == null) {
            return false;
        }
        // The compat flag is stored before the list is built, so digit paths resolve with the new
        // value; null keeps the stored one.
        applyVoiceCompatMode(voiceCallInfo.voiceCompatMode);

        String callVoiceType = voiceCallInfo.callVoiceType;
        if (TextUtils.isEmpty(callVoiceType)) {
            callVoiceType = DEFAULT_PKG_NAME;
        }
        // pkgName is shared state read by getCommPkgName, getChannelAudio, getFilePath and
        // getChannelFilePath, so it must be set before speakMeal; a direct speakMeal call uses
        // whatever package was set last.
        pkgName = callVoiceType;
        return speakMeal(voiceCallInfo);
    }

    //播放取餐
    public boolean speakMeal(VoiceCallInfo voiceCallInfo) {
        // The OrderType's channelType selects the optional channel clip.
        OrderType orderType = OrderType.fromCashierChannel(voiceCallInfo.channelType,voiceCallInfo.isTakeOut, voiceCallInfo.orderType);
        String channelType = orderType.channelType;
        String mealCode = voiceCallInfo.mealCode;
        String amt = voiceCallInfo.autoCallMsg;
        int callCnt = voiceCallInfo.callCount;
        // A zero or negative count still plays once.
        if (callCnt <= 0) {
            callCnt = 1;
        }
        // An empty meal code queues nothing and returns false.
        if (!TextUtils.isEmpty(mealCode)) {
            List<String> voiceList = new ArrayList<>();
            String commPkgName = getCommPkgName();

            // Example: package "en_sound", channel "02", code "a12", no message gives
            // en_soundComm/tran_start.mp3, en_sound/tran_please.mp3, en_sound/paytype_waidai.mp3,
            // en_soundComm/a.mp3, en_sound/tran_1.mp3, en_sound/tran_2.mp3,
            // en_sound/tran_number_get_goods_0.mp3.
            voiceList.add(commPkgName + "/" + PREFIX_AMT + "_start.mp3");
            if (!DEFAULT_PKG_NAME.equals(pkgName)) {
                voiceList.add(pkgName + "/" + PREFIX_AMT + "_please.mp3");
            }
            String channelAudio = getChannelAudio(channelType);
            if (channelAudio != null) {
                voiceList.add(getChannelFilePath(channelAudio));
            }

            //转为大写
            mealCode = mealCode.toUpperCase();
            // Digits come from the voice package; any other character, punctuation included,
            // becomes a lowercase file name in the common package.
            for (char c : mealCode.toCharArray()) {
                if (Character.isDigit(c)) {
                    voiceList.add(pkgName + "/" + PREFIX_AMT + "_" + c + ".mp3");
                } else {
                    char lowerTempC = Character.toLowerCase(c);
                    //字母音频使用小写文件名
                    voiceList.add(commPkgName + "/" + lowerTempC + ".mp3");
                }
            }

            // A missing message falls back to "0", so the closing clip is
            // tran_number_get_goods_0.mp3 in the current package.
            if (TextUtils.isEmpty(amt)) {
                amt = "0";
            }
            voiceList.add(getFilePath(PREFIX_AMT, "number_get_goods_" + amt));
            // The empty prefix word only appears in log output.
            speak("", voiceList, callCnt);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Maps channel codes "01" to "07" to clip names; null means no channel clip, and dine-in
     * ("01") is announced only with the default package.
     */
    private String getChannelAudio(String channelType) {
        if (TextUtils.isEmpty(channelType)) {
            return null;
        }
        switch (channelType) {
            case "01":
                return DEFAULT_PKG_NAME.equals(pkgName) ? "paytype_diannei" : null;
            case "02":
                return "paytype_waidai";
            case "03":
                return "order_waimai";
            case "04":
                return "paytype_meituan";
            case "05":
                return "paytype_douyin";
            case "06":
                return "paytype_elm";
            case "07":
                return "paytype_other";
            default:
                return null;
        }
    }


    /**
     * Set when a pass creates a player and cleared in releaseMp.
     */
    private MediaPlayer mediaPlayer;

    private final HashMap<String, AssetFileDescriptor> fileDescriptorHashMap;

    private String pkgName = DEFAULT_PKG_NAME;

    private ExecutorService service;

    /**
     * Toasts are posted to the main looper because they are raised from the worker thread and from
     * player callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 播放语音文件
     *
     * @param fileList   音频文件名列表 相对路径/xx/1.mp3
     * @param callCnt   需要播放几遍
     */
    public void speak(String preCircleFixWord,
                      List<String> fileList,
                      int callCnt) {
        // Reads the field once; without init there is no executor and the call is dropped
        // silently.
        ExecutorService executor = service;
        if (executor == null) {
            return;
        }
        executor.execute(() -> {
            // Releases any player left from an earlier announcement, then runs start callCnt
            // times; each run blocks until its pass ends or 8 seconds pass.
            releaseMp(mediaPlayer);
            for (int i = 0; i < callCnt; i++) {
                start(preCircleFixWord, fileList);
            }
        });
    }

    /**
     * 按顺序播放队列中的语音，最多等待 8 秒
     */
    private void start(String fixWord, List<String> fileList) {

        // A null or empty list plays nothing.
        if (fileList == null || fileList.size() < 1) {
            return;
        }

        synchronized (this) {
            XLog.i(TAG + " 开始播放声音：" + fixWord + " " + fileList.toString());

            // The latch is counted down by whichever path ends the pass: the last completion, a
            // player error, a start failure, a missing asset or an exception.
            CountDownLatch countDownLatch = new CountDownLatch(1);

            /**
             * 用于下面的回调使用，表示是需要播放第几条语音，注意这里刚开始是从0开始 到size()-1
             * 但是最后给它 ++ 后是从1开始到 size()
             */
            final int[] cacheIndex = {0};

            try {
                // Only the first file is loaded here; the rest are chained from the completion
                // listener on the same player.
                String curFilePath = fileList.get(0);
                VoiceAsset currentAsset = getCompatVoiceAsset(curFilePath);
                if (currentAsset == null) {
                    showLongToast(I18nUtils.getString(R.string.yin_pin_wen_jian_bu_cun_zai_b) + curFilePath);
                    XLog.w(TAG + " Voice asset not found path=" + curFilePath);
                    countDownLatch.countDown();
                    return;
                }
                MediaPlayer player = new MediaPlayer();
                mediaPlayer = player;
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                XLog.i(TAG + " Play voice asset path=" + currentAsset.path);
                player.setDataSource(currentAsset.fileDescriptor.getFileDescriptor(),
                        currentAsset.fileDescriptor.getStartOffset(),
                        currentAsset.fileDescriptor.getLength());
                player.prepareAsync();

                player.setOnPreparedListener(mp -> {
                    try {
                        mp.start();
                    } catch (Exception e) {
                        showLongToast(I18nUtils.getString(R.string.yin_pin_qi_dong_yi_chang_b) + e.getMessage());
                        XLog.e(TAG + " Start prepared voice failed", e);
                        countDownLatch.countDown();
                    }
                });

                // Releases the player and frees the waiting worker; the false return is passed
                // back to MediaPlayer.
                player.setOnErrorListener((mp, what, extra) -> {
                    XLog.d(TAG + " 播放异常了 " + what + " " + extra);
                    showLongToast(I18nUtils.getString(R.string.yin_pin_bo_fang_yi_chang_b_what) + what + ", extra=" + extra);
                    releaseMp(mp);
                    countDownLatch.countDown();
                    return false;
                });

                // Resets the player and advances the index. With three files, completions move it
                // to 1, 2, then 3, which is not below size, so nextPath stays null and the pass
                // ends.
                player.setOnCompletionListener(mp -> {
                    mp.reset();

                    String nextPath = null;
                    VoiceAsset nextAsset = null;

                    if (++cacheIndex[0] < fileList.size()) {
                        nextPath = fileList.get(cacheIndex[0]);
                        nextAsset = getCompatVoiceAsset(nextPath);
                    }

                    // A missing file in the middle ends the pass early with a toast, and the
                    // remaining files are skipped.
                    if (nextAsset != null) {
                        try {
                            XLog.i(TAG + " 实际播放声音：" + nextAsset.path);
                            mp.setDataSource(nextAsset.fileDescriptor.getFileDescriptor(),
                                    nextAsset.fileDescriptor.getStartOffset(),
                                    nextAsset.fileDescriptor.getLength());
                            String finalNextPath = nextPath;
                            mp.setOnPreparedListener(assetMp -> {
                                try {
                                    assetMp.start();
                                } catch (Exception e) {
                                    showLongToast(I18nUtils.getString(R.string.yin_pin_qi_dong_yi_chang_b) + e.getMessage());
                                    XLog.e(TAG + " Start voice asset failed path=" + finalNextPath, e);
                                    countDownLatch.countDown();
                                }
                            });
                            mp.prepareAsync();
                        } catch (Exception e) {
                            XLog.d(TAG + " 加载 AssetFileDescriptor 文件异常了 ");
                            showLongToast(I18nUtils.getString(R.string.yin_pin_jia_zai_yi_chang_b) + nextPath + ", " + e.getMessage());
                            // Drops the cached descriptor so the next lookup reopens the asset.
                            removeAssetFileDescription(nextPath);
                            releaseMp(mp);
                            countDownLatch.countDown();
                        }
                    } else {
                        if (nextPath != null) {
                            showLongToast(I18nUtils.getString(R.string.yin_pin_wen_jian_bu_cun_zai_b) + nextPath);
                            XLog.w(TAG + " Voice asset not found path=" + nextPath);
                        }
                        releaseMp(mp);
                        countDownLatch.countDown();
                    }
                });

            } catch (Exception e) {
                XLog.e(TAG + " Start voice failed prefix=" + fixWord, e);
                showLongToast(I18nUtils.getString(R.string.yin_pin_bo_fang_qi_dong_yi_chang_b) + e.getMessage());
                countDownLatch.countDown();
            }

            try {
                // Ends at the countdown or after 8000 ms, whichever comes first, so one pass never
                // holds the worker longer than that.
                countDownLatch.await(8000, TimeUnit.MILLISECONDS);
                notifyAll();
            } catch (Exception e) {
                XLog.e(TAG + " Wait voice completion failed", e);
            }

        }

    }

    /**
     * Stop and release errors are ignored; the shared field is cleared whichever player is passed,
     * and the calling thread then sleeps 200 ms.
     */
    private void releaseMp(MediaPlayer mp) {
        if (mp != null) {

            try {
                mp.stop();
            } catch (Exception ignored) {
            }

            try {
                mp.release();
            } catch (Exception ignored) {
            }

            mediaPlayer = null;
            XLog.i(TAG + " -----结束执行语音播报");
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }

        }
    }

    /**
     * A null flag or missing context leaves the stored value; the log shows both flags and the
     * combined result.
     */
    public void applyVoiceCompatMode(Boolean voiceCompatMode) {
        if (voiceCompatMode == null || appContext == null) {
            return;
        }
        prefs().edit().putBoolean(KEY_VOICE_COMPAT_MODE, voiceCompatMode).apply();
        XLog.i(TAG + " Update remote voice compat mode=" + voiceCompatMode
                + ", local=" + isLocalVoiceCompatMode()
                + ", effective=" + isVoiceCompatEnabled());
    }

    /**
     * Static and takes its own context, so it can run before init; the value applies on the next
     * lookup.
     */
    public static void setLocalVoiceCompatMode(Context context, boolean enabled) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LOCAL_VOICE_COMPAT_MODE, enabled)
                .apply();
    }

    public boolean isLocalVoiceCompatMode() {
        return prefs().getBoolean(KEY_LOCAL_VOICE_COMPAT_MODE, false);
    }

    public boolean isRemoteVoiceCompatMode() {
        return prefs().getBoolean(KEY_VOICE_COMPAT_MODE, false);
    }

    /**
     * Compat mode is on when either stored flag is true.
     */
    public boolean isVoiceCompatEnabled() {
        return isRemoteVoiceCompatMode() || isLocalVoiceCompatMode();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Digit clips try the compat path first and fall back to the plain path; returns null only
     * when neither opens.
     */
    private VoiceAsset getCompatVoiceAsset(String path) {
        String compatPath = getCompatNumberPath(path);
        if (compatPath != null) {
            AssetFileDescriptor compatDescriptor = getAssetFileDescription(compatPath);
            if (compatDescriptor != null) {
                return new VoiceAsset(compatPath, compatDescriptor);
            }
            XLog.w(TAG + " Voice compat asset not found, fallback path=" + path);
        }

        AssetFileDescriptor descriptor = getAssetFileDescription(path);
        return descriptor == null ? null : new VoiceAsset(path, descriptor);
    }

    /**
     * Example: with compat enabled, "sound/tran_7.mp3" becomes "sound_compat/tran_7.mp3".
     */
    private String getCompatNumberPath(String path) {
        if (!isVoiceCompatEnabled() || !isNumberVoicePath(path)) {
            return null;
        }
        int slashIndex = path.indexOf('/');
        // A path starting with a slash has no folder to rename and gets no compat path.
        if (slashIndex <= 0) {
            return null;
        }
        return path.substring(0, slashIndex) + "_compat" + path.substring(slashIndex);
    }

    /**
     * Matches only tran_0.mp3 to tran_9.mp3 directly after a slash, so tran_number_get_goods_0.mp3
     * is not treated as a digit clip.
     */
    private boolean isNumberVoicePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        for (int i = 0; i <= 9; i++) {
            if (path.endsWith("/" + PREFIX_AMT + "_" + i + ".mp3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: prefix "tran", key "number_get_goods_3" and package "yueyu_sound" give
     * "yueyu_sound/tran_number_get_goods_3.mp3".
     */
    private String getFilePath(String fixWord, String key) {
        String pkg = pkgName;
        if (TextUtils.isEmpty(pkg)) {
            pkg = DEFAULT_PKG_NAME;
        }
        if (TextUtils.isEmpty(fixWord)) {
            return pkg + "/" + key + ".mp3";
        } else {
            return pkg + "/" + fixWord + "_" + key + ".mp3";
        }
    }

    /**
     * Only the English package looks for its own channel clips; others always use the default
     * folder, and a missing English clip or any error also falls back there.
     */
    private String getChannelFilePath(String channelAudio) {
        try {
            boolean isEnglishPkg = EN_PKG_NAME.equals(pkgName);
            String pkg = isEnglishPkg ? pkgName : DEFAULT_PKG_NAME;
            String path = pkg + "/" + channelAudio + ".mp3";
            if (isEnglishPkg && getAssetFileDescription(path) == null) {
                XLog.d(TAG + " 未找到语种渠道音频，使用默认音频：" + path);
                return DEFAULT_PKG_NAME + "/" + channelAudio + ".mp3";
            }
            return path;
        } catch (Exception e) {
            XLog.e(TAG + " getChannelFilePath failed", e);
            return DEFAULT_PKG_NAME + "/" + channelAudio + ".mp3";
        }
    }

    /**
     * English and Japanese have their own common folders; every other package, Cantonese included,
     * uses soundComm.
     */
    private String getCommPkgName() {
        if (EN_PKG_NAME.equals(pkgName)) {
            return EN_COMM_PKG_NAME;
        }
        if (JP_PKG_NAME.equals(pkgName)) {
            return JP_COMM_PKG_NAME;
        }
        return COMM_PKG_NAME;
    }

    /**
     * Successful opens are cached and reused, while failures are not cached, so a missing file is
     * retried on each lookup.
     */
    private AssetFileDescriptor getAssetFileDescription(String filePath) {
        if (fileDescriptorHashMap == null || appContext == null) {
            return null;
        }
        AssetFileDescriptor cached = fileDescriptorHashMap.get(filePath);
        if (cached != null) {
            return cached;
        }
        final AssetManager assets = appContext.getAssets();
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = assets.openFd(filePath);
            if (descriptor != null) {
                fileDescriptorHashMap.put(filePath, descriptor);
            }
        } catch (Exception e) {
            XLog.e(TAG + " Open voice asset failed path=" + filePath, e);
        }
        return descriptor;
    }

    /**
     * Empty messages are dropped.
     */
    private void showLongToast(String message) {
        if (TextUtils.isEmpty(message) || appContext == null) {
            return;
        }
        mainHandler.post(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Removes the entry from the cache only, so the next lookup of this path opens the asset
     * again.
     */
    private void removeAssetFileDescription(String filePath) {
        if (filePath == null) {
            return;
        }
        if (fileDescriptorHashMap == null) {
            return;
        }
        fileDescriptorHashMap.remove(filePath);
    }
}
