/*
 * A reply of code, message and payload, set once by the constructor, that renders itself as a
 * Jackson tree for sending as JSON.
 */
package com.galmelix.bidm.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 后端响应
 */
public class BidmRsp {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private int code;
    private String msg;
    private Object data;

    public BidmRsp(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    /**
     * 转换为 json，toString() 即为 json 文本
     */
    public JsonNode toJson() {
        // Jackson reads the getters in field order, giving code, msg and data in that order; a
        // null data stays as a null field.
        return MAPPER.valueToTree(this);
    }
}
