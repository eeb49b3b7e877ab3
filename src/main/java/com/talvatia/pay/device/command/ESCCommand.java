/*
 * Builds a printer byte stream by appending ESC/POS-style command arrays to an internal list in
 * call order. Callers chain methods for text, sizes, alignment, images, barcodes and cuts, then
 * read the list with getCommands. The constructor's width sets the characters per line (maxSize)
 * and, for 76 and 72, turns on point-print mode. That mode, together with the Star and red flags,
 * decides which byte variant size, emphasis and alignment emit. Row layout methods split text into
 * width-limited pieces, pad them with spaces and emit each row as text plus a newline. Static
 * helpers return standalone arrays for status queries, the cash drawer and a customer display.
 */
package com.talvatia.pay.device.command;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.talvatia.pay.device.Constants;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.utils.PrintUtils;
import com.talvatia.pay.device.utils.StringUtils;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.constants.SettingConst;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Desc:      命令工具类
 */

public class ESCCommand {

    public final static String CHARSET_NAME = "";
    public final static byte[] INIT_CMD ={ 0x1b,0x40};
    public final static byte[] PRINT_BREAK_LINE ={0x0a};
    public final static byte[] PRINT_BREAK_LINE_NEW ={0x0a,0x0d};
    //指令起始字节
    public final static List<Byte> CMD_START_TAGS = Arrays.asList(new Byte[]{(byte) 0x1b, (byte) 0x1d, (byte) 0x0a});
    /**
     * When set, alignment and emphasis use Star variants, text size goes through setStarFontSize,
     * and setHorizontalAndVerticalMoveUnit emits nothing.
     */
    private boolean isStarPointCmd;
    /**
     * Selects the FS-based size commands in selectTextSize and a flat doubling factor in the row
     * layouts; set true by the constructor for 76 and 72 widths.
     */
    private boolean isPointPrint;
    //指令转为byte[]
    LinkedList<byte[]> commands= new LinkedList<>();

    /**
     * The array is stored without copying, so changing it later, including a shared constant such
     * as INIT_CMD, changes what is sent.
     */
    public  void addBytes(byte[] b){
        commands.add(b);
    }
    public void setStarPointCmd(boolean starPointCmd) {
        isStarPointCmd = starPointCmd;
    }

    public void setPointPrint(boolean pointPrint) {
        isPointPrint = pointPrint;
    }

    public boolean isPointPrint() {
        return isPointPrint;
    }

    public boolean isStarPointCmd() {
        return isStarPointCmd;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 以下是各个指令
    ///////////////////////////////////////////////////////////////////////////
    public void initializePrinter(){
        addBytes(INIT_CMD);
    }
    /**
     * Each value becomes the third byte of the real-time status request 0x10 0x04 n.
     */
    public enum ESC_QUYER_STATUS{
        PRINTER_STATUS(1),PRINTER_OFFLINE(2),PRINTER_ERROR(3),PRINTER_PAPER(4);
        private final int value;
        ESC_QUYER_STATUS(int value) {
            this.value = value;
        }
        public byte getValue() {
            return (byte)value;
        }
    }
    public  final static byte[] READ_NETWORK_TICKET_STATE={0x1b,0x76};
    public final static byte[] QUERY_MODEL = {0x1d, 0x49, 0x43};
    public final static byte[] QUERY_VERSION = {0x1d, 0x49, 0x41};
    /**
     * PRINTER_PAPER, for example, yields {0x10, 0x04, 0x04}; the array is returned for direct
     * sending and is not queued.
     */
    public static byte[] getQueryStateBytes(ESC_QUYER_STATUS status){
        return  new byte[]{0x10,0x04,status.getValue()};
    }
    public  void addQueryState(ESC_QUYER_STATUS status){
        addBytes(getQueryStateBytes(status));
    }
    public final static byte[] READ_TICKET_PRINT_STATE= {0x1d, 0x72, 0x01};
    public final static byte[] RESERVE_TICKET= {};
    public final static byte[] OPEN_AUTO_RSP= {};

    /**
     * Read from the ticket config when the object is created; setText encodes with it, and a name
     * the runtime does not support makes setText drop that text.
     */
    private  String charsetName =  SSAppConfig.getTicketConfig().getTicketCharsetName();//字符集
    /**
     * 设置字符集 必须与 指定机器字符集相同 才能打印非英文
     *
     * @param charsetName
     */
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }
    /**
     * 切纸
     */
    public void cutPaper() {
        // GS V 66 0 feeds to the cutting position and cuts with no extra feed.
        addBytes(new byte[]{0x1d, 0x56, 0x42, 0x00});
    }
    public void cutRongdaPaper() {
        addBytes(new byte[]{0x1d, 0x56, 0x01});
    }

