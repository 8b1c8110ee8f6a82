/*
 * A value copy of AppDescription's getters with the same names, returned by checkForNewVersion.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.AppDescription;
import com.google.web.bindery.requestfactory.shared.ProxyFor;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

@ProxyFor(AppDescription.class)
public interface AppDescriptionProxy extends ValueProxy {

    String getVersion();

    int getVersionCode();

    String getChangelog();

    String getDownloadURL();
}
