/*
 * Builds its own row in code: a label, then four numeric EditTexts separated by dot TextViews,
 * each taking an equal share of the width. Key and text listeners move focus forward when a
 * segment reaches three digits and back when delete is pressed in an empty segment. setIpContent
 * splits a dotted string into the four boxes and getText joins them again; neither checks that a
 * segment lies in 0–255.
 */
package com.talvatia.pay.saas.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatia.pay.saas.R;

/**
 * IP 地址输入：标签加四段数字输入框（每段最多 3 位，输满自动跳到下一段，空段退格回到上一段）。
 */
public class IPEditView extends LinearLayout {

    /**
     * Index order matches address order; the focus listeners rely on index - 1 and index + 1.
     */
    private final EditText[] segments = new EditText[4];

    public IPEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(context);
        label.setText(R.string.settings_printer_ip);
        addView(label);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                // A dot goes before every segment except the first, giving "label a . b . c . d".
                TextView dot = new TextView(context);
                dot.setText(".");
                addView(dot);
            }
            EditText segment = new EditText(context);
            segment.setInputType(InputType.TYPE_CLASS_NUMBER);
            segment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            segment.setSingleLine(true);
            segment.setGravity(Gravity.CENTER);
            segment.setMinEms(3);
            segment.setBackgroundResource(R.drawable.bg_ip_input);
            segment.setContentDescription(context.getString(R.string.settings_ip_segment));
            segments[i] = segment;
            // Width 0 with weight 1 shares the space left after the label and dots equally among
            // the four boxes.
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Listeners are attached in a second pass because each one needs its next neighbour, which
        // exists only after the first loop has finished.
        for (int i = 0; i < segments.length; i++) {
            attachSegmentWatcher(i);
        }
    }

    /** 填入 "a.b.c.d"；空值或格式不是四段时清空。 */
    public void setIpContent(String ip) {
        // The limit -1 keeps trailing empty parts: "1.2.3." gives four parts and fills three boxes
        // plus an empty one, while "1.2.3" gives three parts and clears every box.
        String[] parts = TextUtils.isEmpty(ip) ? new String[0] : ip.trim().split("\\.", -1);
        for (int i = 0; i < segments.length; i++) {
            // setText fires afterTextChanged, but the focus check there keeps programmatic fills
            // from moving focus.
            segments[i].setText(parts.length == segments.length ? parts[i] : "");
        }
    }

    /** 四段以 "." 连接的文本，例如 "192.168.1.10"。 */
    public CharSequence getText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                text.append('.');
            }
            // Empty boxes still get their dot, so boxes 192, 168, empty, 10 give "192.168..10".
            text.append(segments[i].getText().toString().trim());
        }
        return text;
    }

    private void attachSegmentWatcher(int index) {
        EditText current = segments[index];
        EditText prev = index > 0 ? segments[index - 1] : null;
        EditText next = index < segments.length - 1 ? segments[index + 1] : null;
        current.setOnKeyListener((v, keyCode, event) -> {
            // Only an empty segment hands delete back; the first segment has no previous box and
            // lets the key through.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL
                    && current.length() == 0 && prev != null) {
                prev.requestFocus();
                // The cursor goes to the end of the previous segment, so the next delete removes
                // its last digit.
                prev.setSelection(prev.length());
                return true;
            }
            return false;
        });
        current.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Three matches the LengthFilter limit, so a full segment jumps to the next one;
                // the last segment has no next and keeps focus.
                if (s.length() == 3 && next != null && current.hasFocus()) {
                    next.requestFocus();
                }
            }
        });
    }
}
