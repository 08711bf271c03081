/*
 * Reads a properties file of manager aliases (host, port, server URL, active flag) and a second
 * file of health-check settings, and keeps both in memory as attribute lists. The constructor runs
 * init, which loads the manager file, folds legacy scheduler keys into manager keys, builds the
 * shared round-robin of usable entries, and then applies the health settings. The add, modify and
 * remove methods change the round-robin first, mirror the change into managerConfig, and rewrite
 * the manager file. The health values, weighted flag and round-robin are static, so every instance
 * and getter shares them.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class SVGViewerManager {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SVGViewerManager");
	
	public static final String KEY_SCHEDULER_IP = "scheduler_ip";
	public static final String KEY_SCHEDULER_PORT = "scheduler_port";

	public static final String KEY_MANAGER_IP = "html5manager_ip";
	public static final String KEY_MANAGER_PORT = "html5manager_port";
	public static final String KEY_SERVERURL = "serverURL";
	public static final String KEY_ACTIVE = "active";

	public static final String KEY_HEALTHCHECKER = "healthcheck.active";
	public static final String KEY_INTERVAL = "healthcheck.interval";
	public static final String KEY_RETRY = "healthcheck.retry";
	public static final String KEY_TIMEOUT = "healthcheck.timeout";
	public static final String KEY_WEIGHTED = "healthcheck.weighted";

	/**
	 * Set only after a constructor's init succeeds and cleared by release, so getInstance returns
	 * null before construction, after a failed construction and after release.
	 */
	private static SVGViewerManager instance;

	private String configurationFileName = null;
	private String healthConfigFileName = null;

	/**
	 * These start at the same values applyHealthConfig falls back to, and hold the last applied
	 * settings until the next apply.
	 */
	private static boolean checkerActive = false;
	private static boolean weighted = false;
	private static int interval = 2;
	private static int retry = 3;
	private static int timeout = 1;
	
	/**
	 * Replaced on each init; applyHealthConfig calls it directly, so it must be built before
	 * health settings are applied.
	 */
	private static SchedulerRoundRobin schedulerRoundRobin = null;
	private OZAttributeList managerConfig;
	private OZAttributeList healthConfig;

	/**
	 * If init throws, the instance reference is not updated and keeps whatever it held before.
	 */
	public SVGViewerManager(String configFileName, String healthConfigFileName) throws ManagerException {
		this.configurationFileName = configFileName;
		this.healthConfigFileName = healthConfigFileName;

		init();
		SVGViewerManager.instance = this;
	}

	public void init() throws ManagerException {
		SortProperties properties = null;
		// A missing file is not an error: the default loader returns empty properties, so
		// managerConfig stays empty and the round-robin gets no entries.
		if(!(new File(configurationFileName)).exists()) {
			log.debug("can't find " + configurationFileName);
			properties = this.loadDefaultManagerProperties();
		} else {
			properties = this.loadPropertiesFile(configurationFileName);
		}
		this.managerConfig = new OZAttributeList();
		OZAttributeList attrs = new OZAttributeList();
		
		// 키를 정렬하고 scheduler_ip / scheduler_port 키를 html5manager_ip / html5manager_port 로 변환함.
		List orginKeyList = new ArrayList();
		Enumeration names = properties.propertyNames().elements();
		while(names.hasMoreElements()) {
			orginKeyList.add(names.nextElement());
		}
		// After sorting, a legacy key such as "a.scheduler_ip" comes after "a.html5manager_ip",
		// since 'h' sorts before 's', so it is put after the native key when both exist.
		Collections.sort(orginKeyList);
		
		Object[] array = orginKeyList.toArray();
		for(int i=0; i < orginKeyList.size(); i++){
			String key   = (String)array[i];
			String value = properties.getProperty(key);

			if(key.endsWith(KEY_SCHEDULER_IP)) {
				// Keeps everything up to and including the first dot and swaps the suffix:
				// "a.scheduler_ip" becomes "a.html5manager_ip", and a key with no dot becomes
				// plain "html5manager_ip" because indexOf returns -1.
				key = key.substring(0, key.indexOf(".") +1 ) + KEY_MANAGER_IP;
			} 

			if(key.endsWith(KEY_SCHEDULER_PORT)) {
				key = key.substring(0, key.indexOf(".") +1 ) + KEY_MANAGER_PORT;
			} 
			
			attrs.put(key, value);
		}

		OZAttributeList temp[] = attrs.split();
		if(null != temp || 0 != temp.length) {
			List list = new ArrayList();
			for(int i= 0, end = temp.length; i < end; i++) {
				String namespace = temp[i].getNamespace();
				// The flag is read from the full attribute list by its namespaced key, not from
				// the split element.
				String active = attrs.getValue(namespace +"."+ KEY_ACTIVE);
				// Only a value equal to "false", ignoring case, disables an alias; missing, empty
				// or any other text counts as active, so managerConfig always holds "true" or
				// "false" here.
				if(StringUtil2.isEmpty(active) || active.equalsIgnoreCase("false") == false) {
					active = "true";
				} else {
					active = "false";
				}

				String Manager_ip = temp[i].getValue(KEY_MANAGER_IP);
				String Manager_port = temp[i].getValue(KEY_MANAGER_PORT);
				String serverUrl = temp[i].getValue(KEY_SERVERURL);

				// An empty or missing server URL is stored as "" so later string building never
				// writes a null for it.
				if(StringUtil2.isEmpty(serverUrl)) {
					serverUrl = "";
				}

				managerConfig.put(namespace +"."+ KEY_ACTIVE, active);
				managerConfig.put(namespace +"."+ KEY_MANAGER_IP, Manager_ip);
				managerConfig.put(namespace +"."+ KEY_MANAGER_PORT, Manager_port);
				managerConfig.put(namespace +"."+ KEY_SERVERURL, serverUrl);
			}
		}

		// Must run before applyHealthConfig, which sets the weighted flag on the round-robin this
		// call creates.
		buildSchedulerRoundRobin(managerConfig);

		SortProperties props = null;
		if(!(new File(healthConfigFileName)).exists()) {
			log.debug("can't find " + healthConfigFileName);
			props = this.loadDefaultHealthProperties();
		} else {
			props = this.loadPropertiesFile(healthConfigFileName);
		}
		// Created fresh before applyHealthConfig fills it with the normalized values.
		this.healthConfig = new OZAttributeList();
		applyHealthConfig(props);
	}

	public void release() {
		// Only drops the singleton reference; the static round-robin and health settings keep
		// their values.
		instance = null;
	}

	/**
	 * Logs an error and returns null instead of creating an instance, because only the constructor
	 * knows the file names.
	 */
	public static synchronized SVGViewerManager getInstance() throws ManagerException {
		if(instance != null)
			return instance;
		else
		{
			log.error("[OZ Internal Error] Not instantiate yet");
			return null;
		}
	}

	/**
	 * Any read failure, including a file that cannot be opened, becomes a ManagerException with
	 * code 27000010 and the working directory in the message; a failure while closing is ignored.
	 */
	private SortProperties loadPropertiesFile(String name) throws ManagerException {
		FileInputStream fileinputstream = null;
		try {
			SortProperties properties = new SortProperties();
			fileinputstream = new FileInputStream(name);
			properties.load(fileinputstream);
			return properties;
		} catch(IOException e) {
			File path = new File(".");
			String strMessage = "oz currnet path: " + path.getAbsolutePath() + " [File Name : " + name + "] I/O Error. Fail to read this configuration file.";
			log.error(Helper.msg(27000010, strMessage), e);
			throw new ManagerException(27000010, "SVGViewerManager", strMessage, e);
		} finally {
			try {
				if(fileinputstream != null) {
					fileinputstream.close();
				}
			} catch(IOException ioexception) { }
		}
	}
	
	private SortProperties loadDefaultManagerProperties() throws ManagerException {
		try {
			log.debug("loading default properties");
			SortProperties sortproperties = new SortProperties();
			// Loading from an empty string gives an empty property set, so every health value
			// later falls back to its default.
			BufferedReader bufferedreader = new BufferedReader(new StringReader(""));
			sortproperties.load(bufferedreader);
			return sortproperties;
		} catch(IOException ioexception) {
			throw new ManagerException(27000010, "SVGViewerManager", "fail to read properties");
		}
	}

	private SortProperties loadDefaultHealthProperties() throws ManagerException {
		try {
			log.debug("loading default properties");
			SortProperties sortproperties = new SortProperties();
			BufferedReader bufferedreader = new BufferedReader(new StringReader(""));
			sortproperties.load(bufferedreader);
			return sortproperties;
		} catch(IOException ioexception) {
			throw new ManagerException(27000010, "SVGViewerManager", "fail to read properties");
		}
	}

	public OZAttributeList getHealthConfig(){
		return healthConfig;
	}

	public OZAttributeList getManagerConfig(){
		return managerConfig;
	}

	/**
	 * Writes the given properties as received, then normalizes them in memory, so the file may
	 * hold interval=90 while getInteval returns 1.
	 */
	public void saveHealthConfig(SortProperties sp) throws ManagerException {
		log.info("Start save properties...");
		PrintWriter printwriter = null;
		try	{
			// Opened with append false, so the whole health file is replaced by the header, the
			// key=value lines and the end marker.
			FileOutputStream fileoutputstream = new FileOutputStream(healthConfigFileName, false);
			printwriter = new PrintWriter(new OutputStreamWriter(fileoutputstream));
			printwriter.println("###");
			printwriter.println("###    Configuraion of HTML5 Manager Health Check");
			printwriter.println("###    Last Modified : " + new Date());
			printwriter.println("###");
			printwriter.println();
			for(Enumeration e = sp.propertyNames().elements(); e.hasMoreElements();) {
				String propertyKey = (String)e.nextElement();
				printwriter.println(propertyKey + "=" + sp.getProperty(propertyKey));
			}
			printwriter.println();
			printwriter.println("###    End.");
			printwriter.flush();
			log.info("End save properties.");
			// Applying after the write means a changed checkerActive value decides right below
			// whether the HTTP server's health check is started or stopped.
			applyHealthConfig(sp);

			if(checkerActive){
				OZHttpServer.healthCheckStart();
			}else{
				OZHttpServer.healthCheckStop();
			}
		} catch(FileNotFoundException e) {
			throw new ManagerException(27000009, "SVGViewerManager", "Fail to find HTML5MANAGER_healthcheck configuration file. " + e.getMessage());
		} finally {
			if(printwriter != null) printwriter.close();
		}
	}

	/**
	 * Each missing key uses the string default shown, and toInt gets the same number as its
	 * fallback.
	 */
	private void applyHealthConfig(SortProperties sp){
		checkerActive = StringUtil2.toBoolean(sp.getProperty(KEY_HEALTHCHECKER, "false"));
		interval = StringUtil2.toInt(sp.getProperty(KEY_INTERVAL, "2"), 2);
		// Values below 1 become 1, while values above 60 reset to 1 rather than 60: 0 gives 1, 30
		// stays 30, 61 gives 1.
		interval = interval > 1 ? interval : 1;
		interval = interval > 60 ? 1 : interval;

		retry = StringUtil2.toInt(sp.getProperty(KEY_RETRY, "3"), 3);
		retry = retry > 1 ? retry : 1;
		// Retry follows the same pattern with an upper limit of 10: 5 stays 5, 11 gives 1.
		retry = retry > 10 ? 1 : retry;

		timeout = StringUtil2.toInt(sp.getProperty(KEY_TIMEOUT, "1"), 1);
		timeout = timeout > 1 ? timeout : 1;
		timeout = timeout > 60 ? 1 : timeout;

		weighted = StringUtil2.toBoolean(sp.getProperty(KEY_WEIGHTED, "false"));
		// The round-robin is told the new mode immediately, not only when it is next rebuilt.
		schedulerRoundRobin.setWeightedRoundrobin(weighted);

		healthConfig.put(KEY_HEALTHCHECKER, checkerActive + "");
		healthConfig.put(KEY_INTERVAL	  , interval + "");
		healthConfig.put(KEY_RETRY		   , retry + "");
		healthConfig.put(KEY_TIMEOUT	 , timeout + "");
		healthConfig.put(KEY_WEIGHTED	   , weighted + "");
	}

	public String getConfigurationFileName() {
		return configurationFileName;
	}
	public SchedulerRoundRobin getSchedulerRoundRobin(){
		return schedulerRoundRobin;
	}

	public OZAttributeList[] getAliasList(){
		OZAttributeList[] list = null;
		// Locks the round-robin so the array size and the entries read come from one consistent
		// view during the copy.
		synchronized(schedulerRoundRobin){
			list = new OZAttributeList[schedulerRoundRobin.getLength()];
			for(int i = 0; i < schedulerRoundRobin.getLength(); i++){
				SchedulerInfo info = schedulerRoundRobin.getSchedulerInfo(i);
				OZAttributeList attrs = new OZAttributeList(info.getAlias());
				attrs.put(KEY_ACTIVE	   , info.isActive() + "");
				attrs.put(KEY_MANAGER_IP   , info.getHost());
				attrs.put(KEY_MANAGER_PORT , info.getPort() + "");
				attrs.put(KEY_SERVERURL	   , info.getServerUrl());
				list[i] = attrs;
			}
		}
		return list;
	}

	public void addSchedulerInfo(String alias, OZAttributeList info) throws SchedulerException2 {
		// The round-robin is updated first; if it throws SchedulerException2, managerConfig and
		// the file stay unchanged.
		schedulerRoundRobin.addSchedulerInfo(alias, info);
		for(int i = 0; i < info.length(); i++){
			// The same four keys are written on every pass, so the loop leaves the same result as
			// a single pass.
			managerConfig.put(alias +"."+ KEY_ACTIVE, info.getValue("active"));
			managerConfig.put(alias +"."+ KEY_MANAGER_IP, info.getValue("html5manager_ip"));
			managerConfig.put(alias +"."+ KEY_MANAGER_PORT, info.getValue("html5manager_port"));
			managerConfig.put(alias +"."+ KEY_SERVERURL, info.getValue("serverURL"));
		}
		saveManagerConfig();
	}

	public void modifySchedulerInfo(String oldAlias, String newAlias, OZAttributeList info) throws SchedulerException2 {
		// The last argument is true when oldAlias appears only in managerConfig and not in the
		// round-robin, such as an inactive alias.
		schedulerRoundRobin.modifySchedulerInfo(oldAlias, newAlias, info, isExitProperties(oldAlias));
		OZAttributeList temp[] = managerConfig.split();
		if(null != temp && 0 != temp.length) {
			for(OZAttributeList attr : temp){
				if(attr.getNamespace().equalsIgnoreCase(oldAlias)){
					// Old keys are removed before the new ones are put, so a rename leaves no
					// entries under the old alias.
					managerConfig.remove(oldAlias +"."+ KEY_ACTIVE);
					managerConfig.remove(oldAlias +"."+ KEY_MANAGER_IP);
					managerConfig.remove(oldAlias +"."+ KEY_MANAGER_PORT);
					managerConfig.remove(oldAlias +"."+ KEY_SERVERURL);
					break;
				}
			}
		}

		for(int i = 0; i < info.length(); i++){
			managerConfig.put(newAlias +"."+ KEY_ACTIVE, info.getValue("active"));
			managerConfig.put(newAlias +"."+ KEY_MANAGER_IP, info.getValue("html5manager_ip"));
			managerConfig.put(newAlias +"."+ KEY_MANAGER_PORT, info.getValue("html5manager_port"));
			managerConfig.put(newAlias +"."+ KEY_SERVERURL, info.getValue("serverURL"));
		}
		saveManagerConfig();
	}

	public void removeSchedulerInfo(String alias) throws SchedulerException2{
		// As with modify, the flag tells the round-robin whether the alias exists only as a saved,
		// unscheduled entry.
		schedulerRoundRobin.removeSchedulerInfo(alias, isExitProperties(alias));
		OZAttributeList temp[] = managerConfig.split();
		if(null != temp && 0 != temp.length) {
			for(OZAttributeList attr : temp){
				if(attr.getNamespace().equalsIgnoreCase(alias)){
					managerConfig.remove(alias +"."+ KEY_ACTIVE);
					managerConfig.remove(alias +"."+ KEY_MANAGER_IP);
					managerConfig.remove(alias +"."+ KEY_MANAGER_PORT);
					managerConfig.remove(alias +"."+ KEY_SERVERURL);
					break;
				}
			}
		}
		saveManagerConfig();
	}
	
	/**
	 * Returns true only when the round-robin has no entry for the alias but managerConfig has a
	 * namespace matching it, ignoring case.
	 */
	public boolean isExitProperties(String alias) throws SchedulerException2 {
		if(schedulerRoundRobin.getSchedulerInfo(alias, false) == null){
			OZAttributeList temp[] = managerConfig.split();
			if(null != temp || 0 > temp.length) {
				for(OZAttributeList attr : temp){
					if(attr.getNamespace().equalsIgnoreCase(alias)){
						return true;
					}
				}
			}
		} 
		return false;
	}


	public boolean getCheckerActive(){
		return checkerActive;
	}
	public int getInteval(){
		return interval;
	}
	public int getTimeout(){
		return timeout;
	}
	public int getRetry(){
		return retry;
	}

	/**
	 * Rewrites the manager file from current state; any exception, including I/O errors, becomes
	 * SchedulerException2 with code 27000009.
	 */
	private void saveManagerConfig() throws SchedulerException2{
		PrintWriter out = null;
		try {
			log.info("Start save properties...");
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(configurationFileName, false)));
			out.println("###");
			out.println("###    Configuraion of HTML5 Manager");
			out.println("###    Last Modified : " + new Date());
			out.println("###");
			out.println();
			// Scheduled entries are written first, always with the html5manager key names, so
			// legacy scheduler keys disappear after the first save.
			synchronized(schedulerRoundRobin){
				for(int i = 0; i < schedulerRoundRobin.getLength(); i++){
					SchedulerInfo info = schedulerRoundRobin.getSchedulerInfo(i);
					out.println(info.getAlias() +"." + KEY_MANAGER_IP +"="+ info.getHost());
					out.println(info.getAlias() +"." + KEY_MANAGER_PORT +"="+ info.getPort());
					out.println(info.getAlias() +"." + KEY_SERVERURL +"="+ info.getServerUrl());
					out.println(info.getAlias() +"." + KEY_ACTIVE +"="+ info.isActive());
					out.println();
				}
			}
			
			// Then aliases known only to managerConfig are written, for example inactive ones or
			// ones skipped for a missing host or port, so they survive the rewrite.
			OZAttributeList attrs[] = managerConfig.split();
			if(null != attrs || 0 > attrs.length) {
				for(int i = 0, end = attrs.length; i < end; i++) {
					String namespace = attrs[i].getNamespace();
					if(schedulerRoundRobin.getSchedulerInfo(namespace, false) == null){
						String Manager_ip = attrs[i].getValue(KEY_MANAGER_IP);
						String Manager_port = attrs[i].getValue(KEY_MANAGER_PORT);
						String serverUrl = attrs[i].getValue(KEY_SERVERURL);

						if(StringUtil2.isEmpty(serverUrl)) {
							serverUrl = "";
						}
						
						String active = attrs[i].getValue(KEY_ACTIVE);
						// A missing flag counts as active; any other text than "true", ignoring
						// case, is written as false.
						boolean isActive = (active == null) ? true : active.equalsIgnoreCase("true") ? true : false;
						out.println(namespace +"." + KEY_MANAGER_IP +"="+ Manager_ip);
						out.println(namespace +"." + KEY_MANAGER_PORT +"="+ Manager_port);
						out.println(namespace +"." + KEY_SERVERURL +"="+ serverUrl);
						out.println(namespace +"." + KEY_ACTIVE +"="+ isActive);
						out.println();
					}
				}
			}
			out.println("###    End.");
			out.flush();
			log.info("End save properties.");
		} catch (Exception e) {
			throw new SchedulerException2(27000009, "Fail to find html5manager configuration file. " + e.getMessage());
		} finally {
			if(out != null) out.close();
		}
	}
	
	/**
	 * Each alias becomes an entry only if it is active and has a non-empty host and port; other
	 * aliases stay in managerConfig but are not scheduled.
	 */
	private void buildSchedulerRoundRobin(OZAttributeList attrs) {
		OZAttributeList temp[] = attrs.split();
		if(null != temp && 0 != temp.length) {
			List list = new ArrayList();
			for(int i= 0, end = temp.length; i < end; i++) {
				String namespace = temp[i].getNamespace();
				String host = temp[i].getValue(KEY_MANAGER_IP);
				String port = temp[i].getValue(KEY_MANAGER_PORT);
				String serverUrl = temp[i].getValue(KEY_SERVERURL);

				if(StringUtil2.isEmpty(serverUrl)) {
					serverUrl = "";
				}

				String active = temp[i].getValue(KEY_ACTIVE);
				// After init this value is always "true" or "false"; null still counts as active
				// for lists from other sources.
				boolean isActive = (active == null) ? true : active.equalsIgnoreCase("true") ? true : false;
				if(isActive && !StringUtil2.isEmpty(host) && !StringUtil2.isEmpty(port)) {
					// A port that does not parse is passed with 9521 as the fallback to toInt.
					list.add(new SchedulerEntry(host, StringUtil2.toInt(port, 9521), namespace, serverUrl));
				}
			}
			schedulerRoundRobin = new SchedulerRoundRobin(list);
			// At the first init, weighted still holds its static starting value; applyHealthConfig
			// then sets the loaded one.
			schedulerRoundRobin.setWeightedRoundrobin(weighted);
		} else {
			// No aliases gives an empty round-robin instead of null, so later calls on it have an
			// object to work with.
			schedulerRoundRobin = new SchedulerRoundRobin(new ArrayList());
		}
	}
	
}
