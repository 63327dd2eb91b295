/*
 * An IOException that carries an HTTP status code and message, so a non-2xx response follows the
 * same failure path as network errors.
 */
package cn.qualelor.cartoon.update;

import java.io.IOException;

public class HttpStatusException extends IOException {

    private int statusCode;
    
    private String statusMessage;
    
    public HttpStatusException(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public String getStatusMessage() {
        return statusMessage;
    }

}
