/*
 * Builds a plain-text diagnostic report of the host's network interfaces. dumpNetworkInterfaces
 * enumerates them and hands each to appendInterfaceInfo, which writes name, parent, addresses,
 * sub-interfaces, flags, hardware address and MTU into the shared StringBuilder. Failures become
 * text in the report instead of exceptions. A failed enumeration returns just the error and stack
 * trace, and a failure on one interface is recorded before the loop moves on to the next.
 */
package com.evvera.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkInfo {


    public static String dumpNetworkInterfaces()
    {
        Enumeration<NetworkInterface> networkInterfaces;
        StringBuilder buf =  new StringBuilder();
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            // The message and full stack trace make up the whole report, since without an
            // enumeration there is nothing else to list.
            buf.append(String.format("failure: %s\n\n", e));
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            buf.append(sw.toString());
            return buf.toString();
        }
        // Checked separately because a null enumeration would make Collections.list throw a
        // NullPointerException.
        if (networkInterfaces == null) {
            buf.append("NetworkInterface.getNetworkInterfaces() returned no interfaces (null)");
            return buf.toString();
        }
        // Collections.list copies the enumeration up front; each interface block ends with a blank
        // line whether or not it failed.
        for(NetworkInterface intf : Collections.list(networkInterfaces)) {
            try {
                appendInterfaceInfo(buf, intf);
            } catch (SocketException e) {
                // Lines already written for this interface stay in the buffer, so the failure text
                // follows a partial block.
                buf.append(String.format("failure: %s\n\n", e));
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                buf.append(sw.toString());
            }
            buf.append("\n\n");
        }
        return buf.toString();
    }

    /**
     * Any SocketException from the flag or address queries leaves this method mid-block, and the
     * caller records it.
     */
    protected static void appendInterfaceInfo(StringBuilder buf, NetworkInterface intf) throws SocketException {

        buf.append(String.format("Name: %s\n", intf.getName()));
        if (intf.getParent() != null)
         buf.append(String.format("Parent Info:%s\n", intf.getParent()));
        for(InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
            if (inetAddress == null) {
                buf.append("skipping null InetAddress\n");
                continue;
            }
            buf.append(String.format("InetAddress: %s\n", inetAddress));
            buf.append(String.format("  type: %s\n", inetAddress.getClass().getName()));
            buf.append(String.format("  loopback? %s\n", inetAddress.isLoopbackAddress()));
            buf.append(String.format("  link-local? %s\n", inetAddress.isLinkLocalAddress()));
        }
        
        List<InterfaceAddress> interfaceAddresses = intf.getInterfaceAddresses();
        for (InterfaceAddress interfaceAddress : interfaceAddresses)
        {                
            if (interfaceAddress == null)
            {
                buf.append("skipping null InterfaceAddress\n");
            }
            else
            {
                buf.append(" Interface Address\n");
                buf.append(String.format("  Address: %s\n", interfaceAddress.getAddress()));
                // For IPv6 addresses getBroadcast returns null, which prints as "null".
                buf.append(String.format("  Broadcast: %s\n", interfaceAddress.getBroadcast()));                    

            }            
        }
        
        for(NetworkInterface subIf : Collections.list(intf.getSubInterfaces())) {
            if (subIf == null) {
                buf.append("skipping null NetworkInterface sub-interface\n");
                continue;
            }
            buf.append(String.format("\tSub Interface Display name: %s\n", subIf.getDisplayName()));
            buf.append(String.format("\tSub Interface Name: %s\n", subIf.getName()));
        }

        buf.append(String.format("Up? %s\n", intf.isUp()));
        buf.append(String.format("Supports multicast? %s\n", intf.supportsMulticast()));
        buf.append(String.format("Virtual? %s\n", intf.isVirtual()));
        buf.append(String.format("Loopback? %s\n", intf.isLoopback()));
        buf.append(String.format("PointToPoint? %s\n", intf.isPointToPoint()));

        // Arrays.toString prints signed bytes, so 0xAC shows as -84, and a null hardware address
        // prints "null".
        byte[] mac = intf.getHardwareAddress();
        buf.append(String.format("Hardware address: %s\n", Arrays.toString(mac)));
        buf.append(String.format("MTU: %s\n", intf.getMTU()));
    }
}
