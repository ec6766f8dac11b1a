/*
 * Stand-in for the Oracle driver's oracle.sql.CLOB. Its temporary LOB needs an Oracle server, so
 * this one is a java.sql.Clob made through the given connection's createClob(); open and close
 * keep nothing to release.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB implements Clob {

    public static final int DURATION_SESSION = 10;
    public static final int MODE_READWRITE = 1;

    private final Clob clob;

    private CLOB(Clob clob) {
        this.clob = clob;
    }

    /**
     * Here cache and duration are ignored and a plain connection Clob is made, unlike Oracle's
     * driver, which creates a temporary database LOB lasting that duration.
     */
    public static CLOB createTemporary(Connection connection, boolean cache, int duration) throws SQLException {
        return new CLOB(connection.createClob());
    }

    /**
     * Empty in this stub, unlike Oracle's driver, which opens the LOB in the given mode.
     */
    public void open(int mode) {
    }

    /**
     * Empty in this stub, unlike Oracle's driver, which closes an opened LOB.
     */
    public void close() {
    }

    public Writer getCharacterOutputStream() throws SQLException {
        return clob.setCharacterStream(1);
    }

    public long length() throws SQLException { return clob.length(); }
    public String getSubString(long pos, int length) throws SQLException { return clob.getSubString(pos, length); }
    public Reader getCharacterStream() throws SQLException { return clob.getCharacterStream(); }
    public InputStream getAsciiStream() throws SQLException { return clob.getAsciiStream(); }
    public long position(String searchstr, long start) throws SQLException { return clob.position(searchstr, start); }
    public long position(Clob searchstr, long start) throws SQLException { return clob.position(searchstr, start); }
    public int setString(long pos, String str) throws SQLException { return clob.setString(pos, str); }
    public int setString(long pos, String str, int offset, int len) throws SQLException { return clob.setString(pos, str, offset, len); }
    public OutputStream setAsciiStream(long pos) throws SQLException { return clob.setAsciiStream(pos); }
    public Writer setCharacterStream(long pos) throws SQLException { return clob.setCharacterStream(pos); }
    public void truncate(long len) throws SQLException { clob.truncate(len); }
    public void free() throws SQLException { clob.free(); }
    public Reader getCharacterStream(long pos, long length) throws SQLException { return clob.getCharacterStream(pos, length); }
}
