/*
 * Starts a UPnP media bridge server from the command line or as a Windows service, and keeps it
 * running until it is told to stop. main builds one shared instance, whose constructor fixes the
 * data directory and installs the shutdown hook. main then calls run over and over until the
 * shutdown flag is set. Each run loads options, sets up logging, an HTTP client and a jUPnP
 * service, looks for a gateway device, works out the LAN address and netmask, probes ffmpeg,
 * starts the bridge, and then drains a main-thread task queue. restart, kill, the shutdown hook
 * and service requests stop that loop only by setting flags that it polls; run then tears the
 * server down in the reverse order.
 */
package com.evvera.bubbleupnpserver.server;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.logging.LogFormatter;
import com.evvera.common.logging.MemoryLogHandler;
import com.evvera.common.logging.SystemOutLoggingHandler;
import com.evvera.common.utils.BitFlags;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.ProcessErrorReader;
import com.evvera.common.utils.SslSetup;
import com.evvera.common.utils.ThreadTaskExecutor;
import com.evvera.common.utils.ThreadTaskQueue;
import com.evvera.common.utils.crypto.StringDecryptor;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.utils.InvalidSoapHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.xml.DeviceDescriptorBinder;
import org.jupnp.binding.xml.RecoveringUDA10DeviceDescriptorBinderImpl;
import org.jupnp.model.Namespace;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.Service;
import org.fourthline.cling.model.types.Constants;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.igd.PortMappingListener;
import org.fourthline.cling.transport.impl.StreamServerImpl;
import org.fourthline.cling.transport.impl.RecoverGENAEventProcessor;
import org.fourthline.cling.transport.impl.apache.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.apache.StreamClientImpl;
import org.jupnp.transport.spi.GENAEventProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.NoNetworkException;
import org.jupnp.transport.spi.SOAPActionProcessor;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.seamless.util.Exceptions;
import org.jupnp.util.OS;
import org.jupnp.util.io.IO;
import org.seamless.util.logging.LoggingUtil;

public class Main extends AbstractService {
	private static final Logger log = Logger.getLogger(Main.class.getName());

	private UpnpService _upnpService;
	private BridgeManager _bridge;

	private File _dataDir;

	/**
	 * Set from any thread by restart() and polled by the main loop in run; run clears it after
	 * startup, so each restart is handled once.
	 */
	private volatile boolean _restart;
	private DefaultHttpClient _httpClient;
    private boolean _isTLSHttpClient;

	/**
	 * The service types that stay exclusive once the bridge has started; before that, run sets a
	 * one-element array holding null.
	 */
	private static final ServiceType [] upnpAvServiceTypes = new ServiceType [] {
		new UDAServiceType("ContentDirectory"),
		new UDAServiceType("ConnectionManager"),
		new ServiceType("microsoft.com", "X_MS_MediaReceiverRegistrar"),
		new UDAServiceType("AVTransport"),
		new UDAServiceType("RenderingControl"),
		Constants.SERVICE_TYPE_EVVERA_CONTROL,
	};
	
	private static final ServiceType [] igdServiceTypes = new ServiceType [] {
		new UDAServiceType("WANConnectionDevice")
	};

	/**
	 * Set by serviceMain before main builds the instance, so the constructor skips the shutdown
	 * hook and initLogging skips the stdout handler.
	 */
	private static boolean isRunAsWindowsService = false;

	/**
	 * Static and replaced on each pass of run, so callers of getOptions after a restart see the
	 * newly loaded options.
	 */
	private static Options _options;

	/**
	 * The single working instance created in main; under a Windows service it is a different
	 * object from the one that receives service calls.
	 */
	private static Main _instance = null;

    public static Main getInstance() {
        return _instance;
    }

    public Options getOptions() {
		return _options;
	}
	
	public BridgeManager getBridge() {
		return _bridge;
	}
	
	public UpnpService getUpnpService() {
		return _upnpService;
	}
	
	public Main() {
		
	}
	
	/**
	 * Runs once per process; restarts only repeat run, so the data directory and shutdown hook are
	 * set up just once.
	 */
	public Main(String [] args) {
		Security.addProvider(new BouncyCastleProvider());			

		initDataDir(args);
		setShutdownHook();
	}
	
    public static void main(String [] args) throws WrappedException, InterruptedException, MalformedURLException, UnknownHostException {
    	// The check uses a relative path, so it passes only when the working directory holds this
    	// preset file. System.exit is safe at this point because the shutdown hook is not
    	// installed yet.
    	if (!new File("libx264-current.ffpreset").exists()) {
    		log.severe("BubbleUPnP Server must be launched from its installation directory: cd /path/to/installdir ; sh launch.sh");
    		System.exit(1);
    	}
    	
		System.setProperty("java.net.preferIPv4Stack" , "true");
		System.setProperty("jetty.version", "7.6.3.v20120416");
		System.setProperty("java.awt.headless","true");
    	Locale.setDefault(Locale.ROOT);

		_instance = new Main(args);
		
    	// run returns on shutdown and also on restart; only shutdown leaves this loop, so a
    	// restart builds the whole server again with the same instance.
    	while(true) {
    		_instance.run(args);
    		if (_instance.isShutdown())
    			break;
    	}
    }
    
