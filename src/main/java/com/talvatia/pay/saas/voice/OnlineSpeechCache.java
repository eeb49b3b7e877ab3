/*
 * Turns text into a local audio file by requesting the environment's speech URL once and keeping
 * the bytes in the app cache. The cache key is a SHA-256 of environment, language tag and text, so
 * the same sentence in another language or environment is fetched separately. Downloads go to a
 * .part file that is renamed only when non-empty, so a file found under a cache name is complete.
 * Every call blocks and is meant for the single WORKER thread.
 */
package com.talvatia.pay.saas.voice;

import android.content.Context;

import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.config.EnvironmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 在线语音缓存：文本按环境的语音地址合成为音频，下载后存于 cacheDir/speech，再次播报直接复用。
 * 只在 {@link #WORKER} 线程上调用。
 */
final class OnlineSpeechCache {

    /** 准备音频与删除缓存的后台线程 */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "online-speech");
        // A daemon thread does not keep the process alive; having one thread also means two
        // requests for the same text never write the same .part file at once.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One shared client for all downloads: 10 s to connect and 20 s per read.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private OnlineSpeechCache() {
    }

    /**
     * 返回可播放的音频文件；缓存未命中时从语音地址下载。
     *
     * @throws IOException 下载失败或返回空内容
     */
    static File resolve(Context context, AppEnvironment environment, String languageTag, String text)
            throws Exception {
        File dir = new File(context.getCacheDir(), "speech");
        // The name is 64 lower-case hex characters; the environment contributes its string form to
        // the key.
        File file = new File(dir, sha256(environment + "|" + languageTag + "|" + text));
        // An empty file is treated as a cache miss and downloaded again.
        if (file.isFile() && file.length() > 0) {
            return file;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String base = EnvironmentManager.get(context).speechUrl(environment);
        // Appends with & when the base URL already has a query, for example base?k=1 becomes
        // base?k=1&lang=en&text=...; URLEncoder turns spaces into +.
        String url = base + (base.contains("?") ? "&" : "?")
                + "lang=" + URLEncoder.encode(languageTag, "UTF-8")
                + "&text=" + URLEncoder.encode(text, "UTF-8");
        File part = new File(dir, file.getName() + ".part");
        // try-with-resources closes the response even when the status check throws.
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Speech request failed: HTTP " + response.code());
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // The file appears under its cache name only when complete.
        if (part.length() == 0 || !part.renameTo(file)) {
            // The .part file is removed so the next attempt starts clean.
            part.delete();
            throw new IOException("Empty speech audio for " + url);
        }
        return file;
    }

    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte gives two hex digits, with a byte of -1 printed as ff, for 64 characters
            // in total.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
