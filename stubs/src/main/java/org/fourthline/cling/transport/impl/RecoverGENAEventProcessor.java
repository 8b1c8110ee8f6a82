package org.fourthline.cling.transport.impl;

import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.message.gena.IncomingEventRequestMessage;
import org.jupnp.transport.impl.GENAEventProcessorImpl;

/**
 * Stand-in for the modified Cling's tolerant event processor, on jUPnP's: an event body that does
 * not parse is read again with stray '&' escaped and characters XML forbids removed.
 */
public class RecoverGENAEventProcessor extends GENAEventProcessorImpl {

    @Override
    public void readBody(IncomingEventRequestMessage requestMessage) throws UnsupportedDataException {
        try {
            super.readBody(requestMessage);
        } catch (UnsupportedDataException ex) {
            if (!requestMessage.isBodyNonEmptyString())
                throw ex;
            requestMessage.setBody(RecoverSOAPActionProcessor.repair(requestMessage.getBodyString()));
            super.readBody(requestMessage);
        }
    }
}
