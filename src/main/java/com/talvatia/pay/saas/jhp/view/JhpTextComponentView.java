/*
 * Shows a decoration text component as a multi-line TextView styled from CSS-like keys. bind reads
 * the text and sets pixel font size, colour, horizontal alignment, bold or italic, underline or
 * strike-through, extra line height and letter spacing.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

final class JhpTextComponentView extends TextView {

    JhpTextComponentView(Context context) {
        super(context);
        setIncludeFontPadding(false);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setPadding(8, 0, 8, 0);
        setSingleLine(false);
    }

    void bind(DecorationData.Component component) {
        JsonObject style = component.style;
        setText(DecorationData.string(component.content, "text", "content", "value"));

        float fontSize = Math.max(1f, DecorationData.number(style, "font-size", 18f));
        // The size is in raw pixels, not sp, so style values are not scaled by the font-size
        // setting.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        setTextColor(JhpDecorationStyle.color(DecorationData.string(style, "color"), Color.BLACK));

        String align = DecorationData.string(style, "text-align");
        // "right" maps to END; any value other than center or right left-aligns.
        int horizontal = "center".equalsIgnoreCase(align) ? Gravity.CENTER_HORIZONTAL
                : "right".equalsIgnoreCase(align) ? Gravity.END : Gravity.START;
        setGravity(horizontal | Gravity.CENTER_VERTICAL);

        String weight = DecorationData.string(style, "font-weight");
        boolean bold = "bold".equalsIgnoreCase(weight) || numericWeight(weight) >= 600;
        boolean italic = "italic".equalsIgnoreCase(DecorationData.string(style, "font-style"));
        int typefaceStyle = bold && italic ? Typeface.BOLD_ITALIC
                : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        setTypeface(Typeface.DEFAULT, typefaceStyle);

        String decoration = DecorationData.string(style, "text-decoration");
        int flags = getPaintFlags();
        // Each flag is set or cleared, so binding again removes a decoration that the new style no
        // longer has.
        flags = decoration.contains("underline") ? flags | Paint.UNDERLINE_TEXT_FLAG
                : flags & ~Paint.UNDERLINE_TEXT_FLAG;
        flags = decoration.contains("line-through") ? flags | Paint.STRIKE_THRU_TEXT_FLAG
                : flags & ~Paint.STRIKE_THRU_TEXT_FLAG;
        setPaintFlags(flags);

        float lineHeight = DecorationData.number(style, "line-height", 0f);
        // Only line heights above the font size add spacing: 18 px text with a 27 px line height
        // adds 9 px; smaller values add nothing.
        float extra = lineHeight > fontSize ? lineHeight - fontSize : 0f;
        setLineSpacing(extra, 1f);
        float spacing = DecorationData.number(style, "letter-spacing", 0f);
        // Converts pixel spacing to ems: 3.6 px on 18 px text gives 0.2.
        setLetterSpacing(fontSize <= 0f ? 0f : spacing / fontSize);
    }

    /**
     * Returns 0 for empty or non-numeric weights such as "normal", so they never count as bold.
     */
    private static int numericWeight(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