    public void cutStarPaper(){
        addBytes(new byte[]{0x1b, 0x64, 0x03});
    }
    public void queryState(){//检测查询状态
        addBytes(READ_NETWORK_TICKET_STATE);
    }

    /**
     * 微调
     *
     * @param v
     */
    public void speed(int v) {
        // v is cast to byte, so only its low 8 bits are sent.
        byte[] bytes = {0x1b, 0x42, (byte) v, 0x02};
        addBytes(bytes);

    }

    private int maxSize;//最大长度
    private int width;

    /**
     * Any width matching none of the three constants falls through to the 80mm line size, with
     * isPointPrint left false.
     */
    public ESCCommand(int width) {
        this.width = width;
        if (this.width == SettingConst.TicketWidth.WIDTH_58) {//58mm打印机
            maxSize = Constants.LineSize.WIDTH_58_LINE_SIZE;
        } else if(this.width == TicketPrintBean.WIDTH_76){//76mm打印机
            maxSize = Constants.LineSize.WIDTH_76_LINE_SIZE;
            isPointPrint=true;
        }else if( this.width == TicketPrintBean.WIDTH_72 ){
            maxSize = Constants.LineSize.WIDTH_72_LINE_SIZE;
            isPointPrint=true;
        }else {//80mm打印机
            maxSize = Constants.LineSize.WIDTH_80_LINE_SIZE;
        }
    }

    /**
     * 微调
     *
     * @param h
     */
    public void speedRight(int h) {
        speedRight(h, 2);
    }

    public void speedRight(int h, int n) {
        byte[] bytes = {0x1b, 0x43, (byte) h, (byte) n, 0x03};
        addBytes(bytes);

    }

    /**
     * 设置行间距
     *
     * @param h   行间距
     */
    public void setLineSpaceing(int h) {
        byte[] bytes = {0x1b, 0x33, (byte) h};
        addBytes(bytes);
    }
    public static byte[] getPrintAndFeedLine(){
        return PRINT_BREAK_LINE;
    }

    public  void printAndFeedLine() {
        addBytes(PRINT_BREAK_LINE);
    }

    private boolean isRedPointPrint;

    public boolean isRedPointPrint() {
        return isRedPointPrint;
    }

    public void setRedPointPrint(boolean redPointPrint) {
        isRedPointPrint = redPointPrint;
    }

    /**
     * 强调模式开关，星添及红色打印机改为红色打印
     *
     * @param flag true开启 false关闭
     */
    public void addTurnEmphasizedModeOnOrOff(boolean flag) {
        // Star takes precedence over red; only when neither flag is set is ESC E emitted, so
        // emphasis means red ink on those printers instead of bold.
        if (isStarPointCmd) {
            setStarColorRed(flag);
        } else if(isRedPointPrint){
            setEpsonColorRed(flag);
        }
        else {
            byte[] cmd = new byte[]{0x1b, 0x45, (byte) (flag ? 1 : 0)};
            addBytes(cmd);
        }
    }

    /**
     * 设置星添的红色打印
     *
     * @param flag true开启 false关闭
     */
    public  void setStarColorRed(boolean flag) {
        byte[] cmd;
        if (flag) {//开启
            cmd = new byte[]{0x1b, 0x34};
        } else {//关闭
            cmd = new byte[]{0x1b, 0x35};
        }
        addBytes(cmd);
    }

