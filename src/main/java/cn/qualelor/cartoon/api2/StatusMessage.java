/*
 * Holds a status code and message. With the message-only or no-arg constructor, code stays 0, and
 * message stays null when it is not given.
 */
package cn.qualelor.cartoon.api2;

public class StatusMessage {

    public StatusMessage() {

    }

    public StatusMessage(String message) {
        this.message = message;
    }

    public StatusMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
