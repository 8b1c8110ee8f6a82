package org.fourthline.cling.bridge.link;

import javax.ws.rs.Path;

/**
 * Stand-in for Cling's bridge module: links of peers under /link.
 */
@Path("/link")
public class LinkResource {
}
