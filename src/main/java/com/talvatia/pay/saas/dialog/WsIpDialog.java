/*
 * Shows a dialog with four numeric fields for a server IPv4 address, prefilled from a private
 * SharedPreferences entry and written back there on confirm. onCreate sets up an untitled,
 * transparent, wrap-content window and then calls init, which restores the saved address, links
 * each field to its neighbours and hooks up the two buttons. Each field gets a three-character
 * limit, a key listener for left/right and backspace moves, and a watcher that moves focus forward
 * once three characters are in. On confirm, buildIp validates and normalises the four parts; an
 * invalid address shows a toast and keeps the dialog open, while a valid one is saved, the dialog
 * dismissed and the listener called. Static helpers read and write the same preference key without
 * opening the dialog.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.talvatia.pay.saas.R;

/**
 * WebSocket 服务器 IP 配置弹窗。
 * 每段输满 3 位自动跳到下一段；
 * 左右方向键在段间移动；Backspace 在空段时回到上一段。
 */
public final class WsIpDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives the normalised dotted address only after it has been saved and the dialog
     * dismissed.
     */
    public interface OnConfirmListener {
        void onConfirm(String ip);
    }

    /**
     * Preference file and key are shared by init, onClick, getSavedIp and saveIp; changing either
     * leaves addresses saved under the old names unread.
     */
    private static final String PREFS = "ws_ip_config";
    private static final String KEY_IP = "ws_server_ip";

    private EditText seg1, seg2, seg3, seg4;
    private OnConfirmListener confirmListener;

    public WsIpDialog(Context context) {
        super(context);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ws_ip);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // init must run after setContentView, since it looks up the fields and buttons in that
        // layout.
        init();
    }

    private void init() {
        seg1 = findViewById(R.id.ipSeg1);
        seg2 = findViewById(R.id.ipSeg2);
        seg3 = findViewById(R.id.ipSeg3);
        seg4 = findViewById(R.id.ipSeg4);

        // 回显已保存的 IP
        String saved = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_IP, "");
        if (!TextUtils.isEmpty(saved)) {
            String[] parts = saved.split("\\.");
            if (parts.length == 4) {
                seg1.setText(parts[0]);
                seg2.setText(parts[1]);
                seg3.setText(parts[2]);
                seg4.setText(parts[3]);
            }
        }

        // 设置输入过滤：每段最多3位，由 TextWatcher 控制自动跳转
        InputFilter[] maxLen = new InputFilter[]{new InputFilter.LengthFilter(3)};
        // Watchers are attached after the saved text is set, so restoring a three-digit part does
        // not trigger the auto-jump; the null neighbours stop movement before the first and after
        // the last field.
        attachSegmentWatcher(seg1, maxLen, null, seg2);
        attachSegmentWatcher(seg2, maxLen, seg1, seg3);
        attachSegmentWatcher(seg3, maxLen, seg2, seg4);
        attachSegmentWatcher(seg4, maxLen, seg3, null);

        findViewById(R.id.cancelBtn).setOnClickListener(this);
        findViewById(R.id.confirmBtn).setOnClickListener(this);

        // 所有段均可输入，焦点停留在第一段
        seg1.requestFocus();
        seg1.selectAll();
    }

    private void attachSegmentWatcher(EditText current, InputFilter[] maxLen,
                                      EditText prev, EditText next) {
        current.setFilters(maxLen);

        // 方向键移动焦点，Backspace 在空段时回退到前一段
        current.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled, so each press acts once; returning true consumes the key
            // so the field does not also process it.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && prev != null) {
                prev.requestFocus();
                prev.setSelection(prev.length());
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && next != null) {
                next.requestFocus();
                next.setSelection(next.length());
                return true;
            }
            // Backspace jumps only when this field is already empty, and the key is consumed, so
            // the same press does not delete the previous field's last digit.
            if (keyCode == KeyEvent.KEYCODE_DEL
                    && current.length() == 0 && prev != null) {
                prev.requestFocus();
                prev.setSelection(prev.length());
                return true;
            }
            return false;
        });

        // 输满3位自动跳到下一段
        current.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so a pasted three-digit part also moves on; the last
                // field has no next and keeps focus.
                if (s.length() == 3 && next != null) {
                    next.requestFocus();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelBtn) {
            dismiss();
            return;
        }
        if (v.getId() == R.id.confirmBtn) {
            // A null result means at least one part failed validation.
            String ip = buildIp();
            if (ip == null) {
                Toast.makeText(getContext(), R.string.ws_ip_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            // 持久化
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_IP, ip).apply();
            // Saved before dismissing and before calling the listener, so a listener that calls
            // getSavedIp already sees the new value.
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm(ip);
            }
        }
    }

    /**
     * 拼出完整 IP，任一段为空或不合法返回 null
     */
    private String buildIp() {
        String[] segs = {
                text(seg1), text(seg2), text(seg3), text(seg4)
        };
        int[] nums = new int[4];
        for (int i = 0; i < 4; i++) {
            if (TextUtils.isEmpty(segs[i])) return null;
            try {
                nums[i] = Integer.parseInt(segs[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            // Each part must lie in 0..255; a single "256" rejects the whole address.
            if (nums[i] < 0 || nums[i] > 255) return null;
        }
        return nums[0] + "." + nums[1] + "." + nums[2] + "." + nums[3];
    }

    private String text(EditText et) {
        // Trimming makes " 12" count as 12; a null Editable becomes an empty string, which buildIp
        // rejects.
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    // ---- 静态工具方法 ----

    public static void show(Context context, OnConfirmListener listener) {
        // The dialog's onCreate, and so init, runs when show is first called.
        WsIpDialog dialog = new WsIpDialog(context);
        dialog.setOnConfirmListener(listener);
        dialog.show();
    }

    public static String getSavedIp(Context context) {
        // Returns an empty string when nothing has been saved.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_IP, "");
    }

    public static void saveIp(Context context, String ip) {
        // A null context or empty ip is ignored; the value is stored without format checks, and
        // init only displays it if it has four dot-separated parts.
        if (context == null || TextUtils.isEmpty(ip)) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_IP, ip).apply();
    }
}
