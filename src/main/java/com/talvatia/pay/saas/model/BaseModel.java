/*
 * Serializable base type whose default JSON form is an empty object and whose time-zone hook does
 * nothing.
 */
package com.talvatia.pay.saas.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseModel implements Serializable {
    public BaseModel(){

    }

    public JSONObject toJSONObject(){
        return new JSONObject();
    }

    protected void workTimeZone(){

    }
}
