/*
 * Fetches advert media once and reuses the local copy, handing the result to the main thread. load
 * queues work on one background thread that returns an existing non-empty file or downloads into a
 * ".part" file and renames it into place. The caller receives a Load handle whose cancel stops a
 * pending callback. Because downloads and invalidate deletions share that single thread, they run
 * in the order they were submitted.
 */
package com.talvatia.pay.pdp.queue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Downloads queue advert media into the Android cache directory, keyed by the SHA-256 of the URL. */
public final class QueueAdvertCache {
    public interface Callback { void onReady(File mediaFile); }
    /**
     * The callback is volatile because cancel runs on the caller's thread while the download
     * thread reads it.
     */
    public static final class Load { private volatile Callback callback; private Load(Callback callback){this.callback=callback;} public void cancel(){this.callback=null;}
        /**
         * Clearing the callback before invoking it means each Load reports at most once; a null
         * file signals failure.
         */
        private void deliver(File mediaFile){MAIN.post(()->{Callback target=callback;callback=null;if(target!=null)target.onReady(mediaFile);});}
    }

    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(2, TimeUnit.MINUTES).build();
    private QueueAdvertCache(){}

    public static Load load(Context context, String url, Callback callback) {
        File directory=new File(context.getApplicationContext().getCacheDir(), "queue_adverts");
        Load load=new Load(callback);
        // A load cancelled before its turn skips the download entirely; any IO or runtime failure
        // is swallowed and delivered as null.
        DOWNLOADS.execute(()->{ if(load.callback==null)return; File mediaFile=null; try{mediaFile=getOrDownload(directory,url);}catch(IOException|RuntimeException ignored){} load.deliver(mediaFile); });
        return load;
    }
    public static void invalidate(File mediaFile){if(mediaFile!=null)DOWNLOADS.execute(mediaFile::delete);}

    private static File getOrDownload(File directory,String url) throws IOException {
        if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Cannot create advert cache");
        File target=new File(directory,cacheKey(url));
        // A zero-length file is treated as absent and downloaded again.
        if(target.isFile()&&target.length()>0L)return target;
        File temporary=new File(directory,target.getName()+".part");
        try{
            try(Response response=CLIENT.newCall(new Request.Builder().url(url).build()).execute()){
                // A 206 reply would hold only part of the file, so it is rejected along with error
                // codes and empty bodies.
                ResponseBody body=response.body(); if(!response.isSuccessful()||response.code()==206||body==null)throw new IOException("Invalid advert response");
                long copied=0L; try(InputStream input=body.byteStream();FileOutputStream output=new FileOutputStream(temporary)){byte[] buffer=new byte[32*1024];for(int read;(read=input.read(buffer))!=-1;){output.write(buffer,0,read);copied+=read;}}
                // When the length is known (not -1), the copied byte count must match it exactly;
                // an empty body is always rejected.
                if(copied==0L||(body.contentLength()>=0L&&copied!=body.contentLength()))throw new IOException("Incomplete advert download");
            }
            // The final name appears only after a complete write, so the early return above never
            // sees a partial file.
            if(!temporary.renameTo(target))throw new IOException("Cannot save advert cache");
        }finally{
            // Never leave a partial download behind.
            if(temporary.exists())temporary.delete();
        }
        return target;
    }
    private static String cacheKey(String url){
        // Each digest byte becomes two lowercase hex digits, giving a 64-character file name.
        try{byte[] digest=MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));StringBuilder key=new StringBuilder();for(byte b:digest){key.append(Character.forDigit((b&0xFF)>>>4,16));key.append(Character.forDigit(b&0x0F,16));}return key.toString();}
        catch(NoSuchAlgorithmException impossible){throw new IllegalStateException(impossible);}
    }
}
