package oz.framework.cp.io;

import java.io.IOException;

import oz.framework.cp.Crypto;

/**
 * The session block that every request and response carries after its class name.
 *
 * Wire layout (read and write keep this order):
 * <pre>
 *  int     CPYourVersion          protocol version of the sender (20201209 today)
 *  int     sessionID
 *  int     viewerType             1 viewer, 256 scheduler, 65280 server-side/admin, 0 other clients
 *  int     rViewerType            the viewer kind flag (ActiveX 1, Applet 256, ...), 0 if none
 *  String  userID
 *  boolean encrypted              true: the next two strings are Crypto.encrypt(...) of user and password
 *  String  user                   (encUser when encrypted)
 *  String  passwd                 (encPassword when encrypted)
 *  String  bornTime
 *  int     serverSessionTimeOut   HTTP session timeout in seconds, 0 if none
 *  String  processorID
 *  String  forceDebug             "forcedebug" turns on debug logging for the request
 * </pre>
 * Strings are OZDataOutputStream.writeString. The client IP is the server's own view and is not sent.
 */
public class Environment
{
    /** viewer type of a new Environment (the scheduler sets 256) */
    public static int s_viewer_type = 0;

    private int CPYourVersion = 20201209;
    private int sessionID = -1905;
    private int viewerType = s_viewer_type;
    private int rViewerType = 0;
    private String userID = "";
    private boolean encrypted = false;
    private String user = "";
    private String passwd = "";
    private String encUser = "";
    private String encPassword = "";
    private String bornTime = "";
    private int serverSessionTimeOut = 0;
    private String processorID = "";
    private String forceDebug = "";
    private String clientIP = null;

    public void read(OZDataInputStream in)
        throws IOException
    {
        CPYourVersion = in.readInt();
        sessionID = in.readInt();
        viewerType = in.readInt();
        rViewerType = in.readInt();
        userID = in.readString();
        encrypted = in.readBoolean();
        if(encrypted)
        {
            encUser = in.readString();
            encPassword = in.readString();
            try
            {
                user = Crypto.decryptUtf8(encUser, true);
                passwd = Crypto.decryptUtf8(encPassword, true);
            }
            catch(IllegalArgumentException e)
            {
                throw new IOException("Cannot decrypt the user or password of the request");
            }
        }
        else
        {
            user = in.readString();
            passwd = in.readString();
        }
        bornTime = in.readString();
        serverSessionTimeOut = in.readInt();
        processorID = in.readString();
        forceDebug = in.readString();
    }

    public void write(OZDataOutputStream out)
        throws IOException
    {
        out.writeInt(CPYourVersion);
        out.writeInt(sessionID);
        out.writeInt(viewerType);
        out.writeInt(rViewerType);
        out.writeString(userID);
        out.writeBoolean(encrypted);
        if(encrypted)
        {
            out.writeString(Crypto.encrypt(user == null ? "" : user));
            out.writeString(Crypto.encrypt(passwd == null ? "" : passwd));
        }
        else
        {
            out.writeString(user);
            out.writeString(passwd);
        }
        out.writeString(bornTime);
        out.writeInt(serverSessionTimeOut);
        out.writeString(processorID);
        out.writeString(forceDebug);
    }

    public int getCPYourVersion() { return CPYourVersion; }
    public void setCPYourVersion(int version) { CPYourVersion = version; }

    public int getSessionID() { return sessionID; }
    public void setSessionID(int sessionID) { this.sessionID = sessionID; }

    public int getViewerType() { return viewerType; }
    public void setViewerType(int viewerType) { this.viewerType = viewerType; }

    public int getRViewerType() { return rViewerType; }

    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }

    public boolean isEncrypted() { return encrypted; }
    public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }

    public String getPasswd() { return passwd; }
    public void setPasswd(String passwd) { this.passwd = passwd; }

    /** the user as it was received encrypted ("" if it was not) */
    public String getEncUser() { return encUser; }
    public void setEncUser(String encUser) { this.encUser = encUser; }

    /** the password as it was received encrypted ("" if it was not) */
    public String getEncPassword() { return encPassword; }
    public void setEncPassword(String encPassword) { this.encPassword = encPassword; }

    public void setBornTime(String bornTime) { this.bornTime = bornTime; }

    public int getServerSessionTimeOut() { return serverSessionTimeOut; }
    public void setServerSessionTimeOut(int timeOut) { serverSessionTimeOut = timeOut; }

    public String getProcessorID() { return processorID; }
    public void setProcessorID(String processorID) { this.processorID = processorID; }

    public String getForceDebug() { return forceDebug; }

    public String getClientIP() { return clientIP; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
}
