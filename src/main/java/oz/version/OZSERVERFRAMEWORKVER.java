package oz.version;

public class OZSERVERFRAMEWORKVER {
    public static final String MAJOR_VERSION = "8.0.0101";
    public static final String MINOR_VERSION = "20210825 20:00.00";
    public static String	LOG_VERSION = "oz80";
    public static String VER = MAJOR_VERSION + "." + MINOR_VERSION;

    public static String getLogVer() {
        return LOG_VERSION;
    }

    public static String getMajor() {
        return MAJOR_VERSION;
    }

    public static String getMinor() {
        return MINOR_VERSION;
    }

    /**
     * 현재 활성화된 서버의 버전을 반환한다.
     * @return 현재 버전 정보
     */
    public static String getVersion() {
        return VER;
    }

    /**
     * 부가적인 정보를 포함한 전체 버전 문자열을 얻는다.<br>
     * 
     * @return 현재 버전 정보
     */
    public static String getFullVersion() {
        return " OZServerFrameWork Version : " + VER;
    }

}
