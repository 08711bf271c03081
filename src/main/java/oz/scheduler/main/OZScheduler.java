/*
 * Runs the scheduler server process. main either asks an instance already listening on the local
 * port to stop (with -k) or keeps calling startScheduler until the static stopped flag is set.
 * startScheduler loads properties, checks the viewer type, then builds one TaskQueue shared by
 * three threads: the TCP daemon taking requests, the periodic checker feeding handlers into the
 * queue, and the dispatch worker draining it. It then blocks joining them. stop, restart and
 * stopForNTService tear those threads down through the same static fields, so they need a
 * startScheduler call to have set them first. restart leaves stopped false, so once the threads
 * die the main loop starts a new cycle.
 */
package oz.scheduler.main;

import com.forcs.log4oz.OZLog;

import java.lang.reflect.Method;
import java.util.Hashtable;

import oz.framework.cp.io.Environment;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.OZHandlerManage;
import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.scheduler.thread.QueueDispatchThread;
import oz.scheduler.thread.TaskQueue;
import oz.system2.LicenseChecker;
import oz.system2.LicenseException;
import oz.util.OZServerSystem;
import oz.version.OZSCHEDULERVER;

public class OZScheduler {

    protected static OZLog cat = null;
    /**
     * Read once at class load and printed in the start banner.
     */
    private static final String version = OZSCHEDULERVER.getVersion();    //Version N.N.N

    // Scheduler
    private static PeriodicCheckThread checker;        // 시간을 체크하여 polling 주기에 따라 Handler Queue에 Handler를 넣는다.
    private static SchedulerTCPDaemon daemon;        // 외부 요청을 받는 Daemon Thread
    private static QueueDispatchThread worker;        // Handler Queue에 들어온 Handler를 처리하는 Thread
    /**
     * Replaced with a new instance on every startScheduler call; code holding an older reference
     * keeps the previous cycle's queue.
     */
    public    static TaskQueue queue;                // Handler가 저장되는 Queue

    /**
     * Set only by stop and stopForNTService; while it stays false, main starts the scheduler again
     * each time a cycle ends.
     */
    private static boolean stopped = false;

    /**
     * Target of killScheduler; main overwrites it from the second argument, and startScheduler
     * overwrites it from the properties file.
     */
    private static int port = 9521;                        //기본값 9521
    private static OZHandlerManage handlerManager = null;


    protected static OZLog monitorCat = null;                        //monitor용 category
    /**
     * Created once and reused across restart cycles, but registered again on every cycle;
     * registering the same hook twice throws IllegalArgumentException, which the catch around it
     * absorbs.
     */
    private static RepositoryExternalLogin shutdownHook = null;
    private static TaskManager tm = null;

