/*
 * Static helpers that turn a component's style JSON into view properties. applyWhole builds a
 * rounded, optionally bordered background and sets alpha and outline clipping, using opacity and
 * color to parse values. The board view also calls opacity and color directly, so their parsing
 * rules decide both visibility and color there as well.
 */
package com.talvatia.pay.saas.jhp.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

final class JhpDecorationStyle {

    private JhpDecorationStyle() {
    }

    /**
     * Reads the whole sub-object when it has entries, else the style itself. Dashed borders get a
     * dash twice the width (at least 2) and a gap 1.5 times the width (at least 1), e.g. width 3
     * gives dash 6 and gap 4.5. A border-style of none or a width of 0 draws no stroke.
     */
    static void applyWhole(View target, JsonObject componentStyle) {
        JsonObject whole = DecorationData.object(componentStyle, "whole");
        JsonObject style = whole.size() > 0 ? whole : componentStyle;
        int backgroundColor = color(DecorationData.string(style, "background-color"), Color.TRANSPARENT);
        int borderColor = color(DecorationData.string(style, "border-color"), Color.BLACK);
        int borderWidth = Math.max(0, Math.round(DecorationData.number(style, "border-width", 0f)));
        float radius = Math.max(0f, DecorationData.number(style, "border-radius", 0f));
        String borderStyle = DecorationData.string(style, "border-style");

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(radius);
        if (borderWidth > 0 && !"none".equalsIgnoreCase(borderStyle)) {
            if ("dashed".equalsIgnoreCase(borderStyle)) {
                drawable.setStroke(borderWidth, borderColor, Math.max(2f, borderWidth * 2f), Math.max(1f, borderWidth * 1.5f));
            } else {
                drawable.setStroke(borderWidth, borderColor);
            }
        }
        target.setBackground(drawable);
        target.setAlpha(opacity(style));
        // Outline clipping trims children to the rounded background only when a radius is set.
        target.setClipToOutline(radius > 0f);
    }

    /**
     * A missing opacity means 1. Values above 1 are read as percent, so 50 becomes 0.5, and 150
     * becomes 1.5, which then clamps to 1. Exactly 1 stays fully opaque.
     */
    static float opacity(JsonObject style) {
        float value = DecorationData.number(style, "opacity", 1f);
        if (value > 1f) {
            value /= 100f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * An empty value gives the fallback, while transparent gives a clear color. An rgba alpha of 1
     * or less is a fraction, so 0.5 gives 128; above 1 it is taken as 0-255. Channels clamp to
     * 0-255. Anything else, including rgba or rgb with the wrong part count, goes to
     * Color.parseColor, and any parse exception returns the fallback.
     */
    static int color(String value, int fallback) {
        if (TextUtils.isEmpty(value) || "transparent".equalsIgnoreCase(value)) {
            return TextUtils.isEmpty(value) ? fallback : Color.TRANSPARENT;
        }
        try {
            if (value.startsWith("rgba(") && value.endsWith(")")) {
                String[] parts = value.substring(5, value.length() - 1).split(",");
                if (parts.length == 4) {
                    int red = Math.round(Float.parseFloat(parts[0].trim()));
                    int green = Math.round(Float.parseFloat(parts[1].trim()));
                    int blue = Math.round(Float.parseFloat(parts[2].trim()));
                    float alpha = Float.parseFloat(parts[3].trim());
                    int alphaValue = alpha <= 1f ? Math.round(alpha * 255f) : Math.round(alpha);
                    return Color.argb(clamp(alphaValue), clamp(red), clamp(green), clamp(blue));
                }
            }
            if (value.startsWith("rgb(") && value.endsWith(")")) {
                String[] parts = value.substring(4, value.length() - 1).split(",");
                if (parts.length == 3) {
                    return Color.rgb(clamp(Math.round(Float.parseFloat(parts[0].trim()))),
                            clamp(Math.round(Float.parseFloat(parts[1].trim()))),
                            clamp(Math.round(Float.parseFloat(parts[2].trim()))));
                }
            }
            return Color.parseColor(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Rounded, non-negative margin read from keys such as margin-left; a missing key gives 0.
     */
    static int margin(JsonObject style, String side) {
        return Math.max(0, Math.round(DecorationData.number(style, "margin-" + side, 0f)));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
