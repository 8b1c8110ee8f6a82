package org.fourthline.cling.transport.impl.apache;

import java.util.concurrent.Executors;

import org.jupnp.transport.spi.AbstractStreamClientConfiguration;

/**
 * Stand-in for the modified Cling's configuration of its Apache HttpClient stream client: requests
 * run on their own pool and time out after 20 s, connect and read included.
 */
public class StreamClientConfigurationImpl extends AbstractStreamClientConfiguration {

    public StreamClientConfigurationImpl() {
        super(Executors.newCachedThreadPool(), 20);
    }
}
