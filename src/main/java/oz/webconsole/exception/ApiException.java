/*
 * An exception carrying a numeric code and a message whose text is shortened at construction, with
 * both getMessage and toString returning that message passed through CPExceptionFactory.format.
 */
package oz.webconsole.exception;

import oz.framework.policy.CPExceptionFactory;

public class ApiException extends Exception {

    private String message = "";
    /**
     * Stays 0 when the one-argument constructor is used, so 0 means no code was supplied.
     */
    private int code = 0;

    public ApiException(String message) {
        this.message = message;
    }

    public ApiException(int code, String message) {
        this.code = code;
        // Only this constructor shortens the message; a null message throws NullPointerException
        // here because extractOrigin calls indexOf on it.
        this.message = extractOrigin(message);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return CPExceptionFactory.format(message) ;
    }

    @Override
    public String getMessage() {
        return CPExceptionFactory.format(message) ;
    }

    private static String httpPrefix = "http://";
    private static String httpsPrefix = "https://";
    private static String doubleSlash = "//";

    /**
     * If an http or https prefix appears after position 0, the search for "//" starts 8 characters
     * past that prefix's end; otherwise the first "//" is used. The text is cut before the "//"
     * when it is found after index 0, for example "abc//def" gives "abc".
     */
    public String extractOrigin(String uriString) {
        String newUriString = uriString;
        int beginIndex = 0;
        int endIndex = 0;
        if (uriString.indexOf(httpPrefix) > 0 || uriString.indexOf(httpsPrefix) > 0) {
            //http
            if (uriString.indexOf(httpPrefix) > 0) {
                beginIndex = uriString.indexOf(httpPrefix) + 8;
            } else {
                beginIndex = uriString.indexOf(httpsPrefix) + 8;
            }
            endIndex = uriString.indexOf(doubleSlash, beginIndex + 8);
        } else {
            endIndex = uriString.indexOf(doubleSlash);
        }

        if (endIndex > 0) {
            newUriString = uriString.substring(0, endIndex);
        }

        return newUriString;
    }
}
