package oz.framework.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC connection handed out by a connection pool, with the DB session id it was opened with and the
 * times the pool keeps of it.
 */
public class OZConnection {

    private final Connection connection;
    private final String sessionID;
    private final long creationTime;
    private long lastUsedTime;
    private boolean isBytes = false;

    public OZConnection(Connection connection, String sessionID) {
        this.connection = connection;
        this.sessionID = sessionID == null ? "" : sessionID;
        this.creationTime = System.currentTimeMillis();
        this.lastUsedTime = creationTime;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getSessionID() {
        return sessionID;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    /** Text columns of this connection are read as bytes (drivers whose strings can not be used as they are). */
    public void setIsBytes(boolean isBytes) {
        this.isBytes = isBytes;
    }

    public boolean getIsBytes() {
        return isBytes;
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    /** Rolls back the current transaction; a connection in auto-commit mode or a failure is left as it is. */
    public void rollback() {
        try {
            if (!connection.getAutoCommit()) connection.rollback();
        } catch (SQLException e) {
        }
    }

    public String toString() {
        return "OZConnection[" + sessionID + "]";
    }
}
