/*
 * Holds the fields that every ticket line kind shares and turns them into a JSONObject, which is
 * built on the first request and reused after that. Subclasses name their kind through getType and
 * add their own keys by overriding packageJson.
 */
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketTextSize;

import org.json.JSONObject;

public abstract class AbstractLineBean {
    public int lineId = 0;//序号
    public String infoId = ""; //行交易信息标识
    public TicketTextSize textSize = TicketTextSize.FONT_SIZE_NORMAL;
    public String tag = null;
    public Object tagValue = null;
    public boolean isHignColor = false;
    public String fieldKey = null;

    JSONObject json = new JSONObject();

    @Override
    public String toString() {
        return "AbstractLineBean{" +
                "textSize=" + textSize +
                '}';
    }

    abstract public int getType();
    public void updateAlign(){

    }
    /**
     * Once json holds any key it is returned unchanged, so field changes made after the first call
     * never reach it. An exception thrown in packageJson is only printed, and the partly filled
     * object is still returned.
     */
    public JSONObject getJSONObject(){
        if(json.length()>0)
            return json;
        try {
            packageJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    protected void packageJson() throws Exception {
        json.put("type", getType());
        json.put("lineId", lineId);
        json.put("infoId", infoId);
        json.put("textSize", textSize);
        json.put("tag", tag);
        json.put("tagValue", tagValue);
        json.put("isHignColor", isHignColor);
        json.put("fieldKey", fieldKey);
    }
}
