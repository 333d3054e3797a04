/*
 * WebServiceException with a fixed localized message; BaseFragment reacts to it by ending the
 * session and opening login.
 */
package com.zalvito.memegram.exception;

import com.zalvito.memegram.App;
import com.zalvito.memegram.R;

public class UnauthorizedWebServiceException extends WebServiceException {

    public UnauthorizedWebServiceException() {
        super(App.getResourceString(R.string.webservice_error_unauthorized));
    }

}
