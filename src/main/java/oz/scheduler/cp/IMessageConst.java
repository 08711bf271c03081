/*
 * Holds the integer codes and string keys shared by the scheduler's communication layer as
 * compile-time constants. The first block, 6547 through 6554, is a run of protocol version
 * numbers. TCPMessageHandler rejects any incoming version below SCHEDULER_CP_OLD, and uses
 * SCHEDULER_CP as the version of an error reply sent before a request has supplied its own. The
 * other int fields are command codes in two ranges, 11 to 136 and 200 to 262, and the last three
 * fields are String keys. Because every field is a constant expression, Java copies its value into
 * each class that uses it, so a changed number takes effect only once those classes are
 * recompiled.
 */
package oz.scheduler.cp;

/**
 * As interface members, all fields here are public, static and final whether or not the modifiers
 * are written, so any implementing class can use the names unqualified; the interface declares no
 * methods.
 */
public interface IMessageConst {
	
	/**
	 * Lowest accepted protocol version: TCPMessageHandler.processRequest throws a
	 * SchedulerException for any four-byte version value below 6547, with the rest of the stream
	 * appended as text, so raising this number turns away clients that send lower values.
	 */
	public final static int SCHEDULER_CP_OLD					 = 6547;
	
	/**
	 * From here to SCHEDULER_CP_SERVERURL the values rise by exactly one per field, 6548 up to
	 * 6554, and none of them falls into the command code ranges below.
	 */
	public final static int SCHEDULER_CP_TASKRESULT				 = 6548;
	
	public final static int SCHEDULER_CP_TASKNAME 				 = 6549;
	
	public final static int SCHEDULER_CP_ERRORMESSAGE 			 = 6550;
	
	public final static int SCHEDULER_CP_SVGLICENSE	  			 = 6551;
	
	public final static int SCHEDULER_CP_VIEWERCNT	  			 = 6552;
	
	public final static int SCHEDULER_CP_SERVERLOG_LEVEL	     = 6553;
	
	/**
	 * Highest value in the version run; SCHEDULER_CP below is an alias for it rather than a
	 * separate number.
	 */
	public final static int SCHEDULER_CP_SERVERURL	 			 = 6554;
	
	/**
	 * Defined by reference rather than as a literal, so it always equals SCHEDULER_CP_SERVERURL
	 * (6554); processRequest starts its version variable with it, so an OZSCHDException reply sent
	 * before readMe has supplied a request version carries 6554, and pointing this alias at
	 * another field changes that default.
	 */
	public final static int SCHEDULER_CP 						 = SCHEDULER_CP_SERVERURL;
	

	/**
	 * Command codes start here, and declaration order is not numeric order: 100 and 101 are
	 * declared before 61 and 62, and 52 and 53 come after 82, so check the whole interface for
	 * collisions before choosing a value for a new code.
	 */
	public final static int GET_FILELIST		                 = 11;
	
	public final static int GET_PROGRAM_FILELIST                 = 12;
	
	public final static int GET_TASKINFOFILE                     = 13;
	
	public final static int GET_FILE							 = 14;
	
	public final static int GET_PROGRAM_FILE                     = 15;

	public final static int GET_TASKINFO                         = 16;
	
	public final static int GET_SCHEDULER_CONFIG                 = 17;
	
	public final static int REMOVE_DIRECTORY                     = 18;
	
	public final static int REMOVE_FILE                          = 19;
	
	public final static int REMOVE_PROGRAM_DIRECTORY             = 20;
	
	public final static int REMOVE_PROGRAM_FILE                  = 21;
	
	public final static int REMOVE_TASKINFO                      = 22;
	
	public final static int SET_TASKINFO                         = 23;
	
	public final static int GET_TASKINFOLIST                     = 24;
	
	public final static int CREAT_DIRECTORY                      = 25;
	
	public final static int CREAT_PROGRAM_DIRECTORY              = 26;
	
	public final static int SET_SCHEDULERCONFIG                  = 27;
	
	public final static int SET_TASKPAUSE                        = 28;
	
	/**
	 * SET_TASKRESUME takes 30 right after SET_TASKPAUSE at 28; no field in this interface holds
	 * 29.
	 */
	public final static int SET_TASKRESUME                       = 30;
	
	public final static int PUT_PROGRAM_FILE                     = 31;
	