    /**
     * 设置epson的红色打印
     *
     */
    public  void setEpsonColorRed(boolean flag) {
        byte[] cmd = new byte[]{0x1b, 0x72, (byte) (flag ? 1 : 0)};
        addBytes(cmd);
    }

    /**
     * 走纸
     *
     * @param h
     */
    public  void printAndMoveUnit(int h) {
        byte[] cmd = new byte[]{0x1b, 0x4a, (byte) h};
        addBytes(cmd);
    }

    /**
     * 走多少行
     *
     * @param x
     */
    public void printAndMoveLine(int x) {
        // Zero or negative counts emit nothing, while values above 255 are cut to their low byte
        // by the cast.
        if (x <= 0) return;
        addBytes(new byte[]{0x1b, 0x64, (byte) x});
    }
    public void printLandiMoveLine(int x) {

        // Emits x bare newline bytes as one array; x of 0 queues an empty array, and a negative x
        // throws NegativeArraySizeException.
        byte[] bytes= new byte[x];

        for (int i=0;i< x;i++){
            bytes[i]=0x0a;
        }
        addBytes(bytes);
    }

    /**
     * 设置排版方式
     *
     * @param n  0 - 2
     *           0 左侧对齐
     *           1 居中
     *           2右侧对齐
     */
    public  void selectAlignment(int n) {
        // Star printers take ESC GS a n, all others ESC a n; n is sent unchecked.
        byte[] cmd= isStarPointCmd? new byte[]{0x1b,0x1d, 0x61, (byte) n} : new byte[]{0x1b, 0x61, (byte) n};
        addBytes(cmd);
    }

    /**
     * 设置字符的边界大小
     */
    public  void selectCharacterSize(int n) {
        byte[] cmd = new byte[]{0x1d, 0x21, (byte) n};
        addBytes(cmd);
    }
    public void selectTextSize(TicketTextSize size) {
        // cmd stays null only on the Star path, which returns before addBytes, so no null entry
        // reaches the list.
        byte[] cmd=null;
        if(!isPointPrint) {
            if (size == TicketTextSize.FONT_SIZE_MAX_BIG) {
                // GS ! packs the width multiplier in the high nibble and height in the low nibble,
                // so 0x22 is triple width and height, 0x11 double both, 0x10 double width only and
                // 0x01 double height only.
                cmd = new byte[]{0x1d, 0x21, 0x22};
            } else if (size == TicketTextSize.FONT_SIZE_BIG) {
                cmd = new byte[]{0x1d, 0x21, 0x11};
            } else if (size == TicketTextSize.FONT_SIZE_WIDTH_X1) {
                cmd = new byte[]{0x1d, 0x21, 0x10};
            } else if (size == TicketTextSize.FONT_SIZE_HEIGHT_X1) {
                cmd = new byte[]{0x1d, 0x21, 0x01};
            } else {
                cmd = new byte[]{0x1d, 0x21, 0x00};
            }
        }else {
            if (isStarPointCmd) {
                // Star mode can only double, so MAX_BIG and BIG both map to double width and
                // height.
                if (size == TicketTextSize.FONT_SIZE_MAX_BIG || size == TicketTextSize.FONT_SIZE_BIG) {
                    setStarFontSize(true, true);
                } else if (size == TicketTextSize.FONT_SIZE_WIDTH_X1) {
                    setStarFontSize(true, false);
                } else if (size == TicketTextSize.FONT_SIZE_HEIGHT_X1) {
                    setStarFontSize(false, true);
                } else {
                    setStarFontSize(false, false);
                }
                return;
            }

            // The FS ! size bytes from setFontDoubleHorW are queued first, and FS & is appended
            // after them by the addBytes at the end.
            cmd = new byte[]{0X1C, 0X26};
            if (size == TicketTextSize.FONT_SIZE_MAX_BIG) {
                setFontDoubleHorW(true, true);
            } else if (size == TicketTextSize.FONT_SIZE_BIG) {
                setFontDoubleHorW(true, true);
            } else if (size == TicketTextSize.FONT_SIZE_WIDTH_X1) {
                setFontDoubleHorW(true, false);
            } else if (size == TicketTextSize.FONT_SIZE_HEIGHT_X1) {
                setFontDoubleHorW(false, true);
            } else {
                setFontDoubleHorW(false, false);
            }

        }
        addBytes(cmd);
    }
    public void setStarFontSize(boolean bigW,boolean bigH) {
        byte[] horCmd = new byte[]{0x1b, 0x57, (byte) (bigW ? 1 : 0)};
        byte[] verCmd = new byte[]{0x1b, 0x68, (byte) (bigH ? 1 : 0)};
        // 设置字体大小
        addBytes(horCmd);
        addBytes(verCmd);
    }
    public void setFontDoubleHorW(boolean horizontal, boolean vertical) {
        byte[] CMD_SET_DOUBLE_HOR_VERTICAL= {0x1c, 0x21, 0x0c};
        byte[] CMD_SET_DOUBLE_HORIZONTAL= {0x1c, 0x21, 0x04};
        byte[] CMD_SET_DOUBLE_VERTICAL= {0x1c, 0x21, 0x08};
        byte[] CMD_SET_NORMAL_FONT= {0x1c, 0x21, 0x00};

        // Both flags give 0x0c, that is the double-width bit 0x04 plus the double-height bit 0x08.
        byte[] bytes = vertical && horizontal ? CMD_SET_DOUBLE_HOR_VERTICAL :
                vertical ? CMD_SET_DOUBLE_VERTICAL :
                        horizontal ? CMD_SET_DOUBLE_HORIZONTAL : CMD_SET_NORMAL_FONT;
    addBytes(bytes);

}
    public  void selectHignColor(boolean flag) {
        byte[] cmd = flag ? new byte[]{} : new byte[]{};
        addBytes(cmd);
    }

