/*
 * Generic message with a numeric code, a payment type, text, a typed payload and an open map for
 * extra values. Senders fill the fields and values; receivers branch on code and read data or
 * values.
 */
package cn.qualelor.cartoon.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付/章节页之间传递的消息
 */
public class EventBusMessage<T> {

    private int code;
    private int type_pay;
    private String message;
    private T data;
    /**
     * Created with the object, so setValue and getValue never meet a null map; calling setValue
     * again with the same key replaces the earlier value.
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getType_pay() {
        return type_pay;
    }

    public void setType_pay(int type_pay) {
        this.type_pay = type_pay;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * getValue returns null both for an absent key and for a key stored with null, so use hasKey
     * to tell the two apart.
     */
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
}
