/*
 * Reports this terminal's online or offline status to the server. A self-rescheduling Runnable on
 * the main-thread Handler sends an online beat right after start() and then every three minutes
 * until stop(). Only online requests are tracked in currentCall, so stop() cancels a pending
 * online beat but never an offline report. Every request is skipped while the user is not logged
 * in. lastHeartbeatTimeMs exists only to log the real spacing between online beats.
 */
package com.talvatia.pay.saas.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;

import okhttp3.Call;

/**
 * 终端在线状态心跳入口；首次上报 status=1，之后每 3 分钟上报 status=1，{@link #reportOffline()} 上报 status=0。
 */
public final class TermHeartbeatManager {

    private static final TermHeartbeatManager INSTANCE = new TermHeartbeatManager();

    private static final long HEARTBEAT_INTERVAL_MS = 3 * 60 * 1000L;
    private static final String STATUS_ONLINE = "1";
    private static final String STATUS_OFFLINE = "0";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running check stops a run that was already dequeued when stop() removed callbacks; the
     * task reschedules even when the logged-out check skips the request.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            requestHeartbeat(STATUS_ONLINE);
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    private boolean running;
    /**
     * Elapsed-realtime timestamp of the last online beat; 0 means none since start or the last
     * stop().
     */
    private long lastHeartbeatTimeMs;
    private Call currentCall;

    private TermHeartbeatManager() {
    }

    public static TermHeartbeatManager getInstance() {
        return INSTANCE;
    }

    /**
     * 启动心跳；首次立即上报在线，之后每 3 分钟上报。
     */
    public void start() {
        // Calling start() again while running does nothing, so the task is never posted twice.
        if (running) return;
        running = true;
        handler.post(heartbeatTask);
    }

    /**
     * 停止后台心跳定时任务并取消进行中的在线请求；不上报离线（离线由 {@link #reportOffline()} 负责）。
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(heartbeatTask);
        if (currentCall != null) {
            currentCall.cancel();
        }
        currentCall = null;
        // Resetting to 0 makes the next start log a first call instead of a gap that spans the
        // stopped time.
        lastHeartbeatTimeMs = 0;
    }

    /**
     * 已登录时上报离线心跳。
     */
    public void reportOffline() {
        if (!LoginCtrl.getInstance().isLogin()) {
            XLog.d("终端离线心跳未发送：当前未登录");
            return;
        }
        requestHeartbeat(STATUS_OFFLINE);
    }

    private void requestHeartbeat(String termStatus) {
        final LoginCtrl loginCtrl = LoginCtrl.getInstance();
        if (!loginCtrl.isLogin()) return;

        if (STATUS_ONLINE.equals(termStatus)) {
            long now = SystemClock.elapsedRealtime();
            if (lastHeartbeatTimeMs == 0) {
                XLog.d("终端心跳首次调用");
            } else {
                // For example, last=1000 and now=181000 gives (181000-1000)/1000 = 180 seconds.
                long intervalSeconds = (now - lastHeartbeatTimeMs) / 1000;
                XLog.d("终端心跳调用间隔=" + intervalSeconds + "秒");
            }
            lastHeartbeatTimeMs = now;
        } else {
            XLog.d("终端离线心跳调用");
        }

        HttpParams httpParams = HttpUtils.getHttpParams();
        httpParams.put("modeType", loginCtrl.getScreenType());
        httpParams.put("templateId", loginCtrl.getTemplateId());
        httpParams.put("status", termStatus);

        Call call = HttpUtils.asyncWithUri(HttpUri.TERM_HEARTBEAT, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                // Only online responses clear currentCall; an offline response leaves a tracked
                // online call in place.
                if (STATUS_ONLINE.equals(termStatus)) {
                    currentCall = null;
                }
                if (!status.success) {
                    XLog.e("终端心跳上报失败 status=" + termStatus
                            + ", code=" + status.code + ", msg=" + status.msg);
                }
            }
        });
        if (STATUS_ONLINE.equals(termStatus)) {
            currentCall = call;
        }
    }
}