    /**
     * FileHandler leaves .lck lock files next to its log; files left behind by a killed process
     * would make the next handler pick another file name, so they are deleted first.
     */
    private void removeLckFiles() {
		// listFiles applies the filter by name only, so any entry ending in .lck in the data
		// directory is removed.
		File [] files = _dataDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".lck");
			}
		});
		
		for (File file: files) {
			if (file.delete()) {
				log.info("deleted stale lock file: " + file.getAbsolutePath());
			} else {
				log.info("cannot delete stale lock file: " + file.getAbsolutePath());				
			}
		}
    }

	@Override
	public int serviceRequest(int control) {
		log.info("Service Request: " + control);
		// The base class updates its own shutdown flag; this object is the service stub, not
		// _instance, so the flag has to be copied onto the instance whose run loop polls it.
		super.serviceRequest(control);
		if(shutdown) {
			if(_instance == null)
				log.warning("no running instance");			
			else
				_instance.shutdown = true;
		}
		return 0;
	}
	
	@Override
	public int serviceMain(String [] args) throws ServiceException {	
		try {
			log.info("starting service...");
			// Makes classes and resources resolve through this class's loader on the service
			// thread, which the service host may not set up.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			isRunAsWindowsService = true;
			// Blocks here for the whole life of the server; System.exit follows only after main
			// has returned because of a shutdown.
			main(args);
		} catch (Throwable e) {
			log.warning("Exception starting service:");
			log.warning(Exceptions.getBackTrace(e));
			ACRA.handleSilentException(e);
			throw new ServiceException(e);
		}
		log.info("exiting service...");
		System.exit(0);
		return 0;
	}


	public void run(String [] args) throws WrappedException, InterruptedException, MalformedURLException, UnknownHostException {

		// Other threads post work through ThreadTaskExecutor, and the main loop below runs it on
		// this thread, one task for each pass through the loop.
		ThreadTaskQueue mainThreadTaskQueue = new ThreadTaskQueue();
		ThreadTaskExecutor.setTaskQueue(mainThreadTaskQueue);

		log.info(String.format("starting %s %s...", "BubbleUPnP Server", "0.8.2"));

		ACRA.init(System.getProperty("crashReportUrl", "http://203.0.113.10:5984/acra-bubbleupnpserver/_design/acra-storage/_update/report"), "YOUR_USERNAME", "YOUR_PASSWORD", "0.8.2", 34);
		
		// Startup failures that are expected, such as having no network or a wrapped error, are
		// not sent as crash reports.
		ACRA.setErrorReportFilter(new ACRA.ErrorReportFilter() {
			@Override
			public boolean shouldReport(Throwable throwable) {
				if (throwable instanceof VerifyError)
					return false;

				if (throwable instanceof InitializationException)
					return false;

				if (throwable instanceof WrappedException)
					return false;

				if (throwable instanceof NoNetworkException)
					return false;

				return true;
			}
		});

		// Returns null before options have loaded, so a crash report from early startup carries no
		// configuration.
		ACRA.setConfigurationCollector(new ACRA.ConfigurationCollector() {
			@Override
			public String getConfiguration() {
				if (_options == null)
					return null;
				return _options.toString();
			}
		});

		// Options saved in the data directory are loaded first, so command-line arguments parsed
		// next override them before commit.
		_options = Options.load(getUserAppDir().getAbsolutePath());
		
		CmdLineParser parser = new CmdLineParser(_options);
		
		try {
			
			parser.parseArgument(args);
			
		} catch (CmdLineException e) {
            // handling of wrong arguments
            System.err.println(e.getMessage());
            System.err.println(String.format("usage: java -jar %s <options>", "BubbleUPnPServer.jar"));
            parser.printUsage(System.out);
            // halt skips the shutdown hook, which would otherwise join this same main thread and
            // wait on itself forever.
            Runtime.getRuntime().halt(1);
		}

		_options.commit();

		// Logging depends on the options just committed, so it can only be set up now; the start
		// message is logged again so it reaches the new handlers.
		initLogging();

		log.info(String.format("starting %s %s...", "BubbleUPnP Server", "0.8.2"));
		
		log.info(String.format("java.home: %s", System.getProperty("java.home")));
		log.info(String.format("java.version: %s", System.getProperty("java.version")));
		log.info(String.format("file.encoding: %s", System.getProperty("file.encoding")));
		log.info(String.format("default charset: %s", Charset.defaultCharset()));

		// A TLS-capable client is tried first; if it cannot be built, the plain client is used and
		// the TLS flag is left unset.
		try {
			_httpClient = SslSetup.createSslClient(null);
            _isTLSHttpClient = true;
        } catch (Exception e) {
			ACRA.handleSilentException(e);
			log.warning("cannot create TLS HttpClient: " + e);

			_httpClient = HttpUtils.createClient(null);

		}

		URL url = new URL("https://updates.example:58052");

		try {
			// The credentials are tied to this host, port, realm and Basic scheme only, so they
			// are sent only in answer to that server's challenge.
			_httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), url.getPort(), "User", "Basic"), new UsernamePasswordCredentials(StringDecryptor.decrypt(TKAppConstants.secretBytes1), StringDecryptor.decrypt(TKAppConstants.secretBytes2)));
		} catch (Exception e) {
			ACRA.handleSilentException(e);
			log.warning("cannot set update server credentials: " + e);
		}

		BubbleUpnpServiceConfiguration configuration = new BubbleUpnpServiceConfiguration();

		int nRetry = 0;
		
		// Up to three tries, ten seconds apart, so a network that comes up late during boot still
		// gets found; the continue goes back to the loop test.
		while (nRetry < 3) {

			try {
				_upnpService = new UpnpServiceImpl(configuration) {
					@Override
					protected ProtocolFactory createProtocolFactory() {
						return new ServerProtocolFactory(this);
					}
				};
				// jUPnP's router keeps a missing network to itself: asking for the factory first
				// throws it here
				configuration.createNetworkAddressFactory();
			} catch (NoNetworkException e) {
				log.warning("no network interface found...retrying in 10s");
				Thread.sleep(10000);
				++nRetry;
				continue;
			}

			break;
		}
		
		// nRetry reaches 3 only when every try failed; this exception type is filtered out of
		// crash reports above.
		if (nRetry == 3)			
			throw new NoNetworkException("Could not discover any bindable network interfaces and/or addresses");

		_upnpService.startup();
		// Read after startup: this is the factory stored by the two-argument override in the
		// nested configuration class.
		NetworkAddressFactory networkAddressFactory = configuration.networkAddressFactory;

		try {
			networkAddressFactory.logInterfaceInformation();
		} catch (Throwable e) {
			log.warning("NetworkAddressFactory.logInterfaceInformation() failed: " + e);
		}

		// Waits up to 3 seconds for a gateway device before the bridge starts, because the bridge
		// gets the result, which may be null.
		Service igdConnectionService = getIGDConnectionService(_upnpService, 3000);
		
		// The cast makes the varargs call pass a one-element array holding null, not a null array.
		configuration.setExclusiveServiceTypes((ServiceType) null);
		
		// Drops the devices found during the gateway search, so the media search below starts from
		// an empty registry.
		_upnpService.getRegistry().removeAllRemoteDevices();

		NetworkUtils.GatewayInfo gatewayInfo = null;
		try { 
			gatewayInfo = NetworkUtils.getDefaultGateway();
			log.info("default route: " + gatewayInfo);
			// The gateway is looked up every run, but the LAN address is discovered only when the
			// options do not already give one.
			_options.setLANGatewayIPAddress(gatewayInfo.getGateway());
		} catch(Throwable e) {
			log.warning("could not get default route info: " + e);
		}
		
		if (_options.getLANIPAddress() == null)
			_options.setDiscoveredLANIPAddress(discoverLANIPAddress(gatewayInfo));

		// Adds firewall rules for both the HTTP and HTTPS ports on the chosen LAN address.
		NetworkUtils.addIptablesRule(_options.getLANIPAddress(), _options.getHttpPort());
		NetworkUtils.addIptablesRule(_options.getLANIPAddress(), _options.getHttpsPort());

		Short addressNetworkPrefixLength = networkAddressFactory.getAddressNetworkPrefixLength(InetAddress.getByName(_options.getLANIPAddress()));

		// With no known prefix length for the bind address, a /16 mask is assumed.
		if (addressNetworkPrefixLength == null) {
			log.warning(String.format("could not get interface %s netmask, forcing to 255.255.0.0", _options.getLANIPAddress()));
			_options.setNetmask("255.255.0.0");
		} else {
			// netmask from prefix length
			long netmask = ((1L << addressNetworkPrefixLength) - 1) << (32 - addressNetworkPrefixLength) & 0xFFFFFFFFL;
			
			// Computed as a long, so every prefix from 0 to 32 fits: 24 gives 0xFFFFFF00, i.e.
			// 255.255.255.0, and 32 gives 255.255.255.255.
			_options.setNetmask(NetworkUtils.longToIp(netmask));
		}
		log.info(String.format("bind interface: ip: %s, netmask: %s", _options.getLANIPAddress(), _options.getNetmask()));

		// Probed before the bridge starts, because BridgeManager.start reads the options that this
		// call fills in.
		_options.setFFMPEGCapabilities(getFFMPEGCapabilities());

		_bridge = new BridgeManager(_upnpService);

		_bridge.start(_options, igdConnectionService);

		// From now on only the media service types listed above are exclusive, after the bridge
		// has started.
		configuration.setExclusiveServiceTypes(upnpAvServiceTypes);

		// Sends the two searches four times each, eight search requests in all.
		for (int i = 0; i < 4; ++i) {
			_upnpService.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("ContentDirectory")));
			_upnpService.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("AVTransport")));
		}

		generateWindowsURLLink();

		_restart = false;

		// Flags are checked before each task, so restart() or a shutdown takes effect at the next
		// pass; an interrupt while waiting on a task is treated as a shutdown.
		while (true) {
			if(isShutdown() || _restart)
				break;
			
			try {	
				mainThreadTaskQueue.runNextTask();
				processConfigurationFileChanges();

			} catch(InterruptedException e) {
				System.out.println("exiting main loop thread on interruption");					
				shutdown = true;
			}
		} 
		 
		log.info("shutdown down bridge...");

		// Teardown goes from the bridge to the UPnP service to the HTTP client; logging closes
		// last so each step can still log.
		_bridge.stop(true);

		log.info("shutdown down upnp service...");

		_upnpService.shutdown();

		_httpClient.getConnectionManager().shutdown();

		log.info("shutdown complete");
		
		closeLogging();
	} 
    
    /**
     * Used after the log options change: removes every handler and then builds a new set from the
     * current options.
     */
    public void restartLogging() {
    	closeLogging();
    	initLogging();
    }

	private void closeLogging() {
		// LogManager.reset closes and removes every handler, which also releases the log file and
		// its lock.
		LogManager.getLogManager().reset();		
	}
	
	private void initLogging() {
		removeLckFiles();

		LogFormatter formatter = new LogFormatter();

		// Keeps recent formatted messages in memory so that crash reports can attach them through
		// the log collector registered next.
		final MemoryLogHandler memoryLogHandler = new MemoryLogHandler(formatter, 100);
		
		ACRA.setLogCollector(new ACRA.LogCollector() {
			@Override
			public Collection<String> getLogLines() {
				return memoryLogHandler.getMessages();
			}
		});

		SystemOutLoggingHandler stdoutHandler = null;
		if (!isRunAsWindowsService) {
			if (_options.isNoLogStdout()) {
				System.err.println("logging to stdout disabled");
			} else { 
				stdoutHandler = new SystemOutLoggingHandler(formatter);
			}
		}

		FileHandler fileHandler = null;
		if (_options.getEnableLogToFile()) {
			try {
				File logFile = new File(getUserAppDir(), "BubbleUPnPServer.log");
				// Logs are appended to the existing file and rotate across two files, each capped
				// at the configured size; with no %g in the name, FileHandler adds .0 and .1.
				fileHandler = new FileHandler(logFile.getAbsolutePath(), _options.getLogFileMaxSize(), 2, true);
				fileHandler.setFormatter(formatter);
				System.err.println("logging to file enabled");
			} catch (Exception e) {
				System.err.println("failed to create FileHandler: " + e);
			}
		} else {
			System.err.println("logging to file disabled");
		}

		// Null handlers are passed when stdout or file logging is off or failed to start.
		LoggingUtil.resetRootHandler(memoryLogHandler, stdoutHandler, fileHandler);
		// The level goes on the root logger, so it applies to every logger that does not set its
		// own.
		LogManager.getLogManager().getLogger("").setLevel(_options.getLogLevel());
	}


	
	private void setShutdownHook() {
		
		if (isRunAsWindowsService)
			return;
		
		// Captured in the constructor, which runs on the thread that called main, so the hook
		// waits for that thread.
		final Thread mainThread = Thread.currentThread();
		
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println("running shutdown hook...");
				try {
					// On a normal JVM exit, such as Ctrl-C, the hook sets the shutdown flag and
					// waits for run to finish its teardown; if main has already returned, there is
					// nothing to wait for.
					if (mainThread.isAlive()) {
						shutdown = true;
						System.out.println("shutting down main thread...");
						mainThread.join();
						System.out.println("main thread shut down");
					}
				} catch (InterruptedException e) {
					System.out.println("shutdown hook interrupted");
				} 
			}
		});
		
	}
	
	@SuppressWarnings("unused")
	private void scheduleRestart(int nSeconds) {
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(new Runnable() {
			
			@Override
			public void run() {
				restart("forced restart");
				
			}
		}, nSeconds, TimeUnit.SECONDS);		
	}
	
	public boolean isRunAsWindowsService() {
		return isRunAsWindowsService;
	}

	/**
	 * Scans the raw arguments before options are parsed, because options are loaded from this
	 * directory. If -dataDir is given more than once, the last value wins, and a -dataDir with no
	 * value after it ends the scan.
	 */
	private void initDataDir(String [] args) {
		try {
			for (int i = 0; i < args.length; ++i) {
		        String arg = args[i];
		
		        if (arg.equals("-dataDir")) {
		            if (i == args.length -1) {
		            	break;
		            }
		
	            	_dataDir = new File(args[i+1]);
	            	
	            	// check if directory is writable for real
	            	try {
	            		if (_dataDir.exists()) {
	            			// A directory that exists can still be read-only, so a temporary file
	            			// is created and deleted to prove it can be written.
	            			File file = File.createTempFile("test", null, _dataDir);
	            			file.delete();
	            		} else {
	            			if (_dataDir.mkdirs())
	            				log.info("created data directory: " + _dataDir.getAbsolutePath());
	            			else {
	                			throw new Exception("cannot create data directory: " + _dataDir.getAbsolutePath());
	            			}
	            		}
	            	} catch(Exception e) {
	            		throw new Exception(String.format("data directory is not writable: %s (%s)", _dataDir.getAbsolutePath(), e));
	            	}
		        }
		    }
		    
		    // With no -dataDir, the process working directory is used.
		    if (_dataDir == null) {
				_dataDir = new File(System.getProperty("user.dir"));
			}
			
			log.info("data directory: " + _dataDir.getAbsolutePath());
		} catch(Throwable e) {
			// Throwing the result lets a checked failure leave the constructor unchecked, since T
			// is inferred as RuntimeException.
			throw sneakyThrow(e);
		}
	}
	
	private String discoverLANIPAddress(NetworkUtils.GatewayInfo gatewayInfo) {
		NetworkAddressFactory networkAddressFactory = ((BubbleUpnpServiceConfiguration) _upnpService.getConfiguration()).networkAddressFactory;
		// The method reference forms an Iterable, so each loop, and the fallback below, asks the
		// factory for a fresh iterator.
		Iterable<InetAddress> bindAddresses = networkAddressFactory::getBindAddresses;
		if (gatewayInfo !=null) {
			for (InetAddress address: bindAddresses) {
				if (gatewayInfo.getNetworkInterface().equals(address.getHostAddress())) {
					if (address.isSiteLocalAddress()) {
						log.info("using bind address from bind addresses list");
						return address.getHostAddress();
					}
				}
			}

			for (NetworkInterface ni: (Iterable<NetworkInterface>) networkAddressFactory::getNetworkInterfaces) {
				if (gatewayInfo.getNetworkInterface().equals(ni.getName())) {
					for (InetAddress address: Collections.list(ni.getInetAddresses())) {
						if (!(address instanceof Inet4Address))
		        			continue;

						if (address.isLoopbackAddress())
							continue;
						
		        		if (address.isSiteLocalAddress()) {
		        			log.info("using bind address from network interface list");		        			
							return address.getHostAddress();
		        		}
					}
				}
			}
		}
		
		log.info("using default bind address");		        			
		// With no bind addresses at all, next() throws NoSuchElementException.
		return bindAddresses.iterator().next().getHostAddress();
	}
	
	/**
	 * Runs ffmpeg several times and sets a capability bit for each feature it finds in the text
	 * output, by plain substring matching. If ffmpeg cannot be started for -version or -codecs,
	 * the result is 0, with not even FFMPEG_FOUND set.
	 */
	private static int getFFMPEGCapabilities() {
		if (_options.getDisableAudioVideoTranscoding()) {
			log.info("audio/video transcoding is disabled");
			return FFMPEGCapabilities.FFMPEG_DISABLED;
		}

		ProcessBuilder pb = new ProcessBuilder("ffmpeg", "-version");
		
		Process p;
		try {
			p = pb.start();
		} catch(Throwable e) {
			log.info("cannot start ffmpeg -version: " + e);
			return 0;
		}

		try {
		
			String ffmpegStdout = IO.toString(new BufferedInputStream(p.getInputStream()));
			// The -version output is only logged; it sets no capability.
			log.info(ffmpegStdout);

		} catch(IOException e) {
			log.info("error reading ffmepg stdin: " + e);
		}

		pb = new ProcessBuilder("ffmpeg", "-codecs");
		try {
			p = pb.start();
		} catch(Throwable e) {
			log.info("cannot start ffmpeg -codecs: " + e);
			return 0;
		}

		log.info("ffmpeg found");
		
		int capabilities = FFMPEGCapabilities.FFMPEG_FOUND;
		
    	String highQualityAACEncoder = null;
    	
		// consume the process error stream in the background
		new Thread(new ProcessErrorReader(p)).start();
		
		try {
		
			String ffmpegStdout = IO.toString(new BufferedInputStream(p.getInputStream()));
			String mp3Encoder = null;
			// libmp3lame is preferred; libshine is used only when libmp3lame is absent, and the
			// chosen name is stored in the options.
			if (ffmpegStdout.contains("libmp3lame"))
				mp3Encoder = "libmp3lame";
			else if (ffmpegStdout.contains("libshine"))
				mp3Encoder = "libshine";
			
			if (mp3Encoder == null)
				log.info("ffmpeg doesn't support mp3 encoding");
			else {
				log.info(String.format("ffmpeg supports mp3 encoding (%s)", mp3Encoder));
				_options.setMP3Encoder(mp3Encoder);
            	capabilities |= FFMPEGCapabilities.MP3_ENCODER;
			}
			
			if (ffmpegStdout.contains("libvorbis")) {
				log.info("ffmpeg supports libvorbis encoder");
            	capabilities |= FFMPEGCapabilities.VORBIS_ENCODER;
			} else {
				log.info("ffmpeg doesn't support libvorbis encoder");				
			}

			if (ffmpegStdout.contains("flac")) {
				log.info("ffmpeg supports flac encoder");
            	capabilities |= FFMPEGCapabilities.FLAC_ENCODER;
			} else {
				log.info("ffmpeg doesn't support flac encoder");				
			}

			if (ffmpegStdout.contains("libx264")) {
				log.info("ffmpeg supports libx264 encoder");
            	capabilities |= FFMPEGCapabilities.H264_ENCODER;
			} else {
				log.info("ffmpeg doesn't support libx264 encoder");				
			}

			if (ffmpegStdout.contains("libfdk_aac")) {
            	highQualityAACEncoder = "libfdk_aac";
			}

			if (highQualityAACEncoder == null) {
				log.info("ffmpeg doesn't support high quality aac encoding (libfdk_aac)");
			} else {
				log.info(String.format("ffmpeg supports aac encoding (%s)", highQualityAACEncoder));
				_options.setAACEncoder(highQualityAACEncoder);
            	capabilities |= FFMPEGCapabilities.FDK_AAC_ENCODER;
			}

		} catch(IOException e) {
			log.info("error reading ffmpeg stdin: " + e);
		}

		pb = new ProcessBuilder("ffmpeg", "-formats");
		try {
			p = pb.start();

			new Thread(new ProcessErrorReader(p)).start();
			
			try {
			
				String ffmpegStdout = IO.toString(new BufferedInputStream(p.getInputStream()));
				// The E in this listing marks formats that ffmpeg can write, not only read.
				if (ffmpegStdout.contains("E matroska")) {
					log.info("ffmpeg supports matroska encoding");
	            	capabilities |= FFMPEGCapabilities.MATROSKA_ENCODER;
				} else {
					log.info("ffmpeg does not support matroska encoding");				
				}
				if (ffmpegStdout.contains("E mpegts")) {
					log.info("ffmpeg supports mpegts encoding");
					capabilities |= FFMPEGCapabilities.MPEGTS_ENCODER;
				} else {
					log.info("ffmpeg does not support mpegts encoding");
				}

			} catch(IOException e) {
				log.info("error reading ffmpeg stdin: " + e);
			}
		} catch(Throwable e) {
			log.info("cannot start ffmpeg -formats: " + e);
		}

		
		// The built-in aac encoder is checked only when libfdk_aac was not found, so the better
		// encoder stays selected in the options.
		if (highQualityAACEncoder == null) {			
			pb = new ProcessBuilder("ffmpeg", "-encoders");
			try {
				p = pb.start();

				new Thread(new ProcessErrorReader(p)).start();
				
				try {
				
					String ffmpegStdout = IO.toString(new BufferedInputStream(p.getInputStream()));
					if (ffmpegStdout.contains(". aac")) {
						log.info("ffmpeg supports experimental aac encoder");
						capabilities |= FFMPEGCapabilities.EXPERIMENTAL_AAC_ENCODER;
						_options.setAACEncoder("aac");
					} else {
						log.info("ffmpeg does not support experimental aac encoder");				
					}

				} catch(IOException e) {
					log.info("error reading ffmpeg stdin: " + e);
				}
			} catch(Throwable e) {
				log.info("cannot start ffmpeg -encoders: " + e);
			}
		}

		
		pb = new ProcessBuilder("ffmpeg", "-h", "full");
		try {
			p = pb.start();
		} catch(Throwable e) {
			log.info("cannot start ffmpeg -h full: " + e);
			// Failing to start -h full or -filters returns the bits found so far and skips every
			// later probe, ffprobe included.
			return capabilities;
		}

		new Thread(new ProcessErrorReader(p)).start();

		try {
		
			String ffmpegStdout = IO.toString(new BufferedInputStream(p.getInputStream()));
			if (ffmpegStdout.contains("-id3v2_version")) {
				log.info("ffmpeg supports -id3v2_version option");
            	capabilities |= FFMPEGCapabilities.MP3_ID3V2_OPTION;
			} else {
				log.info("ffmpeg does not support -id3v2_version option");				
			}
			if (ffmpegStdout.contains("-seekable")) {
				log.info("ffmpeg supports the -seekable option");
            	capabilities |= FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION;
			} else {
				log.info("ffmpeg does not support the -seekable option");				
			}
			if (ffmpegStdout.contains("-c codec")) {
				capabilities |= FFMPEGCapabilities.SUPPORTS_CODEC_OPTION;
				log.info("ffmpeg supports the -codec option");
            } else {
				log.info("ffmpeg does not support the -codec option (old version!)");
			}

		} catch(IOException e) {
			log.info("error reading ffmpeg stdin: " + e);
		}

		pb = new ProcessBuilder("ffmpeg", "-filters");
		try {
			p = pb.start();
		} catch(Throwable e) {
			log.info("cannot start ffmpeg -filters: " + e);
			return capabilities;
		}

		new Thread(new ProcessErrorReader(p)).start();

		try {
		
			String ffmpegStdout = IO.toString(new BufferedInputStream(p.getInputStream()));
			if (ffmpegStdout.contains("scale")) {
				log.info("ffmpeg supports the scale video filter");
            	capabilities |= FFMPEGCapabilities.SCALE_FILTER;
			} else {
				log.info("ffmpeg does not support the scale video filter");				
			}

		} catch(IOException e) {
			log.info("error reading ffmpeg stdin: " + e);
		}
		
		// ffprobe counts as found only if its process starts; its output is not read.
		pb = new ProcessBuilder("ffprobe");
		try {
			p = pb.start();
			log.info("ffprobe found");
	        capabilities |= FFMPEGCapabilities.FFPROBE_FOUND;			
		} catch(Throwable e) {
			log.info("ffprobe not found");
		}
		return capabilities;
	}
	
	private void generateWindowsURLLink() {
		if (!OS.checkForWindows())
			return;
		
		File linkFile = new File("configure.url");
		
		try {
			PrintWriter pw = new PrintWriter(linkFile);
			pw.println("[InternetShortcut]");
			// Locale.US keeps the port in ASCII digits whatever the default locale is.
			pw.println(String.format(Locale.US, "URL=http://localhost:%d", _options.getHttpPort()));					
			pw.close();
			log.info("generated URL link file: " + linkFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			log.severe("cannot generate URL link file: " + e);
		}		
	}


	/**
	 * Searches for an IGD connection service and waits for it
	 * 
	 * @param upnpService	active upnp service
	 * @param timeoutMs	timeout in ms
	 * 
	 * @return connection service or null
	 * 
	 * @throws InterruptedException
	 */	
	private Service getIGDConnectionService (UpnpService upnpService, int timeoutMs) throws InterruptedException {
	
		// Only the listener holds this one-count latch, so await returns true only once the
		// listener has released it.
		CountDownLatch latch = new CountDownLatch(1);
		ConnectionServiceListener listener = new ConnectionServiceListener(latch);

		// The listener is added before the search goes out, so an answer that arrives at once is
		// not missed.
		upnpService.getRegistry().addListener(listener);

		try {
		
			UDADeviceTypeHeader type = new UDADeviceTypeHeader(PortMappingListener.IGD_DEVICE_TYPE);
	
			upnpService.getControlPoint().search(type);
	
			log.info("waiting for IGD...");
			
			if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
				log.info("IGD connection service found");
				return listener.getConnectionService();
			}
			log.info("IGD connection service not found");			
		} finally {
			// Removed in every case, including timeout and interrupt, so the listener does not
			// stay in the registry.
			upnpService.getRegistry().removeListener(listener);
		}				
		
		return null;
	}
	
	public File getUserAppDir() {
		return _dataDir;
	}
	
	public File getOpenHomePlaylistDir() {
		return getOrCreateDir("Playlists");
	}

	public File getWebFileCacheDir() {
		return getOrCreateDir("cache");
	}
	
	/**
	 * Creates only one level under the data directory and returns null if it cannot, so callers
	 * must handle null.
	 */
	private File getOrCreateDir(String name) {
		File dir = new File(_dataDir, name);
		
		if (!dir.exists()) {
			if (dir.mkdir())
				log.info("created directory: " + dir);
			else {
				log.info("could not create directory: " + dir);
				dir = null;
			}
		}
		
		return dir;
	}

	
	/**
	 * Tunes jUPnP with the Apache stream client, a custom stream server, processors that tolerate
	 * bad XML, and a mutable exclusive service list. It also keeps the network address factory
	 * that it creates.
	 */
	class BubbleUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    	
		/**
		 * Starts empty; run replaces it with {null} and later with the media service types.
		 */
		private ServiceType [] exclusiveServiceTypes = new ServiceType [] {};

		// jUPnP's router does not hand its factory out: the one it creates is kept here
		NetworkAddressFactory networkAddressFactory;

		@Override
		protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
			networkAddressFactory = super.createNetworkAddressFactory(streamListenPort, multicastResponsePort);
			return networkAddressFactory;
		}
    	
		@Override
		protected Namespace createNamespace() {

			// Needs Main.getInstance() to be set already, which holds because run builds this
			// configuration on the instance created in main.
			String webContextPath = Main.getInstance().getOptions().getWebContextPath();
			// A context path of "/" keeps jUPnP's default namespace; any other path becomes the
			// URL prefix for UPnP resources.
			if (webContextPath.equals("/"))
				return super.createNamespace();

			return new Namespace(webContextPath);
		}

    	@Override
    	public StreamClient createStreamClient() {
    		return new StreamClientImpl(new StreamClientConfigurationImpl());
    	}

		@Override
		public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
			return new StreamServerImpl(networkAddressFactory.getStreamListenPort());
		}

		@Override
		protected GENAEventProcessor createGENAEventProcessor( ) {
			return new RecoverGENAEventProcessor();
		}

		@Override
		protected SOAPActionProcessor createSOAPActionProcessor() {
			return new InvalidSoapHandler() {
				
				@Override
				protected void onRecoveryFailure(Exception e) {
					log.warning("bad action SOAP xml: " + e);
				}
			};
		}
		
		@Override
		protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
			return new RecoveringUDA10DeviceDescriptorBinderImpl();
		}

		
		@Override
		public Integer getRemoteDeviceMaxAgeSeconds() {
			return 0;
		}
		
		@Override
		public int getAliveIntervalMillis() {
			// The option is in seconds, so a value of 30 gives 30000 ms.
			return _options.getBlastAliveInterval() * 1000;
		}
		
		@Override
		public ServiceType [] getExclusiveServiceTypes() {
			return exclusiveServiceTypes;
		}
		
		public void setExclusiveServiceTypes(ServiceType... types) {
			exclusiveServiceTypes = types;
			
		}
    }

	public void restart(String why) {
		log.info(String.format("restarting server (%s)...", why));
		_restart = true;
	}
	
	/**
	 * Sets the shutdown flag for an orderly stop, and schedules halt(2) for 10 seconds later; halt
	 * skips the shutdown hook and ends the process whatever state it is in.
	 */
	public void kill() {
		log.info("Stopping server gracefully (kill triggered from web)...");
		shutdown = true;
		
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		
		scheduler.schedule(new Runnable() {
			
			@Override
			public void run() {
				log.warning("Server still alive...killing ungracefully...");
				Runtime.getRuntime().halt(2);
			}
		}, 10, TimeUnit.SECONDS);
	}
	
	private void processConfigurationFileChanges() {
	}
	
	public HashMap<String, Object> getServerInfo() {
        HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("hasExpired", getInstance().getOptions().getHasExpired());
		result.put("protocol", 0);
		result.put("isAudioTranscodingAvailable", getInstance().getOptions().isAudioTranscodingAvailable());
		result.put("isOggTranscodingAvailable", getInstance().getOptions().isOggTranscodingAvailable());
		result.put("isMatroskaTranscodingAvailable", getInstance().getOptions().isMatroskaTranscodingAvailable());
		result.put("isVideoTranscodingAvailable", false);
		result.put("isVideoTranscodingAvailable2", getInstance().getOptions().isVideoTranscodingAvailable());
		result.put("isVideoTranscodingStartPosSupported", true);
		result.put("isImageQualityParamSupported", true);
		result.put("isTranscodingAllowed", !getInstance().getOptions().getDisableAudioVideoTranscoding());
		result.put("isChromecastAvailable", getInstance().getOptions().getEnableChromecast());
		result.put("httpPort", getInstance().getOptions().getHttpPort());

        String chromecastTranscodeSupport = getChromecastTranscodeSupportString();
        if (chromecastTranscodeSupport != null)
            result.put("chromecastTranscodeSupportString", chromecastTranscodeSupport);
        return result;
    }

    /**
     * Audio is always "yes" once ffmpeg is found. For video, later checks overwrite earlier ones,
     * so a missing H264 encoder hides the MKV and codec-option reasons. For example, ffmpeg found
     * with H264 and the codec option but no Matroska gives "Audio: yes, Video: no (ffmpeg does not
     * support MKV)".
     */
    private String getChromecastTranscodeSupportString() {
        int capabilities = getInstance().getOptions().getFFMPEGCapabilities();
		if (!BitFlags.hasFlag(capabilities, FFMPEGCapabilities.FFMPEG_FOUND))
            return "Not supported (ffmpeg not found)";
        String audioSupportString = "yes";
        String videoSupportString = "yes";
		if (!BitFlags.hasFlag(capabilities, FFMPEGCapabilities.SUPPORTS_CODEC_OPTION))
            videoSupportString = "no (ffmpeg is too old)";
		if (!BitFlags.hasFlag(capabilities, FFMPEGCapabilities.MATROSKA_ENCODER))
            videoSupportString = "no (ffmpeg does not support MKV)";
		if (!BitFlags.hasFlag(capabilities, FFMPEGCapabilities.H264_ENCODER))
            videoSupportString = "no (ffmpeg does not support H264 encoding)";
        return String.format("Audio: %s, Video: %s", audioSupportString, videoSupportString);
    }

	public org.apache.http.client.HttpClient getHttpClient() {
		return _httpClient;
	}

    public boolean isTLSHttpClient() {
        return _isTLSHttpClient;
    }

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so any throwable, checked or not, is thrown as
		// it is.
		throw (T) thrown;
	}
}
