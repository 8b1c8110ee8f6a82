/*
 * JNA binding to kernel32 loaded with Unicode options; it adds SetThreadExecutionState and its
 * flags, which the servlets use to keep Windows awake while streaming.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface MyKernel32 extends Kernel32 {
	MyKernel32 INSTANCE = (MyKernel32) Native.loadLibrary("kernel32", MyKernel32.class, W32APIOptions.UNICODE_OPTIONS);

	final long ES_SYSTEM_REQUIRED = 0x00000001;
	final long ES_AWAYMODE_REQUIRED = 0x00000040;
	final long ES_CONTINUOUS = 0x80000000L;

    public WinDef.DWORD SetThreadExecutionState(WinDef.DWORD esFlags );
}