    public void setText(String str){
        // A null string throws NullPointerException; an empty one queues nothing.
        if(!str.equals("")){
            try {
                addBytes(str.getBytes(charsetName));
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
    }
    public void printQRCode(String text) {
        if (!TextUtils.isEmpty(text)) {
            // The QR command arrays are appended as separate entries, so getCommands counts their
            // bytes too.
            commands.addAll(TicketQRCodeCommand.printQRCode(text));
        }
    }
    //横向跳格 需要特殊处理
    public void setHorizontalAndVerticalMoveUnit(int num) {
        if(isStarPointCmd)return;
        // With charSize 12 the unit is round(180/12) = 15, so num 1 sends GS P 15 0 and num 0
        // sends GS P 0 0; products above 255 keep only their low byte.
        double v = 180.0/charSize;
        byte[] bytes = {0x1d,0x50,(byte)(num*(int)(Math.round(v))),0x00};
        addBytes(bytes);
    }


    /**
     * 设置绝对打印位置
     * @param num
     */
    public void setAbsolutePrintPosition( int  num){
        // The position is split little-endian: 300 gives 44 and 1, since 300 = 1 * 256 + 44.
        byte[] bytes = {0x1b,0x24,(byte)(num%256), (byte)(num/256)};
        addBytes(bytes);
    }
    /**
     * 打开钱箱
     * @return
     */
    public static byte[] openCashBox(){
        // Returned rather than queued, so the caller sends it on its own.
        return new byte[]{0x1b, 0x70, 0x00, 0x19, (byte) 0xfa};
    }

    /**
     * Returned rather than queued; ESC M n with n passed through as its low byte.
     */
    public static byte[] selectFont(int n){
        return new byte[]{0x1B,0x4D,(byte)n};
    }

    /**
     * Used only to derive the motion unit in setHorizontalAndVerticalMoveUnit.
     */
    private int charSize=12;

    private String emptySpace=" ";
    //条形码
    public void addOneBarCode(String text,int height,int barWidth) {
        // Barcode bytes come from TicketBarCodeCommand and are appended as separate entries.
        commands.addAll(TicketBarCodeCommand.printBarCode(text,height,barWidth));
    }
    //    添加 code128条形码
    public String genCodeB(String content){
        return String.format("", content);
    }

    /**
     * Gap in characters left between adjacent columns in addTextRowByWeight, scaled by the size
     * factor.
     */
    private int marginSize=1;
    /**
     * Total byte count, refreshed only when getCommands is called.
     */
    private int size=0;

    /**
     * 换行
     * @param stringTextType
     * @param text  两个字符串的数组
     */
    public void addTextRow(TicketTextSize stringTextType, String[] text, int[] weight, TicketAlign[] ticketAligns,boolean fenMuHangHA) {
        // With the flag false only text[0] and text[1] are read. Any exception, such as a length
        // mismatch, is printed and the row is skipped, but motion-unit and size commands queued
        // before the failure stay in the list.
        try {
        if(!fenMuHangHA) {
            addTextRowNotByWeight(stringTextType, text[0], text[1]);
        }else{
            addTextRowByWeight(stringTextType,text,  weight,ticketAligns);
             }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 按比例自动换行
     * @param stringTextType
     * @param texts
     * @param weights
     * @param ticketAligns
     * @throws Exception
     */
    public void addTextRowByWeight(TicketTextSize stringTextType, String[] texts, int[] weights, TicketAlign[] ticketAligns) throws Exception {
        // Motion unit 1 is set before any text so later tab and position bytes use it.
        setHorizontalAndVerticalMoveUnit(0x01);
        // Factor by which one character's width grows: MAX_BIG gives 3, BIG or WIDTH_X1 gives 2,
        // and HEIGHT_X1 stays 1 because only height grows. In point mode every non-normal size
        // gives 2.
        int amplification = 1;//放大倍数 UnitCount
        int columnCount = texts.length;//总列数

        if (!isPointPrint) {
            //多少倍大小
            selectTextSize(stringTextType);
            if (stringTextType == TicketTextSize.FONT_SIZE_MAX_BIG) amplification = 3;
            else if (stringTextType == TicketTextSize.FONT_SIZE_BIG||stringTextType==TicketTextSize.FONT_SIZE_WIDTH_X1) {
                amplification = 2;
            }

        }else{
            if (stringTextType != TicketTextSize.FONT_SIZE_NORMAL) {
                amplification = 2;
            }
            selectTextSize(stringTextType);

        }
        //保存的字符串
        String[] textTemp = new String[columnCount];
        // Missing weights default to equal shares and missing alignments to LEFT, so only explicit
        // arrays can fail the length check below.
        if(weights==null){
            weights=new int[columnCount];
            for(int i = 0; i < columnCount; i++) {
                weights[i]=1;
            }
        }

        if(ticketAligns==null){
            ticketAligns=new TicketAlign[columnCount];
            for(int i = 0; i < columnCount; i++){
                ticketAligns[i]=TicketAlign.LEFT;
            }
        }
        if (texts.length != weights.length || ticketAligns.length != weights.length) {
            throw new Exception("texts.length != weights.length || ticketAligns.length != weights.length");
        }

        //总权重
        int sumWeight = 0;
        for (int i = 0; i < weights.length; i++) {
            sumWeight += weights[i];
        }
        int[] columnWidths = new int[columnCount];

        int lineShowCount = 0;

        for (int i = 0; i < columnCount; i++) {
            textTemp[i] = "";
            float weightRatio = (float) weights[i] / sumWeight;
            // Worked example with maxSize 48, weights 1,1,2 and factor 1: 48 - 2 = 46 usable,
            // giving widths floor(11.5) = 11, 11 and 23. With factor 2: 48 - 4 = 44, so the first
            // column gets floor(11) / 2 = 5 characters.
            int scaledWidth = (int) Math.floor((maxSize- (marginSize * amplification * (columnCount - 1))) * weightRatio);
            columnWidths[i] = scaledWidth / amplification;
            // The row count is the largest any column needs; shorter columns then yield empty
            // pieces that are still padded to keep later columns aligned.
            int rowNum = StringUtils.getRowNum(texts[i], columnWidths[i]);
            //rowNum:计算该列需要显示多少行
            if (lineShowCount < rowNum) {
                lineShowCount = rowNum;
            }
        }

        List<String> rowTexts = new ArrayList<>(lineShowCount);

        for (int i = 0; i < lineShowCount; i++) {
            StringBuilder currentText = new StringBuilder("");
            for (int j = 0; j < columnCount; j++) {
                // textTemp[j] holds the prefix of texts[j] already printed, so each pass takes the
                // next piece that fits columnWidths[j].
                String subString = getSubString(texts[j], textTemp[j], columnWidths[j]);
                textTemp[j] += subString;
                //拼接字符串
                switch (ticketAligns[j]) {
                    case CENTER:
                        subString = getCenterAlignString(subString, columnWidths[j]);
                        break;
                    case RIGHT:
                        subString = getAlignString(subString, columnWidths[j]);
                        // Spaces go before the right-aligned piece: 2 for a non-last column, or
                        // the rest of the line for the last column. With a 24-character line, 10
                        // already built and an 8-wide piece, 6 spaces are added.
                        int restLen = maxSize/amplification - (StringUtils.getStringLength(subString) + StringUtils.getStringLength(currentText.toString()));
                        int padCount;
                        if (j < columnCount - 1) {//不是最后一个元素 按最后一个加空格处理
                            padCount = 2;
                        } else {
                            padCount = restLen;
                        }
                        if (padCount > 0) {
                            for (int k = 0; k < padCount; k++) {
                                currentText.append(emptySpace);
                            }
                        }

                        break;
                    case LEFT:
                        subString = getLeftAlignString(subString, columnWidths[j]);
                        break;
                    default:
                        break;
                }
                currentText.append(subString);
            }
            // Rows holding only spaces, such as those left when all columns are exhausted, are not
            // printed.
            if(!TextUtils.isEmpty(currentText.toString().trim())){
                rowTexts.add(currentText.toString());
            }
        }
        // Each row is preceded by ESC $ 0 so it starts at the left edge.
        addTextRows(rowTexts,true);
    }
    /**
     * Wraps part1 across full lines and puts part2 at the end of the last line when it fits;
     * otherwise part2 gets its own right-aligned line. Uses motion unit 0 and the same size
     * factors as addTextRowByWeight.
     */
    public void addTextRowNotByWeight(TicketTextSize stringTextType, String part1, String part2) {
        setHorizontalAndVerticalMoveUnit(0x00);
        int amplification=1;//放大倍数
        if(!isPointPrint) {
            //多少倍大小
            selectTextSize(stringTextType);
            if(stringTextType==TicketTextSize.FONT_SIZE_MAX_BIG)amplification=3;
            else if(stringTextType==TicketTextSize.FONT_SIZE_BIG||stringTextType==TicketTextSize.FONT_SIZE_WIDTH_X1){
                amplification=2;
            }
        }else{
            if (stringTextType != TicketTextSize.FONT_SIZE_NORMAL) {
                amplification = 2;
            }
            selectTextSize(stringTextType);

        }

        //获取需要分多少行输出
        String allText=part1+emptySpace;
        int length2 = StringUtils.getStringLength(part2);
        // part1 plus one trailing space is what gets wrapped, so part2 is never glued directly to
        // part1.
        int rowTtemp  = StringUtils.getRowNum(allText, maxSize / amplification);
        //记录的是整行的内容本身不是要输出的内容块
        StringBuilder stringBuilder = new StringBuilder();
        //要输出的各行
        List<String> list = new ArrayList<>(rowTtemp +1);
        String subString ;
        boolean flag=false;
        for (int i = 0; i < rowTtemp; i++) {
            //获取每行显示内容
            subString=getSubString(allText, stringBuilder.toString(), maxSize / amplification);
            stringBuilder.append(subString);

            //最后一行时，尝试在行尾放置part2
            if(i==rowTtemp-1){
                int length = StringUtils.getStringLength(subString) + length2;
                // Spaces before part2, counted in scaled characters: maxSize 48, factor 1, last
                // piece 20 and part2 8 give 20. With factor 2 the result is (48 - 56) / 2 = -4, so
                // part2 moves to its own line.
                int tempFennum = (maxSize - length * amplification )/amplification;
                if(amplification==2){
                    //对有英文的行添加空格填充
                    if(isPointPrint){
                        // In point mode with factor 2, twice the count
                        // StringUtils.getStringENCount returns for the combined text is added to
                        // the padding.
                        tempFennum =  tempFennum +StringUtils.getStringENCount(allText+part2) * 2;
                    }
                }
                if (tempFennum >= 0) {
                    StringBuilder rowText = new StringBuilder(subString);
                    for (int j = 0; j < tempFennum; j++) {
                        rowText.append(emptySpace);
                    }
                    rowText.append(part2);
                    subString = rowText.toString();
                    flag=true;
                }

            }

            if(!TextUtils.isEmpty(subString.trim())) {
                list.add(subString);
            }
            //最后一行放不下part2时，单独右对齐输出一行
            if (i==rowTtemp -1&&!flag) {
                list.add(getAlignString(part2, maxSize /amplification));
            }
        }
        // No absolute position is set here, unlike the weighted layout.
        addTextRows(list,false);

    }
    private void addTextRows(List<String> rowTexts, boolean needAbsolute) {
        for (String text : rowTexts) {
            if(needAbsolute) setAbsolutePrintPosition(0);
            setText(text);
            printAndFeedLine();
        }
    }

    /**
     * 截取一定长度字符串
     *
     * @param totalStr
     * @param currentTemp
     * @param length
     * @return
     */
    public static String getSubString(String totalStr, String currentTemp, int length) {
        // Only currentTemp's length is used, so it must be a prefix of totalStr; once that prefix
        // covers the whole string the result is empty.
        if (totalStr.equals(currentTemp) || totalStr.length()<= currentTemp.length()) return "";
        //得到该列字符串的剩余字符串
        String tempMuStr = totalStr.substring(currentTemp.length());
        //当前行已完成宽的大小
        int progress = 0;
        StringBuilder strTempText = new StringBuilder();
        // Characters are added while their summed display widths fit: with width-2 characters and
        // length 5, two fit (4), while a third would reach 6, so two are returned.
        for (int j = 0; j < tempMuStr.length(); j++) {
            String substring = tempMuStr.substring(j, j + 1);
            int stringLength = StringUtils.getStringLength(substring);
            if (progress < length && progress + stringLength == length) {
                strTempText.append(substring);
                return strTempText.toString();
            } else if (progress < length && progress + stringLength > length) {
                return strTempText.toString();
            }
            strTempText.append(substring);
            progress = progress + stringLength;
        }
        return strTempText.toString();
    }

    /**
     * 居左
     *
     * @param str
     * @param length
     * @return
     */
    private static String getLeftAlignString(String str, int length) {
        //字符串长度
        int strLen = StringUtils.getStringLength(str);
        // Pads on the right up to length; a longer string comes back unchanged, not cut.
        StringBuilder result = new StringBuilder(str);
        if(strLen < length){
            for(int i = 0; i < length - strLen; i++) {
                result.append(" ");
            }
        }
        return result.toString();
    }

    /**
     * 居右
     *
     * @param str
     * @param length
     * @return
     */
    private String getAlignString(String str, int length) {
        //字符串长度
        int strLen = StringUtils.getStringLength(str);
        // Pads on the left so the text ends at length; a longer string comes back unchanged.
        int tempTotal = length;
        StringBuilder result = new StringBuilder("");
        if(strLen < tempTotal){
            for(int i = 0; i < tempTotal - strLen; i++){
                result.append(emptySpace);
            }
            result.append(str);
        }else {
            result.append(str);
        }
        return result.toString();
    }

    /**
     * 打印图片
     *
     * @param align 0，1，2
     * @param bit
     */
    public void addImage(int align, Bitmap bit, boolean LineSpace) {
        // The bitmap's own width is used; a null bitmap passes 0 and the main overload then
        // returns without queuing anything.
        addImage(align,bit,bit==null?0:bit.getWidth(),LineSpace);
    }
    public void addImage(int align, Bitmap bit, boolean LineSpace, boolean is180) {
        addImage(align,bit,bit==null?0:bit.getWidth(),LineSpace,is180);
    }
    public void addImage(int align, Bitmap bit,int width, boolean LineSpace) {
       addImage(align,bit,width,LineSpace,false);
    }
    public void addImage(int align, Bitmap bit,int width, boolean LineSpace, boolean is180) {
        // A null bitmap queues nothing, not even the alignment command.
        if (bit == null) {
            return;
        }
        if(is180){
            bit = rotateBitmap(bit,180);
        }

        //设置图片对齐方式
        selectAlignment(align);

        // Rounds up to a whole byte of pixels: 383 becomes 384, while 384 stays 384.
        width = (width +7) /8 *8; // 位图宽度必须为8的整数倍
        // Keeps the aspect ratio: a 200×100 image at width 200 keeps height 100.
        int height = bit.getHeight() * width / bit.getWidth() ;
        Bitmap grayBitmap = PrintUtils.toGrayscale(bit); // 灰度化
        Bitmap resizedBitmap = PrintUtils.resizeImage(grayBitmap, width, height); // 调整大小,必须为8的倍数
        byte[] data = PrintUtils.bitmapToBWPix(resizedBitmap); // 位图数据转换成一定规则的byte一维数组
        // Height is recomputed from the converted data, taking width entries per row, so the
        // header matches the pixel buffer actually sent.
        height = data.length / width;
        // GS v 0 raster header: bytes per row and row count, each little-endian; width 384 gives
        // 48 and 0 for the row part.
        byte[] printWH = {0x1D, 0x76, 0x30, 0x00,
                (byte) ((width / 8) % 256),
                (byte) ((width / 8) / 256),
                (byte) Math.abs(height % 256),
                (byte) (height / 256)};
        addBytes(printWH);
        byte[] imgCmd = PrintUtils.pixToEscRastBitImageCmd(data);
        addBytes(imgCmd);
        if(LineSpace)printAndFeedLine();
    }
    public static Bitmap rotateBitmap(Bitmap origin, float alpha) {
        if (origin == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(alpha);
        // Returns a new filtered bitmap rotated about the origin; the source is left as it is.
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }
    public List<byte[]>  getCommands(){
        // getSize reports this total only after a getCommands call and goes stale once more
        // commands are added.
        size=0;
        for(byte b[]:commands){
            size+=b.length;
        }
        return commands;
    }
    public int getSize(){
        return size;
    }
    private static String getCenterAlignString(String str,int length) {
        int strLen = StringUtils.getStringLength(str);
        if (strLen < length) {
            // An odd gap puts the extra space on the right: length 10 and text 5 give 3 spaces
            // after and 2 before.
            for (int i = 0; i < length - strLen - (length - strLen) / 2; i++) {
                str += " ";
            }
            for (int i = 0; i < (length - strLen) / 2; i++) {
                str = " " + str;
            }
        }
        return str;
    }


    public static byte[] setLCDInit(){
        return new byte[]{};
    }

    public static byte[] showLCDRight(boolean hour12,boolean am,boolean pm,boolean banka){
        // Bytes 0x02 0x4c followed by one 1/0 flag for each of the four indicators, in argument
        // order.
        return new byte[]{0x2,0x4c,showRight(hour12),showRight(am),showRight(pm),showRight(banka)};
    }

    private static byte showRight(boolean is){
        return (byte) (is?0x01:0x00);
    }
    //清屏
    public static  byte[] clearLCD(){
        // A single 0x0C byte.
        return new byte[]{0xC};
    }

    public static List<byte[]>  showLCDText(String text){
        // Empty or null text yields null rather than an empty list, so callers must check for it.
        if(TextUtils.isEmpty(text))return null;
        List<byte[]> lcds=new ArrayList<>();


        lcds.add(new byte[]{});
        try {
            lcds.add(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
        lcds.add(new byte[]{});
        return lcds;
    }
}
