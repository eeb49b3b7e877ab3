/*
 * Ticket line split into columns, where texts, aligns and widths are parallel arrays indexed by
 * column. The constructor stores the arrays as given. updateAlign then pads missing aligns and
 * widths up to the column count, and getAligns turns the aligns into their integer values.
 */
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;

/**
 * 多列的一行，texts、aligns、widths 按位置一一对应
 */
public class ColumnLineBean extends AbstractLineBean {

    public String[] texts;
    public TicketAlign[] aligns;
    /**
     * 各列宽度权重
     */
    public int[] widths;
    /**
     * 是否按宽度权重排版；否则只打印前两列（左文字，右文字）
     */
    public boolean isByWidthsPrintLine;
    /**
     * 是否加粗
     */
    public boolean textEmphasized = false;

    public ColumnLineBean(TicketTextSize textSize, String[] texts, TicketAlign[] aligns, int[] widths) {
        this.textSize = textSize;
        this.texts = texts == null ? new String[0] : texts;
        this.aligns = aligns;
        this.widths = widths;
        // Width-based layout is used unless widths is null and there are exactly two texts. For
        // example, texts {"Total","9.90"} with null widths print as plain left and right text,
        // while three texts always use widths.
        this.isByWidthsPrintLine = widths != null || this.texts.length != 2;
    }

    @Override
    public int getType() {
        return TicketPrintBean.COLUMN_LINE_BEAN;
    }

    public int[] getAligns() {
        updateAlign();
        // The result length follows aligns, which after updateAlign has at least as many entries
        // as texts.
        int[] result = new int[aligns.length];
        for (int i = 0; i < aligns.length; i++) {
            result[i] = aligns[i].getVal();
        }
        return result;
    }

    /**
     * 补齐缺少的对齐方式（首列居左、末列居右、中间居中）和宽度（等分）
     */
    @Override
    public void updateAlign() {
        // Only arrays shorter than texts are rebuilt, and the given values are kept position by
        // position. With three texts and aligns {RIGHT} the result is RIGHT, CENTER, RIGHT, and
        // null widths become {1,1,1}. With a single text the first-column rule wins, so that text
        // is LEFT.
        int count = texts.length;
        if (aligns == null || aligns.length < count) {
            TicketAlign[] filled = new TicketAlign[count];
            for (int i = 0; i < count; i++) {
                if (aligns != null && i < aligns.length && aligns[i] != null) {
                    filled[i] = aligns[i];
                } else if (i == 0) {
                    filled[i] = TicketAlign.LEFT;
                } else if (i == count - 1) {
                    filled[i] = TicketAlign.RIGHT;
                } else {
                    filled[i] = TicketAlign.CENTER;
                }
            }
            aligns = filled;
        }
        if (widths == null || widths.length < count) {
            int[] filled = new int[count];
            for (int i = 0; i < count; i++) {
                // Missing widths default to weight 1, so columns without a width share the space
                // equally.
                filled[i] = widths != null && i < widths.length ? widths[i] : 1;
            }
            widths = filled;
        }
    }
}