	public final static int MAKE_PDF                             = 32;
	
	public final static int MAKE_PDF_POOLING                     = 33;
	
	public final static int LOGIN_SERVER                         = 34;
	
	public final static int GET_LOG_CONFIG                       = 35;
	
	public final static int SET_LOG_CONFIG                       = 36;
	
	public final static int GET_LOG_FILE                         = 37;
	
	public final static int GET_ODI_LIST      = 38;
	
	public final static int GET_REALTIME_LOG      = 39;
	
	public final static int MAKE_EXPORT           = 40;
	
	public final static int GET_DEFAULT_PARAM     = 41;
	
	public final static int GET_LOG_LIST          = 42;
	
	public final static int GET_MONLOG_LIST       = 43;
	
	public final static int GET_MONLOG_FILE       = 44;
	
	public final static int GET_RECENT_LOG        = 45;
	
	public final static int GET_MON_RECENT_LOG    = 46;
	
	public final static int GET_DIRECT_PRINT      = 47;
	
	/**
	 * PING at 51 leaves 48 to 50 without a field; 52 and 53 are taken further down by OLDOZSLIST
	 * and OZSCONV.
	 */
	public final static int PING                  = 51;
	

	/**
	 * These two codes, 100 and 101, are declared between the 51 block and the 61 block, well apart
	 * from their numeric neighbours at 110 and above.
	 */
	public final static int SCHEDULER_STOP                       = 100;
	
	public final static int SCHEDULER_RESTART                    = 101;
	
	/**
	 * The holiday lookups take 61 and 62; the holiday edit codes continue at 71 through 79, and 80
	 * onward resumes a general run up to 98.
	 */
	public final static int GET_TASKHOLIDAY                      = 61;
	
	public final static int GET_TASKHOLIDAYGROUP                 = 62;
	
	
	public final static int ADD_TASKHOLIDAY                      = 71;
	
	public final static int MODIFY_TASKHOLIDAY                   = 72;

	public final static int DELETE_TASKHOLIDAY                   = 73;
	
	public final static int ADD_TASKHOLIDAYGROUP                 = 74;

	public final static int MODIFY_TASKHOLIDAYGROUP              = 75;
	
	public final static int DELETE_TASKHOLIDAYGROUP              = 76;
	
	public final static int SET_TASKHOLIDAYGROUP_REF_ITEM        = 77;
	
	public final static int DELETE_TASKHOLIDAYGROUP_REF_ITEM     = 78;
	
	public final static int SAVE_TASKHOLIDAY                     = 79;
	
	public final static int GET_VERSIONS                         = 80;
	
	public final static int DIRECT_EXPORT_TASKRESULT             = 81;
	
	public final static int DIRECT_PRINT_TASKRESULT              = 82;
	
	/**
	 * These two fill 52 and 53, numerically right after PING even though they are declared after
	 * the 80s codes.
	 */
	public final static int OLDOZSLIST              = 52;
	
	public final static int OZSCONV              = 53;
	
	public final static int GET_S_RECENT_LOG_EX      = 83;
	
	public final static int GET_S_MON_RECENT_LOG_EX  = 84;
	
	public final static int GET_THREAD_DUMP       = 85;
	
	public final static int OZUDE_CLASSNAME_LIST  = 86;
	
	public final static int TASKGROUP_ADD            = 87;
	
	public final static int TASKGROUP_MODIFY         = 88;
	
	public final static int TASKGROUP_MODIFY_TASKID  = 89;
	
	public final static int TASKGROUP_DELETE         = 90;
	
	public final static int TASKGROUP_INFO           = 91;
	
	public final static int TASKGROUP_IN_GROUP       = 92;
	
	/**
	 * 93 is skipped between TASKGROUP_IN_GROUP at 92 and this code at 94; the run then continues
	 * without gaps to 98.
	 */
	public final static int TASK_ITEM_IN_GROUP       = 94;
	
	public final static int DIRECT_EXPORT_TASKRESULT_FAIL   = 95;
	
	public final static int TASKGROUP_COPY            = 96;
	
	public final static int TASKGROUP_COPY_TASKID     = 97;
	
