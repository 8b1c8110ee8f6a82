package org.fourthline.cling.transport.impl;

import java.util.regex.Pattern;

import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.control.ActionResponseMessage;
import org.jupnp.transport.impl.SOAPActionProcessorImpl;

/**
 * Stand-in for the modified Cling's recovering SOAP processor, on jUPnP's. A response that does not
 * parse is read again with stray '&' escaped and characters XML forbids removed; when that fails
 * too, onInvalidSOAP is told and the original error is thrown.
 */
public class RecoverSOAPActionProcessor extends SOAPActionProcessorImpl {
    private static final Pattern BAD_AMPERSAND = Pattern.compile("&(?!(#[0-9]+|#x[0-9a-fA-F]+|lt|gt|amp|apos|quot);)");
    private static final Pattern BAD_CHARS = Pattern.compile("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");

    @Override
    public void readBody(ActionResponseMessage responseMsg, ActionInvocation actionInvocation) throws UnsupportedDataException {
        try {
            super.readBody(responseMsg, actionInvocation);
        } catch (UnsupportedDataException ex) {
            if (!responseMsg.isBodyNonEmptyString()) {
                onInvalidSOAP(actionInvocation, null, ex);
                throw ex;
            }
            String body = responseMsg.getBodyString();
            try {
                responseMsg.setBody(repair(body));
                super.readBody(responseMsg, actionInvocation);
            } catch (UnsupportedDataException ex2) {
                onInvalidSOAP(actionInvocation, body, ex);
                throw ex;
            }
        }
    }

    /**
     * Escapes each '&' that starts no entity and drops the characters XML forbids.
     */
    static String repair(String xml) {
        return BAD_CHARS.matcher(BAD_AMPERSAND.matcher(xml).replaceAll("&amp;")).replaceAll("");
    }

    /**
     * A response body that could not be read even after the repair; soap is null when the body was
     * empty.
     */
    protected void onInvalidSOAP(ActionInvocation actionInvocation, String soap, Exception ex) {
    }
}
