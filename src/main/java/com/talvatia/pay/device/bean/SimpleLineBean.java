/*
 * Represents one line of ticket text with its alignment, bold flag and optional separator data.
 * Its overloaded constructors each set a different subset of fields and leave the rest at their
 * defaults. Its JSON form adds align, text and textEmphasized to the base keys, and getType
 * reports the SIMPLE_LINE_BEAN kind.
 */
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;

public class SimpleLineBean extends AbstractLineBean {
    public static final int LINE_ID_TICKET_FIRST_TAG = 99;

    @Override
    public int getType() {
        return TicketPrintBean.SIMPLE_LINE_BEAN;
    }

    /**
     * 文字的对其方式
     */
    public TicketAlign align = TicketAlign.LEFT;
    /**
     * 文字的文本
     */
    public String text = "";
    /**
     * 是否加粗
     */
    public boolean textEmphasized = false;

    /**
     * 在此行打印时，是否可以自动生成一条分割线
     */
    public boolean isSeparatorLine = false;
    /**
     * Title shown inside a separator line; TicketPrintBean passes the same title it used to build
     * the text.
     */
    public String separatorTitle = "";
    /**
     * Character repeated to draw a separator, which is "-" unless a constructor sets another.
     */
    public String lineTag = TicketPrintBean.LINE_TAG_DEFAULT;

    /**
     * 创建一行信息
     *
     * @param textSize 要打印的文字大小
     * @param align    要打印的文字对齐方式
     * @param text     要打印的文字
     */
    public SimpleLineBean(TicketTextSize textSize, TicketAlign align, String text) {
        this.textSize = textSize;
        this.align = align;
        this.text = text;
    }

    /**
     * 创建一行信息
     *
     * @param textSize         要打印的文字大小
     * @param align            要打印的文字对齐方式
     * @param text             要打印的文字
     */
    public SimpleLineBean(TicketTextSize textSize, TicketAlign align, String text,
                          boolean isSeparatorLine, String separatorTitle, String lineTag) {
        // The text is expected to already hold the drawn separator (TicketPrintBean builds it with
        // getLineStr), while separatorTitle and lineTag record how it was drawn.
        this.textSize = textSize;
        this.align = align;
        this.text = text;
        this.isSeparatorLine = isSeparatorLine;
        this.separatorTitle = separatorTitle;
        this.lineTag = lineTag;
    }

    /**
     * This bold variant sets textSize, unlike the align-first constructors, which keep
     * FONT_SIZE_NORMAL.
     */
    public SimpleLineBean(TicketTextSize textSize, TicketAlign align, String text, boolean textEmphasized) {
        this.textSize = textSize;
        this.align = align;
        this.text = text;
        this.textEmphasized = textEmphasized;
    }

    /**
     * 创建一行信息
     *
     * @param textSize         要打印的文字大小
     * @param align            要打印的文字对齐方式
     * @param text             要打印的文字
     * @param textEmphasized   是否打印加粗
     * @param key              字段key值
     */
    public SimpleLineBean(TicketTextSize textSize, TicketAlign align, String text, boolean textEmphasized, String key){
        this.textSize = textSize;
        this.align = align;
        this.text = text;
        this.textEmphasized = textEmphasized;
        this.fieldKey = key;
    }

    /**
     * Every field keeps its default: left aligned, empty text, normal size, not bold.
     */
    public SimpleLineBean() {
    }

    /**
     * 创建一行信息
     *
     * @param textEmphasized 是否打印加粗
     */
    public SimpleLineBean(TicketAlign align, String text, boolean textEmphasized) {
        this.align = align;
        this.text = text;
        this.textEmphasized = textEmphasized;
    }

    /**
     * Builds a separator row in normal font whose lineTag stays at the default "-".
     */
    public SimpleLineBean(TicketAlign align, String text, boolean isSeparatorLine, String separatorTitle) {
        this.align = align;
        this.text = text;
        this.isSeparatorLine = isSeparatorLine;
        this.separatorTitle = separatorTitle;
    }

    public SimpleLineBean(TicketAlign align, String text, boolean isSeparatorLine, String separatorTitle, String lineTag) {
        this.align = align;
        this.text = text;
        this.isSeparatorLine = isSeparatorLine;
        this.separatorTitle = separatorTitle;
        this.lineTag = lineTag;
    }

    public SimpleLineBean(TicketAlign align, String text) {
        this.align = align;
        this.text = text;
    }

    @Override
    protected void packageJson() throws Exception {
        // The base keys (type, lineId and the rest) go in first, then align, text and
        // textEmphasized; getJSONObject caches the result.
        super.packageJson();
        json.put("align", align);
        json.put("text", text);
        json.put("textEmphasized", textEmphasized);
    }

}
