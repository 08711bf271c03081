/*
 * Starts, stops or describes the server from the command line, with bare stand-alone TCP and HTTP
 * modes selected by the leading arguments. main reads the arguments, and in bare modes it sends
 * console output to a folder in the temp directory that is keyed to the working directory. It then
 * either sends a stop request, prints versions, or calls startServer, which builds a
 * ResourceManager through initializeResources and runs a ServiceLoop. In daemon mode main then
 * calls restartServer in an endless loop, rebuilding resources on each pass. Static flags set by
 * main (isBareStandAlone, isHttpServer) steer every later method, and a log snapshot taken by
 * sendMailInit is used up by the next sendMail. The remaining methods adjust bare-mode license
 * flags and the repository root, and track preview export threads by name.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JFrame;

import oz.dm.VersionInfo;
import oz.dm.meta.OZDataModuleImpl;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;
import oz.framework.cp.io.DiscardOutputStream;
import oz.framework.log.OZErrorSendMail;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.framework.mail.OZMailManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.system2.LicenseChecker;
import oz.util.OZServerSystem;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.PropertiesLoader;

public class OZServer
{
    /**
     * Passed to LicenseHandler.check as the product identifier, only in daemon mode.
     */
    public static final String PRODUCT_NAME   =  "OZ-SERVER-FRAMEWORK-DAEMON";

    /**
     * Read once when the class loads. The major part is also passed to the license check.
     */
    public static final String MAJOR_VERSION  =  OZSERVERFRAMEWORKVER.getMajor();

    public static final String MINOR_VERSION  =  OZSERVERFRAMEWORKVER.getMinor();

    public static final String VERSION        =  OZSERVERFRAMEWORKVER.getVersion();

    /** Bare stand-alone 모드 여부 */
    public static boolean isBareStandAlone = false;

    /** Bare stand-alone 포트 */
    public static int  BareStandAlone_port = 9015;

	/** Bare HTTP 서버 모드 여부 */
	public static boolean isHttpServer = false;

	/** Bare HTTP 서버 임시 경로 */
	public static String temppath= null;


	/**
	 * Assigned by startServer in TCP mode and by restartServer. It stays null until one of them
	 * runs, and getResourceManager and stopForNTService rely on that having happened.
	 */
	private static ResourceManager resourceManager;



    /**
     * [Main] [Running Stop     ] command
     * [Main] [Running Shutdown ] command
     * [Main] [Stop             ] command
     * [Main] [Start            ] command
     */
    public static void main(String[] args)
        throws Throwable
    {
    	// Only Exception subclasses are caught here and printed. Errors and other Throwables
    	// propagate out of main.
    	try{

	        StringBuffer sb = new StringBuffer();
	        for(int i = 0 ;i < args.length ;i++ ){
	        	sb.append("\nARGS["+i+"]: " + args[i]);
	        }
	        // Expected layout in bare modes: args[0] is the mode flag, args[1] the port, args[2]
	        // an optional "true", and args[3] the HTTP temp path. For example,
	        // {"-DoBareHttpServer","9015","true","/tmp/x"}.
	        if( args.length > 0 ){

	        	// The HTTP flag also counts as a bare stand-alone start in the check below.
	        	if( args[ 0 ].equals( "-DoBareHttpServer" ) ){
	        		isHttpServer = true;
	        	}
	        	// temppath is taken only when there are exactly four arguments. With three or five
	        	// it stays null.
	        	if(args.length == 4){
	        		temppath = args[3];
	        	}

	            // BARE STAND ALONE 으로 호출된 경우에만 콘솔 출력을 임시 디렉터리의 Console.txt 로 변경
	            if( args[ 0 ].equals( "-DoBareStandAlone" ) || isHttpServer )
	            {
	                // A missing or non-numeric args[1] throws here, and the catch in main prints
	                // it before any server starts.
	                BareStandAlone_port = Integer.parseInt( args[ 1 ] );

			// Lowercasing makes the same directory spelled in different case give the same hash
			// input.
			String ozTmpHome = (new File(".")).getAbsolutePath().toLowerCase();
			ozTmpHome = PathNormalizer.normalize(ozTmpHome);
			// A trailing "/" or "/." is stripped so that one directory yields one key for
			// pathHexa.
			if( ozTmpHome.endsWith("/") ){
				ozTmpHome = ozTmpHome.substring(0, ozTmpHome.length()-1);
			}else if( ozTmpHome.endsWith("/.") ){
				ozTmpHome = ozTmpHome.substring(0, ozTmpHome.length()-2);
			}
			// Each working directory gets its own subfolder under java.io.tmpdir/oz, named by its
			// path hash.
			String tmpDir = System.getProperty("java.io.tmpdir")+"/oz/"+pathHexa(ozTmpHome);

			File fDir = new File(tmpDir);
			if(!fDir.exists()){
				// If the folder can't be created, the ManagerException with code 10501004 reaches
				// the catch in main, and console redirection never happens.
				if(!fDir.mkdirs()) {
					String message = "Can't make directory : "+fDir.getAbsolutePath();
					throw new ManagerException(10501004,"Log Manager",message);
				}
			}

			if( args.length > 2  ){

				// A third argument equal to "true" (any case) keeps output in Console.txt. Any
				// other value discards it, and no third argument behaves like "true".
				if( "true".equalsIgnoreCase( args[ 2 ] )  )
				{

					File         f       = new File( tmpDir , "Console.txt");
					// Autoflush is on so each println reaches the file at once.
					PrintStream  stream  = new PrintStream( new FileOutputStream( f ) ,true );
					System.setOut( stream );
					System.setErr( stream );


					sb.append("\n: " + f.getAbsolutePath());
				}
				else
				{
					// Both stdout and stderr are silenced, so all later prints, including stack
					// traces, vanish.
					PrintStream stream = new PrintStream( new DiscardOutputStream() );
					System.setOut( stream );
					System.setErr( stream );
				}
			}
			else
			{
				File f = new File( tmpDir , "Console.txt");
				PrintStream fileOut = new PrintStream (new FileOutputStream(f), true);
				System.setOut(fileOut);
				System.setErr(fileOut);

				sb.append("\n: " + f.getAbsolutePath());
			}
			// This line goes to the stream just installed: it lands in Console.txt, or it is
			// dropped when output is discarded.
			System.out.println("log file : "+tmpDir+"/Console.txt");
	                // Set only after redirection. startServer, initializeResources and the
	                // bare-mode setters branch on it.
	                isBareStandAlone = true;
	            }
	        }

	        // A plain String is passed, so the DTD lookup in printSystemInfo resolves through
	        // String's class rather than this class.
	        printSystemInfo( new String() );
	        // Configuration Path 설정에 따라 실행 돌 분기
	        if ( args == null ) args = new String[0];
	        // Stop flags win over version flags. Both are matched anywhere in args,
	        // case-insensitively.
	        if ( isStopCommand( args ) )
	        {
	            stopRunningServer( getConfigPath( args ) );
	            return;
	        }
	        else if ( isVersionCommand( args ) )
	        {
	            printBanner();
	            return;
	        }
	        else
	        {
	            // In daemon mode this blocks in runServiceLoop. In bare modes it returns after
	            // starting a worker thread.
	            startServer( getConfigPath( args ) );
	        }

	        //------------------------------------------------------------------------------------
	        // BARE STAND ALONE이 아닌 경우는 RESTART를 계속 반복
	        //------------------------------------------------------------------------------------
	        if ( isBareStandAlone == false && args!=null )
	        {
	            while( true )
	            {
	            	// Each return from the service loop triggers a full rebuild. Only an exception
	            	// or process exit ends this loop.
	            	restartServer( getConfigPath( args ) );
	            }
	        }

    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }


    /**
     * Requires OZLogManager to be built already, which is why callers invoke it after
     * initializeResources. Environment details are logged at debug level and versions at info
     * level.
     */
    private static void logSystemInfo()
    {
        OZLog logger = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.LOG_VERSION + ".server");

        // Make Banner

        logger.debug("OS Name            : " + System.getProperty( "os.name" ) );
        logger.debug("OS Version         : " + System.getProperty( "os.version" ) );
        logger.debug("Java Vendor        : " + System.getProperty( "java.vendor" ) );
        logger.debug("Java Version       : " + System.getProperty( "java.version" ) );
        logger.debug("Hostname           : " + LicenseChecker.getHostname() );

        try
        {
            int nProcessors = LicenseChecker.getAvailableProcessors();
            // A processor count below 1 is not logged, and any failure while reading it is
            // ignored.
            if ( nProcessors >= 1 )
                logger.debug("CPU Count          : " + nProcessors);
        }
        catch ( Exception e ) {}

        logger.info("  ------------------------------------------------  ");
        logger.info("  OZ Version Info."                     );
        logger.info("   OZ Server                : " + VERSION);
        logger.info("  ------------------------------------------------  ");
        logger.info("   OZ Common Protocol"                  );
        logger.info("      Protocol              : " + "2007");
        logger.info("   OZ DataModule"                       );
        logger.info("      Streaming Protocol    : " + VersionInfo.STREAMING);
        logger.info("  ------------------------------------------------  ");
        // Bare mode never reads a license file, so only the daemon logs an expiry date.
        if ( isBareStandAlone == false )
        {
            logger.info("   License expiration date  : " + LicenseChecker.getExpireDate());
        }

        logger.info( "" );
        logger.info( "This product includes Hypersonic SQL." );
        logger.info( "" );

        logger.info( "" );
        logger.info( "This product includes software developed by the" );
        logger.info( "Apache Software Foundation (http://www.apache.org/)." );
        logger.info( "" );
    }


    //==============================================================================================================
    // COMMAND UTILITIES
    //
    // STOP    : isStopCommand
    // VERSION : isVersionCommand
    // Command 검색,실행 지원
    //==============================================================================================================

    private static boolean isStopCommand( String[] args )
    {
        // Any one of "-k", "-kill" or "-stop" counts as a stop request.
        return ( hasArgument( args, "-k" ) ||
                hasArgument( args, "-kill" ) ||
                hasArgument( args, "-stop" )
            );
    }


    private static boolean isVersionCommand( String[] args )
    {
        return ( hasArgument( args, "-v"  ) ||
                hasArgument( args, "-version" )
            );
    }


    private static boolean hasArgument( String[] args, String argument )
    {
        for ( int i = 0; i < args.length; i++ )
        {
            // The whole argument must match, ignoring case. For example, "-KILL" matches "-kill"
            // but "-killall" does not.
            if ( argument.equalsIgnoreCase( args[i] ) ) return true;
        }
        return false;
    }


    private static String getConfigPath( String[] args )
    {
        for ( int i = 0; i < args.length; i++ )
        {
            // Returns the first argument that does not start with "-". For
            // {"-DoBareStandAlone","9015","true"} that is "9015". When every argument is a flag,
            // it returns null and the configuration property is left as it was.
            if ( args[i].startsWith( "-" ) == false )    return args[i];
        }
        return null;
    }

    // BSA 종료: TCP 서버는 로컬 연결로 stop 요청을 보내고, HTTP 서버는 직접 중지시킨다.
    public static void stopBSAServer()
	{
    	// The TCP bare server is stopped by a request over a local connection, using the port from
    	// the PathProperties singleton. The HTTP bare server is shut down in-process, and only if
    	// startServer created it.
    	if(!isHttpServer){
    		PathProperties props = PathProperties.getInstance();  // 이 때 정보를 읽을 수 있음
    		try{
    			// The snapshot is taken before stopping so that the mail covers log lines written
    			// during shutdown.
    			sendMailInit();
    			int port = props.getPortNo();
    			new OZFrameworkMainServiceAPI( "127.0.0.1", port, "", "" , false).stop( true );

    			System.out.println( "OZServer is Stoped" );
    			sendMail( "BareServer is Stoped" );


    		} catch ( OZCPException ex ) {
    			ex.printStackTrace();
    		}
    	}else{
    		if(httpServer!=null){httpServer.shutdown();}
    		// sendMailInit is not called on this branch, so the mail uses whatever snapshot
    		// recentLogs still holds, or carries no log bytes when it is null.
    		sendMail( "BareServer is Stoped" );
    	}
	}

    /**
     *  Running Server 중지
     */
    private static void stopRunningServer( String configPath )
    {
        PathProperties props = null;

        // The log snapshot is taken before the stop request is sent.
        sendMailInit();
        // The path is published as the system property "path.main.configuration.file" before
        // PathProperties is constructed. initializeResources does the same.
        if ( configPath != null )
        {
            Properties properties = System.getProperties();
            properties.put( "path.main.configuration.file", configPath );
            System.setProperties( properties );
        }

        try
        {
            props = new PathProperties( null, null );
        }
        catch ( ManagerException e )
        {
            // If configuration loading fails, the JVM exits with status 1 after printing the
            // details.
            System.out.println( e.getAllInformation() );
            System.exit( 1 );
        }

        try
        {
            int port = props.getPortNo();

            // The stop request goes to the configured port on the local host. If it fails, the JVM
            // exits with status 1, so sendMail runs only after a successful stop.
            new OZFrameworkMainServiceAPI( "127.0.0.1", port, "", "" , false).stop( true );

            System.out.println( "OZServer is Stoped" );
        } catch ( OZCPException ex ) {
            ex.printStackTrace();
            System.exit(1);
        }
        sendMail( "Stoped" );
    }

    /**
     * Set only on the HTTP bare branch of startServer. stopBSAServer checks it for null.
     */
    private static HttpBareServer httpServer = null;
    /**
     * startServer waits on this object after launching the HTTP thread. A notify on it ends the
     * wait early; otherwise the wait lasts up to 10 seconds.
     */
    public static Object _lock = new Object();
    public static void startServer( String configPath )
    throws Throwable
    {
    	// HTTP mode skips resource initialization and logging, so resourceManager is not set by
    	// this call.
    	if(!isHttpServer){

	        System.out.println( "Loaded the OZ TCP Server " + VERSION );
	        resourceManager = initializeResources( configPath );
	        logSystemInfo();
    	}

        // Bare TCP mode opens the socket on the caller's thread, so a bind failure reaches the
        // caller. Only the serving loop runs on the new thread, and this method then returns.
        if ( isBareStandAlone && !isHttpServer  )   // BARE에서 호출된 경우 Service Loop가 돌도록 해야하므로
        {
            ServiceLoop serviceLoop = new ServiceLoop( resourceManager );
            serviceLoop.openSocket();
            ServiceLoopRunner serviceLoopRunner = new ServiceLoopRunner( serviceLoop );
            Thread t = new Thread( serviceLoopRunner, "" );
            t.start();
        }
        else if(isBareStandAlone && isHttpServer){
        	httpServer = new HttpBareServer(temppath);
        	Thread httpThread = new Thread(httpServer);
        	httpThread.start();
        	synchronized (_lock) {
        		_lock.wait(10000);
        	}
        }
        else  // 모듈 단독으로 수행되는 Daemon으로 돌아야하는 경우는 Service Loop 수행 직전에 Listener 생성해야 하므로 startServer내에서 수행해주로록 한다.
        {
            // Daemon mode runs the loop on the caller's thread and returns only when the loop
            // ends, which hands control back to the restart loop in main.
            ServiceLoop serviceLoop = new ServiceLoop( resourceManager );
            serviceLoop.runServiceLoop();
        }
    }

    // --------------------------------------------------------------------------------
    // Mail Manager Send Processing
    // --------------------------------------------------------------------------------
    private static RecentLogData recentLogs = null;
    protected static void sendMailInit()
    {
        // A snapshot is taken only when a log manager exists and mail is active. Failures are
        // swallowed, which leaves recentLogs as it was.
        if ( OZLogManager.getInstance() != null && OZLogManager.getInstance().getMailActive() )
        {
            try
            {
                recentLogs = OZLogManager.getInstance().
                                    getRecentLogs( -1, -1, false );
            }
            catch( Exception e ) {}
        }
    }

    protected static void sendMail( String desc )
    {
        // When a snapshot exists, the logs since its last sent time and offset are fetched and
        // attached, and the snapshot is cleared. Otherwise the mail is sent without log bytes.
        // Sending runs on its own thread, and the subject is a timestamp followed by " : OZ Server
        // " and desc.
        if ( OZLogManager.getInstance().getMailActive() )
        {
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                if ( recentLogs != null )
                {
                    long lastDateTime  = recentLogs.getLastSentTime();
                    int  startLocation = recentLogs.getOffset();

                    recentLogs = OZLogManager.getInstance()
                        .getRecentLogs ( lastDateTime, startLocation, false );

                    // The last argument is true only for "Started" or "ReStarted", ignoring case.
                    // Every caller shown here passes a stop description, so it is false for them.
                    new Thread( new OZErrorSendMail(
                        recentLogs.getByteArray(),
                        sdf.format( new Date( System.currentTimeMillis() ) )
                        + " : OZ Server " + desc, "", ( "ReStarted".equalsIgnoreCase( desc ) || "Started".equalsIgnoreCase( desc ) ) ) ).start();

                    // Clearing the snapshot means a later sendMail without a fresh sendMailInit
                    // sends no log bytes.
                    recentLogs = null;
                }
                else
                {
                    new Thread( new OZErrorSendMail ( null,
                        sdf.format( new Date( System.currentTimeMillis() ) ) +
                        " : OZ Server " + desc, "" , ( "ReStarted".equalsIgnoreCase( desc ) || "Started".equalsIgnoreCase( desc ) ) ) ).start();
                }
            } catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as daemon-mode startServer, except that it takes a log snapshot first and drops the old
     * ResourceManager before building a new one.
     */
    public static void restartServer( String configPath )
    throws Throwable
    {
        sendMailInit();

        System.out.println( "Loaded the OZ TCP Server " + VERSION );
        // While the rebuild runs, getResourceManager returns null.
        resourceManager = null;

        resourceManager = initializeResources( configPath );
        logSystemInfo();

        ServiceLoop serviceLoop = new ServiceLoop( resourceManager );  // Service Loop Restart
        serviceLoop.runServiceLoop();
    }

    /**
     * [Main] [Pre-Process           ] public static void initializeResource(String configFile)
     *
     * @see    PathProperties Configuration Library Path 명시
     */
    public static ResourceManager initializeResources( String configPath )
    throws Throwable
    {
        // Stays null until the log manager is built, so the catch blocks fall back to standard
        // output when a failure happens earlier.
        OZLog logger = null;

        // The data module's designer flag mirrors bare mode.
        if ( isBareStandAlone )
            OZDataModuleImpl.fromDesigner = true;
        else
            OZDataModuleImpl.fromDesigner = false;


        try
        {
            if ( configPath != null )
            {
                Properties properties = System.getProperties();
                properties.put( "path.main.configuration.file", configPath );
                System.setProperties( properties );
            }

            // Configuration Path 로딩
            PathProperties props  = new PathProperties( null, null );

            // OZMailManager 를 로딩
            new OZMailManager( props.getOZMailManagerConfigFileName() );

            // Logging Manager 구성
            new OZLogManager( props.getLogConfigureFileName() );


            // Called after OZLogManager is constructed, so getInstance is available for the
            // snapshot.
            sendMailInit();

            logger = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".server" );

            try
            {
            	// An IOException here is logged as fatal, printed and rethrown. The outer
            	// Throwable catch then logs it a second time before rethrowing.
            	oz.xml.XMLProperties par = PropertiesLoader.load( props.getXMLConfigureFileName() );
                ParserFactory.setProperties( par );
                logger.info( "Set XML parser properties." );
            }
            catch ( IOException e )
            {
                String errMsg = "Fail to read xml properties file";
                logger.fatal( errMsg, e );
                System.out.println( errMsg );
                throw e;
            }


            // Bare mode sets the license state directly and reads no license file. Daemon mode
            // records server information, then requires LicenseHandler.check to return null.
            if ( isBareStandAlone )
            {
                LicenseHandler.isWebService = false;
                LicenseHandler.isClearQuest = true;
            	ResourceManager.setLicenseType(0, "ALL-PRODUCTS");
            	LicenseChecker.checked = true;
            }
            else
            {
                // OZ Processor 정보 Log에 기록
                OZServerSystem.saveServerInformation(logger, props.getHomeDir(), props.getSecurityPolicyConfigureFileName() );

                String endMessage = LicenseHandler.check( props.getLicenseFileName(), PRODUCT_NAME, MAJOR_VERSION, 1, new Hashtable() );
                // A non-null result is the failure text. It becomes a ManagerException that stops
                // initialization.
                if ( endMessage != null )
                {
                    logger.fatal( endMessage );
                    System.out.println( endMessage );
                    throw new ManagerException( "License is Fail : " + endMessage );
                }
                else
                {
                    logger.info( "License is OK" );
                }
            }

            // initialize must run before loadingFramework. The new manager is returned only if
            // both finish.
            ResourceManager resourceManager = new ResourceManager();
            // Initialize Processing
            resourceManager.initialize();

            // Framework Pre-Loading 처리
            resourceManager.loadingFramework();

            return resourceManager;
        }
        catch ( ManagerException e )
        {
            // logger가 정상적으로 초기화되었는지 확인한다. 그렇지 않은경우
            // logger를 쓸수없으므로 standard output 으로 출력한다.
            if ( logger != null )
            {
                // Both catch blocks rethrow, so a failure propagates out of startServer or
                // restartServer and ends the restart loop in main.
                logger.error( e.getAllInformation() );
                logger.info( "OZ Server will be stopped" );
            }
            else
            {
                e.printStackTrace();
                System.out.println( "OZ Server will be stopped" );
            }
            throw e;
        }
        catch ( Throwable e )
        {
            // logger가 정상적으로 초기화되었는지 확인한다. 그렇지 않은경우
            // logger를 쓸수없으므로 standard output 으로 출력한다.
            if ( logger != null )
            {
                logger.error( e.getMessage(), e );
                logger.info( "OZ Server will be stopped" );
            }
            else
            {
                e.printStackTrace();
                System.out.println( "OZ Server will be stopped" );
            }
            throw e;
        }
    }

    public static ResourceManager getResourceManager()
    {
        // Returns null before the first successful TCP start or daemon start, and during a
        // restart.
        return resourceManager;
    }



    private static void printBanner()
    {
        // Used only for the version command. It writes to the current System.out, which in bare
        // modes has already been redirected.
        PrintStream out = System.out;
        out.println( "-----------------------------------------------------" );
        out.println( "OS Name            : " + System.getProperty( "os.name" ) );
        out.println( "OS Version         : " + System.getProperty( "os.version" ) );
        out.println( "Java Vendor        : " + System.getProperty( "java.vendor" ) );
        out.println( "Java Version       : " + System.getProperty( "java.version" ) );
        out.println( "Hostname           : " + LicenseChecker.getHostname() );

        try
        {
            int nProcessors = LicenseChecker.getAvailableProcessors();
            if ( nProcessors >= 1 )
                out.println("CPU Count          : " + nProcessors);
        }
        catch ( Exception e ) {}

        out.println( "-----------------------------------------------------" );
        out.println( " Main Version                    : " + VERSION);
        out.println( " Data Module Streaming Protocol  : " + VersionInfo.STREAMING);
        out.println( " Data Module Release             : " + "3.0.2003.07.24" );
        out.println( " OZ Common Protocol              : " + "2007" );
        out.println( " OZ Common Protocol Release      : " + "2.5.1905.08.09" );
        out.println( "-----------------------------------------------------" );
    }



    /**
     *  Running Server 중지
     */
    public static void stopForNTService()
    {
        sendMailInit();
        // Requires a prior successful start, because resourceManager must be non-null.
        resourceManager.stopForNTService();
        sendMail( "NTService is Stoped" );
    }

    /**
     *  OZServer의 환경 파일들을 출력함.
     */
    public static void printSystemInfo( Object anObjectInParticularClassLoader )
    {
        // Runs before configuration is read, so it uses only system properties and LicenseChecker,
        // printing to the current System.out.
        System.out.println( "<<< OZSERVER PRE-LAUNCH INFO >>>" );
        System.out.println( "OZSERVER RUN TIME CLASS_PATH START ----------------------------------" );
        System.out.println( System.getProperty( "java.class.path" ) );
        System.out.println( "OZSERVER RUN TIME CLASS_PATH END ------------------------------------" );
        System.out.println( "  java.version : " + System.getProperty( "java.version" ) );
        System.out.println( "  java.vendor  : " + System.getProperty( "java.vendor" ) );
        System.out.println( "  os.name      : '" + System.getProperty( "os.name" ) + "'" );
        System.out.println( "  os.arch      : '" + System.getProperty( "os.arch" ) + "'" );
        System.out.println( "  os.version   : '" + System.getProperty( "os.version" ) + "'" );
        System.out.println( "  user.name    : '" + System.getProperty( "user.name" ) + "'" );
        System.out.println( "  user.home    : '" + System.getProperty( "user.home" ) + "'" );


        try
        {
            int nProcessors = LicenseChecker.getAvailableProcessors();
            if ( nProcessors >= 1 )
                System.out.println( "  CPU Count     : " + nProcessors );
        }
        catch ( Exception ex ) {}

        try
        {
            String[] ipAddresses = LicenseChecker.getSystemIPs();
            // The first address is printed and then the rest. An empty array throws an index
            // exception, which is a RuntimeException, so the fallback message is shown.
            System.out.println( "  system.IPs   : [" + ( 0 + 1 ) + "th] " + ipAddresses[0] );
            for ( int i = 1; i < ipAddresses.length; i++  )
            {
                System.out.println( "                 [" + ( i + 1 ) + "th]" + ipAddresses[i] );
            }
        }
        catch ( RuntimeException ex )
        {
            System.out.println( "  system.IPs   : Can not detect IP Address of this machine" );
        }

        try
        {
            // Only the first 128 bytes of the DTD are read. A missing resource yields null, and
            // the resulting exception prints the warning.
            InputStream inputStream = anObjectInParticularClassLoader.getClass().getResourceAsStream( "/org/apache/log4j/xml/log4j.dtd" );
            byte[] buffer = new byte[128];
            inputStream.read( buffer );
            System.out.println( "LOG4J.DTD HEADER START  ---------------------------------------------" );
            System.out.println( "  [OZSERVER] check log4j version if you need.   [OZSERVER] if you can not find somthing like version info it may be 1.1.x " );
            // The bytes are decoded with the platform charset. If the read returns fewer than 128
            // bytes, the unused zero bytes print as NUL characters.
            System.out.println( new String( buffer ) );
            System.out.println( "LOG4J.DTD HEADER END ------------------------------------------------" );
        }
        catch ( Exception ex )
        {
            System.out.println( "WRANING: Can't get /org/apache/log4j/xml/log4j.dtd header info" );
        }
    }

    public static void setEformSetting(boolean eform){
    	// These setters take effect only in bare mode. A daemon keeps the values set by its
    	// license check. Enabling eform here also sets the multi-screen count to 1.
    	if(isBareStandAlone){
    		LicenseHandler.isEform = eform;
    		LicenseHandler.nMultiScreenLic = 1;
    	}
    }

    public static void setDialogueFlowSetting(boolean isDialogueFlow){
        if(isBareStandAlone){
        	LicenseHandler.isDialogueFlow = isDialogueFlow;
        }
    }

    public static void setHandWritingSetting(boolean isHandWriting){
    	if(isBareStandAlone){
        	LicenseHandler.isHandWriting = isHandWriting;
        }
    }

    public static void setBrailleSetting(boolean isBraille){
    	if(isBareStandAlone){
        	LicenseHandler.isBraille = isBraille;
        }
    }
    public static void setBareRepositoryRoot( String root )
    {
        // A trailing "/" is added, so "c:/rep" becomes "c:/rep/". A null root changes nothing.
        if ( null != root && !root.endsWith( "/" ) )
            root += "/";

        String curRoot =
            BareServerConfig.properties.getProperty( "REPOSITORY_FILE_PATH" );

        // The comparison ignores case, so "C:/REP/" counts as unchanged. A reload failure is only
        // printed and the new path stays in the properties.
        if ( null != root && !root.equalsIgnoreCase( curRoot ) )
        {
            System.out.println( "Changing bare server repository root" );

            System.out.println( curRoot + " -> " + root );

            BareServerConfig.properties.setProperty(
                "REPOSITORY_FILE_PATH", root );

            try
            {
                OZRepositoryAdapterFactory.reloadRepository();
            }
            catch ( ManagerException ex )
            {
                ex.printStackTrace();
            }
        }
    }

	static JFrame frame = null;
	public static void setExportBindingPreview(String preview_key,String filename,String serverip,String exportDir,boolean imageExport){

		// The thread is named after the current millisecond. This variant does not track the
		// thread.
		String tId = System.currentTimeMillis()+"";
		BindingPreviewThread t = new BindingPreviewThread(preview_key, filename, serverip, imageExport, exportDir);
		t.setName(tId);
		t.start();
	}

	public static String setExportBindingPreviewReturn(String preview_key,String filename,String serverip,String exportDir,boolean imageExport){

		String tId = System.currentTimeMillis()+"";
		BindingPreviewThread t = new BindingPreviewThread(preview_key, filename, serverip, imageExport, exportDir);
		t.setName(tId);
		t.start();
		// The printed count is the size before this thread is added.
		System.out.println("Added threadID = "+t.getName()+" thread concurrent count is "+threads.size());
		// Registering by name lets callers poll with isAliveThread using the returned name.
		threads.put(t.getName(),t);

		return t.getName();
	}


	static Hashtable threads = new Hashtable();
	public static boolean isAliveThread(String threadName){

		// Returns true while the thread runs. The first check after it ends removes the entry and
		// returns false, and later checks or unknown names also return false.
		if(threads.containsKey(threadName)){
			Thread t = (Thread) threads.get(threadName);
			if(t!=null){
				if(t.isAlive()){
					return true;
				}else{
					t = null;
					System.out.println("Delete threadID = "+threadName+" thread concurrent count is "+threads.size());
					threads.remove(threadName);
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}


	static Method cachedMethod=null;
	public static String getBareRepositoryRoot()
    {
            // Returns the value set by setBareRepositoryRoot, which ends in "/" whenever that
            // method changed it.
            return BareServerConfig.properties.getProperty( "REPOSITORY_FILE_PATH" );
    }
	/**
	 * Builds two hashes at once: each step multiplies by 33, adding the high byte of the char to
	 * hash1 and the whole char to hash2, with int overflow wrapping. The two unpadded hex strings
	 * are joined. For "ab", hash1 stays 0, and hash2 = 97*33+98 = 3299 = 0xce3, giving "0ce3".
	 */
	public static String pathHexa(String path)
	{
		int hash1 = 0;
		int hash2 = 0;
		char[] values = path.toCharArray();
		for (int i = 0; i < values.length; i++)
		{
			hash1 = ((hash1 << 5) + hash1) + (values[i] >> 8);
			hash2 = ((hash2 << 5) + hash2) + values[i];
		}
		return Integer.toHexString(hash1) + Integer.toHexString(hash2);
	}
}
