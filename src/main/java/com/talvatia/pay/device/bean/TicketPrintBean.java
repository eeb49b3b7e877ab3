/*
 * Describes a ticket to print: an ordered list of line beans plus print settings, a creation time
 * used for a 25 minute validity check, and a random nine-digit id. Separator rows are drawn by
 * repeating a tag up to a character count chosen from the paper width, with an optional title
 * centred in them. The add methods append these rows to the list, while the create and get methods
 * only return them. The default separator is cached in lineStr and rebuilt by setWidth, so
 * separators made before setWidth keep the old width.
 */
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.Constants;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TicketPrintBean {

    public static final String LINE_TAG_DEFAULT = "-";

    public static final int IMAGE_BEAN = 3;
    public static final int QRCODE_BEAN = 2;
    public static final int COLUMN_LINE_BEAN = 1;
    public static final int SIMPLE_LINE_BEAN = 0;
    public static final int BARCODE_BEAN = 4;

    public static final int WIDTH_80 = 80;
    public static final int WIDTH_76 = 76;
    public static final int WIDTH_72 = 72;
    public static final int DEFAULT_WIDTH = WIDTH_80;

    /**
     * 25 * 60 * 1000 = 1,500,000 ms, compared against time in isTimeOut.
     */
    public static final long TICKET_VALID_TIME = 25 * 60 * 1000;// 签购单必须 25分钟内使用

    /**
     * Set at construction and read by isTimeOut and getTime; no setter changes it.
     */
    private long time = System.currentTimeMillis();//签购单生成时间

    private int printCount = 1;
    private LinkedList<AbstractLineBean> lineList = new LinkedList<>();
    public DeviceConnectType deviceType = null;

    /**
     * List size recorded by beginEmptyLine and autoAddEmptyLine.
     */
    private int lastIndex = 0;
    private String actionId = "0";
    private List<String> infoIdList;

    public int numberIndex = 1;
    public String printId;
    public String printerName = "";
    public String cutType = "";   //切刀类型
    public boolean needSavePrintRecord = true;
    public boolean needPrintBitmap = false;
    public boolean isOpenCashBox = false;
    public Object extValue;
    private int beanId;

    /**
     * Widths 80, 76 and 72 each pick their own line size in createLine and createSpecialLine; any
     * other value falls back to the 58 size.
     */
    private int width = DEFAULT_WIDTH;
    /**
     * Full-width run of "-" that getLineStr reuses unless it is asked for a different tag.
     */
    private String lineStr;

    public TicketPrintBean() {
        this.lineStr = createLine(LINE_TAG_DEFAULT);
        createBeanID();
    }

    public TicketPrintBean(String printTag) {
        this.printId = printTag;
        this.lineStr = createLine(LINE_TAG_DEFAULT);
        createBeanID();
    }

    public void setWidth(int width) {
        this.width = width;
        this.lineStr = createLine(LINE_TAG_DEFAULT);
    }

    public int getWidth() {
        return width;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public List<AbstractLineBean> getLineList() {
        return lineList;
    }

    /**
     * Null is ignored; updateAlign lets the line adjust itself before it is appended, a step the
     * bulk, insert and set methods below skip.
     */
    public void addLineBean(AbstractLineBean lineBean) {
        if (lineBean == null)
            return;
        lineBean.updateAlign();
        lineList.add(lineBean);
    }

    public void addLineBeanList(List<? extends AbstractLineBean> list) {
        lineList.addAll(list);
    }

    public void insertLineBean(int postion, AbstractLineBean lineBean) {
        lineList.add(postion, lineBean);
    }

    public void insertLineBean(int postion, List<AbstractLineBean> beanList) {
        lineList.addAll(postion, beanList);
    }

    public void setLineBean(int postion, AbstractLineBean lineBean) {
        lineList.set(postion, lineBean);
    }

    /**
     * A last line whose text starts with "---" suppresses the new separator, but that check runs
     * only when the list already has two or more lines.
     */
    public void addLineStr() {
        if (lineList.size() > 1) {
            AbstractLineBean last = lineList.getLast();
            if (last instanceof SimpleLineBean) {
                if (((SimpleLineBean) last).text.startsWith("---")) {
                    return;
                }
            }
        }
        lineList.add(new SimpleLineBean(TicketAlign.LEFT, getLineStr(null), true, "", LINE_TAG_DEFAULT));
    }

    /**
     * 创建打印内容及分割符
     */
    public SimpleLineBean createLineStr(String title, String lineTag) {
        return new SimpleLineBean(TicketAlign.LEFT, getLineStr(title, lineTag), true, title, lineTag);
    }

    /**
     * Unlike the titled variants, this passes an empty lineTag, so the row's lineTag field is
     * empty even though its text is the cached default line.
     */
    public SimpleLineBean createLineStr() {
        return new SimpleLineBean(TicketAlign.LEFT, getLineStr(""), true, "", "");
    }


    /**
     * 添加打印内容及分割符
     */
    public void addLineStr(String title, String lineTag) {
        lineList.add(new SimpleLineBean(TicketAlign.LEFT, getLineStr(title, lineTag), true, title, lineTag));
    }

    /**
     * 默认的分隔符横线
     *
     * @param title
     */
    public void addLineStr(String title) {
        lineList.add(new SimpleLineBean(TicketAlign.LEFT, getLineStr(title), true, title, LINE_TAG_DEFAULT));
    }

    /**
     * The tag is repeated only half the usual count for any size other than FONT_SIZE_NORMAL, so
     * the wider font still fits the paper; the tag also becomes the separator title.
     */
    public void addSpecialLineStr(TicketTextSize textSize, String tag) {
        lineList.add(new SimpleLineBean(textSize, TicketAlign.LEFT, createSpecialLine(tag, textSize),
                true, tag, LINE_TAG_DEFAULT));
    }

    public SimpleLineBean getLineBean(String title){
        return new SimpleLineBean(TicketAlign.LEFT, getLineStr(title), true, title, LINE_TAG_DEFAULT);
    }
    public SimpleLineBean getLineBean(String title,String lineTag){
        return new SimpleLineBean(TicketAlign.LEFT, getLineStr(title, lineTag), true, title, lineTag);
    }

    /**
     * A single space keeps the row from being blank text; it is still flagged as a separator row
     * with the default tag.
     */
    public void addEmptyLine(){
        lineList.add(new SimpleLineBean(TicketAlign.LEFT, " ", true, "", LINE_TAG_DEFAULT));
    }

    public void addEmptyLine(TicketTextSize textSize){
        lineList.add(new SimpleLineBean(textSize,TicketAlign.LEFT, " ", true, "", LINE_TAG_DEFAULT));
    }

    public void beginEmptyLine() {
        lastIndex = lineList.size();
    }

    /**
     * Adds a blank row only if lines were added since the last recorded size, then records the new
     * size, so repeated calls add at most one.
     */
    public void autoAddEmptyLine(){
        if (lastIndex != lineList.size()) {
            addEmptyLine();
            lastIndex = lineList.size();
        }
    }

    public String getLineStr() {
        return lineStr;
    }

    /**
     * 默认的分隔符横线   ,但是在中间显示文字
     *
     * @param title
     * @return
     */
    public String getLineStr(String title) {
        return getLineStr(title, LINE_TAG_DEFAULT, TicketTextSize.FONT_SIZE_NORMAL);
    }

    public String getLineStr(String title, TicketTextSize textSize) {
        return getLineStr(title, LINE_TAG_DEFAULT, textSize);
    }


    /**
     * @param title   中间的文字， 可以为null
     * @param lineTag 分割符
     * @return
     */
    public String getLineStr(String title, String lineTag) {
        return getLineStr(title, lineTag, TicketTextSize.FONT_SIZE_NORMAL);
    }

    /**
     * @param title   中间的文字， 可以为null
     * @param lineTag 分割符
     * @return
     */
    public String getLineStr(String title, String lineTag, TicketTextSize textSize) {
        // The cached line is reused only when it starts with lineTag; a request for "=" builds a
        // fresh line of "=" on every call.
        String line = lineStr;
        if (line == null) {
            line = createLine(lineTag);
        } else {
            if(!line.startsWith(lineTag)){
                line = createLine(lineTag);
            }
        }

        if (title == null || title.isEmpty())
            return line;
        // Sizes other than FONT_SIZE_NORMAL and FONT_SIZE_HEIGHT_X1 print double width, so their
        // measured length counts twice.
        int realLen = StringUtils.getStringLength(title);
        boolean isDoubleFont = false;
        // 除普通和单倍高度外的字体按双倍宽度计算
        if (TicketTextSize.FONT_SIZE_NORMAL != textSize && TicketTextSize.FONT_SIZE_HEIGHT_X1 != textSize) {
            isDoubleFont = true;
        }

        if (isDoubleFont) {
            realLen *= 2;
        }
        // A title as long as the line or longer is returned alone, with no separator characters.
        if (realLen >= line.length()) {
            return title;
        }
        int middle = (line.length() - realLen) / 2;//配置打印分割符的字节数

        int startOffset = 0;
        if (isDoubleFont) {
            startOffset = middle / 2;
        }
        StringBuffer buffer = new StringBuffer(line);
        buffer.delete(middle - startOffset, middle + realLen + startOffset);
        buffer.insert(middle - startOffset, title);
        return buffer.toString();
    }

    /**
     * Appends lineTag once per character slot, so a multi-character tag yields a string longer
     * than the slot count.
     */
    private String createLine(String lineTag) {
        int lineWidth = Constants.LineSize.WIDTH_58_LINE_SIZE;
        if (width == WIDTH_80) {
            lineWidth = Constants.LineSize.WIDTH_80_LINE_SIZE;
        } else if (width == WIDTH_76) {
            lineWidth = Constants.LineSize.WIDTH_76_LINE_SIZE;
        } else if (width == WIDTH_72) {
            lineWidth = Constants.LineSize.WIDTH_72_LINE_SIZE;
        }
        StringBuilder builder = new StringBuilder();

        // 打印栏
        for (int i = 0; i < lineWidth; i++) {
            builder.append(lineTag);
        }
        return builder.toString();
    }


    public String createSpecialLine(String lineTag, TicketTextSize textSize) {
        int lineWidth = Constants.LineSize.WIDTH_58_LINE_SIZE;
        if (width == WIDTH_80) {
            lineWidth = Constants.LineSize.WIDTH_80_LINE_SIZE;
        } else if (width == WIDTH_76) {
            lineWidth = Constants.LineSize.WIDTH_76_LINE_SIZE;
        } else if (width == WIDTH_72) {
            lineWidth = Constants.LineSize.WIDTH_72_LINE_SIZE;
        }

        // Uses equals on FONT_SIZE_NORMAL, so a null textSize also halves the count.
        if (!TicketTextSize.FONT_SIZE_NORMAL.equals(textSize)) {
            lineWidth = lineWidth / 2;
        }

        StringBuilder builder = new StringBuilder();

        // 打印栏
        for (int i = 0; i < lineWidth; i++) {
            builder.append(lineTag);
        }
        return builder.toString();
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public List<String> getInfoIdList() {
        return infoIdList;
    }

    public void setInfoIdList(List<String> infoIdList) {
        this.infoIdList = infoIdList;
    }

    /**
     * 根据infoId 查找Bean
     *
     * @param infoId
     * @param <T>
     * @return
     */
    public <T extends AbstractLineBean> T findBeanWithInfoId(String infoId) {
        // Scans linearly and returns the first line whose infoId equals the argument, or null. The
        // cast to T is unchecked, so asking for the wrong subclass fails with a ClassCastException
        // where the caller assigns the result.
        AbstractLineBean bean = null;
        for (AbstractLineBean lineBean : lineList) {
            if (lineBean.infoId != null && lineBean.infoId.equals(infoId)) {
                bean = lineBean;
                break;
            }
        }
        if (bean != null) {
            return (T) bean;
        }
        return null;
    }

    /**
     * True only once strictly more than 25 minutes have passed since construction.
     */
    public boolean isTimeOut() {
        return System.currentTimeMillis() - time > TICKET_VALID_TIME;
    }

    public long getTime(){
        return time;
    }

    @Override
    public String toString() {
        return "TicketPrintBean: printId=" + printId + " actionId=" + actionId + " infoIdList=" + infoIdList;
    }

    public int getBeanId() {
        return beanId;
    }

    public void setBeanId(int beanId) {
        this.beanId = beanId;
    }

    private void createBeanID() {
        // nextInt(900000000) gives 0 to 899999999, so adding 100000000 yields 100000000 to
        // 999999999, always nine digits.
        this.beanId = new Random().nextInt(900000000) + 100000000;
    }

    public String getPrintId()  {
        return printId;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }
}