	public final static int DIRECT_EXPORT_BYTE_ARRAY  = 98;
	
	
	/**
	 * Codes 110 through 136 form one unbroken run; each field below is the previous one plus one,
	 * ending at DIRECT_EXPORT_FILES.
	 */
	public final static int SVGVIEWER_NEWFRAME                   = 110;
	
	public final static int SVGVIEWER_CHECKSTATUS                = 111;
	
	public final static int SVGVIEWER_GETPAGE                    = 112;
	
	public final static int SVGVIEWER_REQUEST_EXPORT             = 113;
	
	/**
	 * Request, check and get codes are laid out as consecutive triples: 113 to 115 and 116 to 118
	 * here, then 122 to 124, 125 to 127 and 133 to 135 further down.
	 */
	public final static int SVGVIEWER_CHECK_EXPORT				 = 114;
	
	public final static int SVGVIEWER_GET_EXPORT				 = 115;
	
	public final static int SVGVIEWER_REQUEST_PRINT				 = 116;
	
	public final static int SVGVIEWER_CHECK_PRINT				 = 117;
	
	public final static int SVGVIEWER_GET_PRINT					 = 118;
	
	public final static int SVGVIEWER_GET_PROPERTY				 = 119;
	
	public final static int SVGVIEWER_SET_PROPERTY				 = 120;
	
	public final static int GET_LICENSE_INFO	                 = 121;
	
	public final static int REQUEST_SCHEDULER_PRINT				 = 122;
	
	public final static int CHECK_SCHEDULER_PRINT				 = 123;
	
	public final static int GET_SCHEDULER_PRINT					 = 124;
	
	public final static int REQUEST_SCHEDULER_EXPORT			 = 125;
	
	public final static int CHECK_SCHEDULER_EXPORT				 = 126;
	
	public final static int GET_SCHEDULER_EXPORT				 = 127;
	
	public final static int SVGVIEWER_GETMHTPAGE			     = 128;
	
	public final static int SVGVIEWER_GETIMAGE					 = 129;
	
	public final static int SVGVIEWER_GETPDFPAGE				 = 130;
	
	public final static int GET_TASKWAITTIME					 = 131;
	
	public final static int GET_TASK_WAIT_COUNT					 = 132;
	
	public final static int REQUEST_SCHEDULER_REFLECT			 = 133;
	
	public final static int CHECK_SCHEDULER_REFLECT				 = 134;
	
	public final static int GET_SCHEDULER_REFLECT				 = 135;
	
	public final static int DIRECT_EXPORT_FILES					 = 136;
	
	
	
	/**new console message**/
	
	public final static int CONSOLE_SCHEDULER_INFO               = 200;
	
	/**
	 * The console codes begin with CONSOLE_SCHEDULER_INFO at 200 just above and run without a gap
	 * to 262, so 263 is the next free console value.
	 */
	public final static int CONSOLE_SCHEDULER_LICENSE            = 201;
	
	public final static int CONSOLE_SCHEDULER_HTML5     	       = 202;

	public final static int CONSOLE_SCHEDULER_HTML5_SET          = 203;

	public final static int CONSOLE_SCHEDULER_TASKCONVERT_OZSLIST= 204;
	
	public final static int CONSOLE_SCHEDULER_TASK_CONVERT       = 205;
	
	public final static int CONSOLE_SCHEDULER_TASKLIST           = 206;
	
	public final static int CONSOLE_SCHEDULER_TASK_REMOVE        = 207;
	
	public final static int CONSOLE_SCHEDULER_TASK_PAUSE         = 208;
	
	public final static int CONSOLE_SCHEDULER_TASKGROUP          = 209;
	
	public final static int CONSOLE_SCHEDULER_TASKGROUP_ADD      = 210;
	
	public final static int CONSOLE_SCHEDULER_TASKGROUP_MODIFY   = 211;
	
	public final static int CONSOLE_SCHEDULER_TASKGROUP_REMOVE   = 212;
	
	public final static int CONSOLE_SCHEDULER_TASK_MOVE          = 213;
	
	public final static int CONSOLE_SCHEDULER_TASK_COPY          = 214;
	
	public final static int CONSOLE_SCHEDULER_PARAMETER_UDE      = 215;
	
	public final static int CONSOLE_SCHEDULER_CONFIG             = 216;
	
	public final static int CONSOLE_SCHEDULER_CONFIG_MODIFY      = 217;
	