    public static final void main(String[] args) throws Exception {
        Environment.s_viewer_type = 256;

        try {
            // log4j is configured through reflection so startup does not depend on log4j being on
            // the classpath, and any failure is ignored; invoke receives the Class object, which a
            // static method ignores.
            Class a_cnfgC = Class.forName("org.apache.log4j.BasicConfigurator");
            Method a_cnfg = a_cnfgC.getDeclaredMethod("configure");
            if (a_cnfg != null) {
                a_cnfg.invoke(a_cnfgC);
            }
        } catch (Throwable t) {
        }

        boolean run = false;
        // A first argument of -k, in any case, means stop a running instance instead of starting
        // one.
        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("-k")) {
                run = true;
            }
        }

        if (args.length > 1) {
            // An optional second argument sets the port that killScheduler contacts; a non-numeric
            // value throws NumberFormatException out of main.
            port = Integer.parseInt(args[1]);
        }

        if (run) {
            killScheduler();
        } else {
            while (!stopped) startScheduler();
        }
    }

    /**
     * Rejects configurations this runtime cannot serve. With SVGSERVICE on, only applet or ActiveX
     * are accepted. applet also needs JRE 1.5 or later and a loadable report API class, and
     * ActiveX needs an OS name starting with Windows. With SVGSERVICE off, other viewer types pass
     * unchecked.
     */
    public static void checkViewerType() throws SchedulerException {
        String type = PropertiesManager.getViewerType();
        if (isSVGSERVICE()) {
            if (type.equalsIgnoreCase("applet") || type.equalsIgnoreCase("ActiveX")) {

            } else {
                throw new SchedulerException("ViewerType=NONE does not support OZHTML5MANAGER.");
            }
        }

        if (type.equalsIgnoreCase("applet")) {
            if (OZServerSystem.IS_15_UNDER) {
                throw new SchedulerException("Applet Viewer is available in more than JRE 1.5. your JRE version is " + OZServerSystem.JDK_VERSION + ".");
            }

            try {
                // The instance is discarded; creating it only proves that the class and its
                // dependencies load.
                Object g = Class.forName("oz.api.OZReportAPI").newInstance();
            } catch (Throwable t) {
                throw new SchedulerException("Applet Viewer ClassLoader Exception : " + t.getMessage());
            }
        } else if (type.equalsIgnoreCase("ActiveX")) {
            String osName = System.getProperty("os.name");
            if (!osName.startsWith("Windows")) {
                throw new SchedulerException("ActiveX Viewer is available in Windows. your OS name is " + osName);
            }
        }

    }


    // main method
    private static void startScheduler() throws Exception {
        try {
            // A SchedulerException from loading properties or from the viewer check ends the JVM
            // with exit code 1 before any thread is started.
            PropertiesManager.startLoader("ozscheduler.properties", false);
            port = PropertiesManager.getSchedulerPortNo();
            checkViewerType();
        } catch (SchedulerException e) {
            cat.fatal(e.getMessage());
            cat.fatal("!!!!! OZScheduler is terminated by force !!!!!");
            cat.release();
            System.exit(1);
        }

        cat.info("*****************************************************");
        if (SVGSERVICE) {
            cat.info("* " + "OZHTML5Manager" + " [Ver. : " + version + "] is started. *");
        } else {
            cat.info("* " + "Scheduler Server" + "[Ver. : " + version + "] is started. *");
        }
        cat.info("* Java Version          : " + System.getProperty("java.version") + ". *");
        cat.info("***** All Right Reserved  [Example Software Co. Ltd.] **");

        cat.info("* License expiration date : " + LicenseChecker.getExpireDate());
        cat.info("*****************************************************");

        ClientManager.getInstance();
        tm = TaskManager.getInstance();

        // Empties tasks kept from an earlier cycle, so after a restart the tasks are loaded from
        // disk into an empty collection.
        if (TaskManager.getTasks() != null) {
            TaskManager.getTasks().clear();
        }

        daemon = null;
        checker = null;
        worker = null;

        // Each cycle gets a fresh queue, handed to both the checker (producer) and the worker
        // (consumer) below.
        queue = new TaskQueue();
        tm.loadTasks(PropertiesManager.getTaskInfoDir());
        handlerManager = OZHandlerManage.getInstance();
        daemon = new SchedulerTCPDaemon(handlerManager);
        daemon.start();

        // The checker reads the same task collection that loadTasks just filled, and its third
        // argument is the configured viewer concurrency count.
        checker = new PeriodicCheckThread(TaskManager.getTasks(), queue, PropertiesManager.getViewerConcurrentcount());
        checker.start();

        worker = new QueueDispatchThread(queue);
        worker.start();
        // 비정상적으로 종료되는 경우를 위한 shutdown hook
        try {
            if (shutdownHook == null) {
                shutdownHook = new RepositoryExternalLogin(daemon, checker);
            }
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (Throwable t) {
        }


        // Blocks until all three threads end; only after that does the loop in main check stopped
        // to decide whether to start again.
        checker.join();
        daemon.join();
        worker.join();
        cat.info("Main Thread is ended");
    }

    public static PeriodicCheckThread getChecker() {
        return checker;
    }

    // for NT
    public static void stopForNTService() {
        // Sets stopped before shutting threads down, so the main loop exits instead of restarting
        // when the joins return. It then polls once a second, waiting only on the checker and the
        // daemon before releasing the log.
        cat.info("** Scheduler server is forcibly terminated by NT Service Control Manager. **");
        monitorCat.info("** Scheduler server is forcibly terminated by NT Service Control Manager. **");
        stopped = true;

        PropertiesManager.releaseUDL();
        checker.stopThread();

        daemon.stopForNTService();

        handlerManager.release();
        handlerManager = null;

        while (checker.isAlive() || daemon.isAlive()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ie) {
            }
        }
        cat.release();
    }

    public static void killScheduler() {
        // Sends a stop request to the scheduler on localhost at the current port, using fixed
        // ServerInfo values; a failure is only printed.
        OutterAPI api = new OutterAPI("localhost", port);
        ServerInfo info = new ServerInfo();
        info.setIsDaemon(true);
        info.setURL("http://url");
        info.setIP("1");
        info.setPortNo(8003);
        info.setID("");
        info.setPWD("");
        try {
            api.stopScheduler(info, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // for Scheduler Server Force Termination
    public static void stop() {
        cat.info("** Scheduler server is forcibly terminated. **");
        monitorCat.info("** Scheduler server is forcibly terminated. **");

        // The worker's queue is reset and the checker stopped before the daemon. Shared resources
        // are then released, and the loop below polls once a second until every thread has ended,
        // then exits with status 1.
        worker.resetQueue();
        checker.stopThread();

        PropertiesManager.releaseUDL();

        daemon.stop(true);

        stopped = true;

        handlerManager.release();
        handlerManager = null;

        PropertiesManager.releaseIdleTime();
        PropertiesManager.releaseDeletionTime();
        PropertiesManager.releaseTempRepDeleteionTime();

        // Null checks keep the wait loop from throwing if a thread field was cleared by restart.
        while ((checker != null && checker.isAlive()) || (daemon != null && daemon.isAlive()) || (worker != null && worker.isAlive())) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
        cat.release();
        System.exit(1);
    }

    // for Scheduler Server Force Restart
    public static void restart() {
        // Stops the current threads without touching stopped. Once they die, the joins in
        // startScheduler return and main's loop runs a new cycle with new threads, a new queue and
        // reloaded properties. handlerManager is released but not cleared, because startScheduler
        // reassigns it.
        cat.info("** Scheduler server is forcibly restarted. **");
        monitorCat.info("** Scheduler server is forcibly restarted. **");
        PropertiesManager.releaseUDL();

        daemon.restart();
        checker.stopThread();

        handlerManager.release();
        worker.resetQueue();

        while ((checker != null && checker.isAlive()) || (daemon != null && daemon.isAlive()) || (worker != null && worker.isAlive())) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }

        // Dropping the references lets the old thread objects be collected; startScheduler also
        // clears and recreates these fields itself.
        checker = null;
        daemon = null;
        worker = null;
        System.gc();
    }

    // Viewer Service Type
    protected static boolean SVGSERVICE = false;

    /**
     * Turned on by lalala when a licensed product name is OZHTML5MANAGER or
     * OZHTML5MANAGER-SPECIAL; read by checkViewerType and the start banner.
     */
    public static boolean isSVGSERVICE() {
        return SVGSERVICE;
    }

    // 배치 스케쥴 동작 여부
    protected static boolean IMMEDIATELY = false;

    public static boolean getImmediately() {
        return IMMEDIATELY;
    }

    public static void setImmediately(boolean status) {
        IMMEDIATELY = status;
    }


    /**
     * Validates the license through LicenseChecker and exits the JVM with status 0 on failure.
     * check returns two parallel rows: row 0 holds an error per entry, null when that entry is
     * valid, and row 1 holds the product name. result is overwritten for every entry, so only the
     * last entry decides whether the process keeps running, and an empty result also exits.
     * SVGSERVICE is turned on by any valid matching entry.
     */
    public static void lalala(String license) {
        boolean result = false;
        try {
            LicenseChecker lc = new LicenseChecker();
            System.out.println("Check license");

            // Context given to the checker: version numbers, the log category under two keys, and
            // the configured viewer type.
            Hashtable data = new Hashtable();
            data.put("MAJOR_VERSION", OZSCHEDULERVER.MAJOR_VERSION);
            data.put("MINOR_VERSION", OZSCHEDULERVER.MINOR_VERSION);
            data.put("VERSION", OZSCHEDULERVER.VER);
            data.put("OZLOG", cat);
            data.put("OZSCLOG", cat);
            data.put("SCHEDULER_VIEWERTYPE", PropertiesManager.getViewerType());

            String[][] ls_info = lc.check(license, "OZSCHEDULER", OZSCHEDULERVER.MAJOR_VERSION, data);
            for (int i = 0; i < ls_info[0].length; i++) {
                if (ls_info[0][i] == null) {
                    String p_name = ls_info[1][i];
                    if (p_name.equals("OZHTML5MANAGER") || p_name.equals("OZHTML5MANAGER-SPECIAL")) {
                        SVGSERVICE = true; // SVGService인 경우 SVGSERVICE = true
                    }
                    System.out.println("License OK.");
                    result = true;
                } else {
                    cat.error(ls_info[0][i]);
                    System.out.println("License FAIL. " + ls_info[0][i]);
                    result = false;
                }
            }
        } catch (LicenseException e) {
            cat.error(e.getMessage());
            System.out.println("Error in handle license file. " + e.getMessage());
            result = false;
        }
        if (!result) {
            System.exit(0);
        }
    }
}
