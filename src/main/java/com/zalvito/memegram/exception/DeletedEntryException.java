/*
 * WebServiceException subtype that adds no state, so callers can catch this case separately.
 */
package com.zalvito.memegram.exception;

public class DeletedEntryException extends WebServiceException {

    public DeletedEntryException(String message) {
        super(message);
    }

}
