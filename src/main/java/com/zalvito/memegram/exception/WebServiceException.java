/*
 * Checked base exception for web service failures that carries only a message.
 */
package com.zalvito.memegram.exception;

public class WebServiceException extends Exception {

    public WebServiceException(String message) {
        super(message);
    }

}