	public final static int CONSOLE_SCHEDULER_MONITOR            = 218;
	
	public final static int CONSOLE_SCHEDULER_MONITOR_MODIFY     = 219;
	
	public final static int CONSOLE_SCHEDULER_LOG                = 220;
	
	public final static int CONSOLE_SCHEDULER_LOG_MODIFY         = 221;
	
	public final static int CONSOLE_SCHEDULER_EXPORT_FILE        = 222;
	
	public final static int CONSOLE_SCHEDULER_EXTERNAL_FILE      = 223;
	
	public final static int CONSOLE_SCHEDULER_CATEGORY           = 224;
	
	public final static int CONSOLE_SCHEDULER_EXPORT_FILE_DELETE = 225;
	
	public final static int CONSOLE_SCHEDULER_EXPORT_FILE_DOWNLOAD = 226;
	
	public final static int CONSOLE_SCHEDULER_EXTERNAL_FILE_DELETE = 227;
	
	public final static int CONSOLE_SCHEDULER_EXTERNAL_FILE_ADD = 228;
	
	public final static int CONSOLE_SCHEDULER_CATEGORY_ADD      = 229;
	
	public final static int CONSOLE_SCHEDULER_CATEGORY_DELETE   = 230;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY      = 231;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_ADD  = 232;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_MODIFY   = 233;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_DELETE   = 234;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_GROUP    = 235;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_GROUP_ADD = 236;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_GROUP_MODIFY = 237;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_GROUP_DELETE = 238;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_LIST       = 239;
	
	public final static int CONSOLE_SCHEDULER_HOLIDAY_GROUP_LIST       = 240;
	
	public final static int CONSOLE_SCHEDULER_TASK       = 241;
	
	public final static int CONSOLE_SCHEDULER_TASK_ADD       = 242;
	
	public final static int CONSOLE_SCHEDULER_TASK_MODIFY       = 243;
	
	public final static int CONSOLE_SCHEDULER_TASKGROUP_COPY       = 244;
	
	public final static int CONSOLE_SCHEDULER_TASKGROUP_MOVE       = 245;
	
	public final static int CONSOLE_SCHEDULER_TASK_RESULT       = 246;
	
	public final static int CONSOLE_SCHEDULER_TASK_RESULT_DOWNLOAD       = 247;
	
	public final static int CONSOLE_SCHEDULER_TASK_RESUME       = 248;

	
	public final static int CONSOLE_SCHEDULER_TASK_HOLIDAY_LIST = 249;
	
	public final static int CONSOLE_SCHEDULER_TASK_HOLIDAY_GROUP_ITEM_MODIFY = 250;
	
	public final static int CONSOLE_SCHEDULER_CATEGORY_LIST       = 251;
	
	
    public final static int CONSOLE_SCHEDULER_LOG_FILE     = 252;
    
    public final static int CONSOLE_SCHEDULER_LOG_FILE_LIST = 253;
    
    public final static int CONSOLE_SCHEDULER_MONITOR_FILE      = 254;
    
    public final static int CONSOLE_SCHEDULER_MONITOR_FILE_LIST = 255;
    
    public final static int CONSOLE_SCHEDULER_THREAD_DUMP       = 256;

    public final static int CONSOLE_SCHEDULER_LOG_RECENT        = 257;
    
    public final static int CONSOLE_SCHEDULER_MONITOR_RECENT    = 258;
    
    public final static int CONSOLE_SCHEDULER_THREAD            = 259;
    
    public final static int CONSOLE_SCHEDULER_HEAP              = 260;
    
    public final static int CONSOLE_SCHEDULER_HEAP_SUMMARY          = 261;
    
    /**
     * 262 is the highest command code in the interface; only the 65xx version numbers lie above
     * it.
     */
    public final static int CONSOLE_SCHEDULER_HEAP_DUMP          = 262;
	
       

	
	
	/******serverloglevel******/
	
	public final static String SERVERLOG_LEVEL        = "global.serverloglevel";
	
	/**
	 * FORCEDEBUG and DEBUG hold the same letters in different case, so a String.equals comparison
	 * tells them apart while equalsIgnoreCase would not.
	 */
	public final static String FORCEDEBUG             = "forcedebug";
	
	public final static String DEBUG                  = "FORCEDEBUG";
	
}
