/*
 * Keeps a ring-buffer message queue in two database tables. One queue_space row per table space
 * holds head, tail, capacity, length, the suspension flag and the hold timeout, and message_queue
 * holds one row per queued message, keyed by table space and sequence number. acquireLock opens a
 * dedicated connection with auto-commit off, locks the queue_space row with select for update and
 * loads its values into the inherited queue fields. The add, hold, restore, remove, cancel and
 * contains methods then run on that same connection, so their work joins one transaction, which
 * releaseLock commits and cancelLock rolls back. getContents, getQueueContents and
 * getQueueProperties use a short-lived connection of their own and need no lock.
 */
package com.milavel.himalaya.service.message;

import com.milavel.cistern.ConnectionDelegate;
import com.milavel.cistern.ConnectionManager;
import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <meta name="utm:description" content="Message storage that keeps messages in database tables." />
 */
public class DatabaseMessageStorage extends MessageStorage
{
//  --------------------------------------------------------------------------
// //     Static Constants
// ////     --------------------------------------------------------------------------
//  Constants
  protected static final String           DRIVER                                        = "driver";
  /**
   * Keys read from the connection properties bundle by readConnectionProperties. The url and
   * database values are joined to form the JDBC connection string.
   */
  protected static final String           URL                                           = "url";
  protected static final String           DATABASE                                      = "database";
  protected static final String           SCHEMA                                        = "schema";
  protected static final String           USER                                          = "user";
  protected static final String           PASSWORD                                      = "password";

  // QUEUE_SPACE table schema
  protected static final String           QUEUE_SPACE_TABLE                             = "queue_space";
  /**
   * Columns of the queue_space table, which has one row per table space identifier.
   * is_suspended_flag holds 'Y' or 'N', as written by acquireLock's insert and by
   * updateQueueSpace.
   */
  protected static final String           TABLE_SPACE_ID_COLUMN                         = "table_space_id";
  protected static final String           QUEUE_HEAD_COLUMN                             = "queue_head";
  protected static final String           QUEUE_TAIL_COLUMN                             = "queue_tail";
  protected static final String           QUEUE_MAX_COLUMN                              = "queue_max";
  protected static final String           QUEUE_LENGTH_COLUMN                           = "queue_length";
  protected static final String           IS_SUSPENDED_FLAG_COLUMN                      = "is_suspended_flag";
  protected static final String           HOLD_TIMEOUT_COLUMN                           = "hold_timeout";

  /**
   * Columns of the message_queue table. A row is unheld while hold_timestamp is null, and
   * message_sequence_number is the ring-buffer slot that addMessage gave the row.
   */
  protected static final String MESSAGE_QUEUE_TABLE = "message_queue";
  protected static final String MESSAGE_SEQUENCE_NUMBER_COLUMN = "message_sequence_number";
  protected static final String HOLD_TIMESTAMP_COLUMN = "hold_timestamp";
  protected static final String DOCUMENT_ID_COLUMN = "document_id";
  protected static final String EVENT_ID_COLUMN = "event_id";
  protected static final String WORKFLOW_ID_COLUMN = "workflow_id";
  protected static final String SENDER_ID_COLUMN = "sender_id";
  protected static final String MESSAGE_TIME_COLUMN = "message_time";
  protected static final String PROPERTIES_COLUMN = "message_properties";


  /**
   * Column list shared by several message reads. It ends with " from ", so callers append schema,
   * a dot and the table name, and rows are then read back by column name.
   */
  protected static final String SELECT_FROM_MESSAGE_QUEUE_SQL = "select "+TABLE_SPACE_ID_COLUMN+", "+
                                                               MESSAGE_SEQUENCE_NUMBER_COLUMN+", "+
                                                               HOLD_TIMESTAMP_COLUMN+", "+
                                                               DOCUMENT_ID_COLUMN+", "+
                                                               EVENT_ID_COLUMN+", "+
                                                               WORKFLOW_ID_COLUMN+", "+
                                                               SENDER_ID_COLUMN+", "+
                                                               MESSAGE_TIME_COLUMN+", "+
                                                               PROPERTIES_COLUMN+" from ";
  /**
   * Same prefix pattern for the queue_space row. acquireLock appends " for update" to it and
   * getQueueProperties uses it without that clause.
   */
  protected static final String SELECT_FROM_QUEUE_SPACE_SQL="select "+TABLE_SPACE_ID_COLUMN+", "+QUEUE_HEAD_COLUMN+", "+QUEUE_TAIL_COLUMN+", "+QUEUE_MAX_COLUMN+", "+QUEUE_LENGTH_COLUMN+", "+IS_SUSPENDED_FLAG_COLUMN+", "+HOLD_TIMEOUT_COLUMN+
                                                            " from ";
//  --------------------------------------------------------------------------
// //     Instance Variables
// ////     --------------------------------------------------------------------------
//  Members

/**
 * The dedicated connection to be used for this queue
*/
  Connection dedicatedConnection = null;

  /**
   * Snapshot of the queue fields as last read by acquireLock or last written by updateQueueSpace.
   * updateQueueSpace compares against it and issues no update when all five values still match.
   */
  private int                             lastSavedHead                                 = 0;
  private int                             lastSavedTail                                 = 0;
  private boolean                         lastSavedIsSuspended                          = false;
  private int                             lastSavedLength                               = 0;
  private long                            lastSavedTimeout                              = 0;


/**
 * the driver
*/
  private String                          driver                                        = null;
/**
 * the URL
*/
  private String                          url                                           = null;
/**
 * the database
*/
  private String                          database                                      = null;
/**
 * the schema
*/
  private String                          schema                                        = null;
/**
 * the user
*/
  private String                          user                                          = null;
/**
 * the password
*/
  private String                          password                                      = null;

  /**
   * Value of table_space_id that scopes every query, so several queues can share both tables. It
   * is always bound as a parameter and never concatenated into the SQL text.
   */
  private String tableSpaceIdentifier = null;
//  --------------------------------------------------------------------------
// //     Constructors
// ////     --------------------------------------------------------------------------
  
/**
 * Creates a message storage instance using the default table space id and default message window size, retrieved from property
 * {@literal}properties.identity
*/
  public DatabaseMessageStorage()
                     throws IOException
  {
    super();
    java.util.ResourceBundle props = null;
    // Any failure to load the identity bundle through PreferenceClassLoader, such as a missing
    // bundle, falls back to properties.service, whose table.space.id then names the queue.
    try
    {
      props = java.util.ResourceBundle.getBundle("properties.identity", java.util.Locale.getDefault(), new com.milavel.tugboat.PreferenceClassLoader()   );
    }
    catch (Exception ex)
    {
      props = java.util.ResourceBundle.getBundle("properties.service", java.util.Locale.getDefault(), new com.milavel.tugboat.PreferenceClassLoader()   );
    }
    // ResourceBundle.getString throws MissingResourceException if the key is absent from whichever
    // bundle loaded, and that exception is outside the try above.
    tableSpaceIdentifier = props.getString("table.space.id");
    // Connection settings for this constructor and the next always come from
    // properties.DatabaseMessageStorage; only the protected constructor takes another bundle name.
    readConnectionProperties("properties.DatabaseMessageStorage");
  }

/**
 * Creates a message storage instance using the provided name for table space id, and the provided message window size
 * @param name the provided name for table space id
*/
  public DatabaseMessageStorage(String name, int localSize)
                     throws IOException
  {
    // localSize goes to the superclass as the message window size, and name becomes the table
    // space id directly, with no bundle lookup.
    super(localSize);
    tableSpaceIdentifier = name;
    readConnectionProperties("properties.DatabaseMessageStorage");
  }

/**
 * Creates a message storage instance using the provided table space id and the provided message window size,
 * and reads the connection properties from the specified file
 * @param tableSpaceId the table space id
 * @param windowSize the message window size
 * @param propertiesFileName the properties file name
*/
  protected DatabaseMessageStorage(String tableSpaceId, int windowSize, String propertiesFileName)
                     throws IOException
  {
    super(windowSize);
    tableSpaceIdentifier = tableSpaceId;
    // Lets a subclass read connection settings from a different bundle, which must contain all six
    // keys.
    readConnectionProperties(propertiesFileName);
  }
  
  
  @Override   // AbstractQueue
  public void clearAllMessages() throws IOException
  {
    
  }

/**
 * Acquire the queue lock
*/
  @Override   // MessageStorage
  public void acquireLock()
          throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // Calling acquireLock again before releaseLock or cancelLock fails, because newConnection
      // refuses to replace a dedicated connection that is still open. The catch below wraps that
      // RuntimeException in HotPotato.
      StringBuffer sql = new StringBuffer();
      sql.append(SELECT_FROM_QUEUE_SPACE_SQL);
      sql.append(schema);
      sql.append(".");
      sql.append(QUEUE_SPACE_TABLE);
      sql.append(" where ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      sql.append(" for update");
      
      // QUESTION:
      // The query in the previous line uses the "for update" clause to get a database lock; why use both a database lock and a DB transaction?
      // Is the lock a database shared lock or some java lock or both?
      
      cn = newConnection();
      // With auto-commit off, the row lock from select for update lasts until releaseLock commits
      // or cancelLock rolls back. With auto-commit on, the lock would end as soon as the select
      // finished, and each later statement on this connection would commit on its own.
      cn.setAutoCommit(false);
      ps = cn.prepareStatement(sql.toString());
      ps.setString(1, tableSpaceIdentifier);
      rs = ps.executeQuery();
      // No row means this table space has not been used yet. A default row is inserted from the
      // inherited head, tail, size, length and timeout, with the suspension flag set to 'N'.
      if (!rs.next())
      {
        // if first time for TableSpaceId => insert table_space_id(required) & default values for
        // QUEUE_SPACE_TABLE record
        PreparedStatement insertStatement = null;
        sql.setLength(0);
        sql.append("insert into ");
        sql.append(schema);
        sql.append(".");
        sql.append(QUEUE_SPACE_TABLE);
        sql.append(" (");
        sql.append(QUEUE_HEAD_COLUMN);
        sql.append(",");
        sql.append(QUEUE_TAIL_COLUMN);
        sql.append(",");
        sql.append(QUEUE_MAX_COLUMN);
        sql.append(",");
        sql.append(QUEUE_LENGTH_COLUMN);
        sql.append(",");
        sql.append(IS_SUSPENDED_FLAG_COLUMN);
        sql.append(",");
        sql.append(TABLE_SPACE_ID_COLUMN);
        sql.append(",");
        sql.append(HOLD_TIMEOUT_COLUMN);
        // Placeholder order differs from column order: the suspension flag is the literal 'N' in
        // the fifth column, so parameter 5 binds table_space_id and parameter 6 binds
        // hold_timeout.
        sql.append(") values(?,?,?,?,'N',?,?)");

        // Holds the insert failure, if there is one, so it can be reported as the cause if the
        // re-read below also finds no row.
        HotPotato tableEx = null;
        try
        {
          insertStatement = cn.prepareStatement(sql.toString());
          insertStatement.setInt(1, head);
          insertStatement.setInt(2, tail);
          insertStatement.setInt(3, size);
          insertStatement.setInt(4, length);
          insertStatement.setString(5, tableSpaceIdentifier);
          insertStatement.setLong(6, timeout);
          isSuspended=false;
          insertStatement.executeUpdate();
          insertStatement.close();
          // The commit makes the new row visible to other processes. The select run again below
          // starts a new transaction on this connection and takes the row lock.
          cn.commit();
        }
        catch (SQLException ex)
        {
          // An insert failure, for example another process inserting the same table space row
          // first, is not thrown here; the re-read below decides the outcome.
          tableEx = new HotPotato(ex);
          insertStatement.close();
        }
        rs.close();
        // Re-running the same prepared statement reuses the table space id already bound to it.
        rs = ps.executeQuery();
        
        // Check again if the value has been inserted into the table (by another processor)
        if (!rs.next())
        {
          throw new HotPotato("no queue space entry available to lock, default insert was attempted.", tableEx);
        }
      }
      // update queue_space variables for TableSpaceId from the row found, whoever inserted it
      head =  rs.getInt(QUEUE_HEAD_COLUMN );
      tail =  rs.getInt(QUEUE_TAIL_COLUMN);
      size =  rs.getInt(QUEUE_MAX_COLUMN);
      // Only the exact value 'Y' means suspended; 'N', null or any other value reads as not
      // suspended.
      if ("Y".equals(rs.getString(IS_SUSPENDED_FLAG_COLUMN)))
      {
        isSuspended = true;
      }
      else
      {
        isSuspended = false;
      }
      length = rs.getInt(QUEUE_LENGTH_COLUMN);
      timeout =  rs.getLong(HOLD_TIMEOUT_COLUMN);
      // Snapshot taken at lock time. If nothing changes before updateQueueSpace is called, that
      // method writes nothing.
      lastSavedHead = head;
      lastSavedTail = tail;
      lastSavedIsSuspended = isSuspended;
      lastSavedLength = length;
      lastSavedTimeout = timeout;
    }
    catch (Exception e)
    {
      // Every failure, including SQL errors and the already-in-use RuntimeException, leaves as
      // HotPotato. The dedicated connection stays open, so newConnection refuses the next
      // acquireLock until releaseLock or cancelLock closes it.
      throw new HotPotato(e);
    }
    finally
    {
      // Only the result set and the statement are closed here. The connection stays open because
      // later calls reach it through getConnection.
      try
      {
        rs.close();
      }
      catch (Exception ignored)
      {
      }
      try
      {
        ps.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }

/**
 * Release the queue lock
*/
  @Override   // MessageStorage
  public void releaseLock()
          throws IOException
  {
    Connection cn = null;
    try
    {
      // getConnection returns the connection opened by acquireLock. Before any acquireLock it is
      // null, and the resulting NullPointerException is wrapped in HotPotato.
      cn = getConnection();
      // The commit makes every insert, delete, hold change and queue_space update since
      // acquireLock permanent, and it releases the queue_space row lock.
      cn.commit();
      cn.setAutoCommit(true);
    }
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        // Closing marks the dedicated connection closed, which lets newConnection open a fresh one
        // at the next acquireLock. The field still refers to the closed object.
        cn.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }

/**
 * The method is called in order to discard the changes to the queue storage (head, tail, length, etc...). The
 * changes are discarded because of an exception.
*/
  @Override   // MessageStorage
  public void cancelLock()
          throws IOException
  {
    Connection cn = null;
    try
    {
      cn = getConnection();
      // The rollback discards every statement since the last commit on this connection and
      // releases the row lock. The in-memory head, tail and length are not reset here; the next
      // acquireLock reloads them from the table.
      cn.rollback();
      cn.setAutoCommit(true);
      cn.close();
    }
    catch (Exception ex)
    {
      throw new HotPotato(ex);
    }
    finally
    {
      try
      {
        cn.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }
  

/**
 * The contains method should be invoked each time a message is received by a service
 * invoker. Before placing the message on the queue, the
 * messageStorage should be queried to confirm that the message is not already in process.
 * A message counts as contained when it is on the queue and not held.
*/
  @Override   // AbstractQueue
  public boolean contains(Message m)
           throws IOException
  {
    boolean isContained = false;
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // Runs on the dedicated connection, so it sees this transaction's uncommitted inserts and
      // works only between acquireLock and releaseLock.
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.append(SELECT_FROM_MESSAGE_QUEUE_SQL);
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" where ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      sql.append(" and ");
      sql.append(DOCUMENT_ID_COLUMN);
      sql.append("=?");
      sql.append(" and ");
      sql.append(EVENT_ID_COLUMN);
      sql.append("=?");
      sql.append(" and ");
      sql.append(WORKFLOW_ID_COLUMN);
      // A SQL comparison with null is never true, so a message without a workflow id has to be
      // matched with "is null". That branch leaves one placeholder fewer, and the binding below
      // mirrors it by setting parameter 4 only when the workflow id is non-null.
      if (m.getWorkflowId() != null)
      {
        sql.append("=?");
      }
      else
      {
        sql.append(" is null");
      }
      sql.append(" and ");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      sql.append(" is null");

      ps = cn.prepareStatement(sql.toString());
      ps.setString(1, tableSpaceIdentifier);
      ps.setString(2, m.getDocumentId());
      ps.setInt(3, m.getEventId());
      if (m.getWorkflowId() != null)
      {
        ps.setString(4, m.getWorkflowId());
      }
      rs = ps.executeQuery();
      // A single matching row is enough; further duplicates are not counted.
      if (rs.next())
      {
        isContained = true;
      }
    }
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored)
      {
      }
      try
      {
        ps.close();
      }
      catch (Exception ignored)
      {
      }
    }
    return isContained;
  }

/**
 * find next messages from queue space
*/
  @Override   // MessageStorage
  protected List findNextMessage(int virtualHead, int end, int maxPullSize, boolean excludeHolds)
                 throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    List indexes = new ArrayList();

    try
    {
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      // The comment text is an optimizer hint naming the primary-key index message_queue_PK; a
      // database that does not recognise it treats it as an ordinary comment. The query has no
      // order by clause, so the sequence numbers come back in whatever order the database returns
      // them.
      sql.append("select /*+ INDEX(");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" ");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append("_PK) */ ");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      sql.append(" from ");
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" where ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      sql.append(" and ");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      sql.append(">=?");
      sql.append(" and ");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      // The range is half-open: virtualHead=5 and end=9 match sequence numbers 5, 6, 7 and 8. A
      // range whose end is at or below virtualHead matches nothing here.
      sql.append("<?");
      // With excludeHolds false, held rows are returned as well.
      if (excludeHolds)
      {
        sql.append(" and ");
        sql.append(HOLD_TIMESTAMP_COLUMN);
        sql.append(" is null");
      }
      ps = cn.prepareStatement(sql.toString());
      ps.setString(1, tableSpaceIdentifier);
      ps.setInt(2, virtualHead);
      ps.setInt(3, end);
      rs = ps.executeQuery();
      int count = 0;
      // Reading stops at maxPullSize entries even if more rows match. With the range above and
      // maxPullSize 2, only the first two rows delivered are kept, and a maxPullSize of zero or
      // less gives an empty list.
      while ((rs.next()) && (count < maxPullSize))
      {
        // The sequence number is fetched as a string and parsed. A non-numeric value would fail
        // with NumberFormatException, which is wrapped in HotPotato.
        String nextIndexAsString = rs.getString(1);
        int tempInt = Integer.parseInt(nextIndexAsString);
        Integer index = new Integer(tempInt);
        indexes.add(index);
        count++;
      }
    }
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored)
      {
      }
      try
      {
        ps.close();
      }
      catch (Exception ignored) 
      {
      }
    }
    return indexes;
  }

/**
 * Set the hold timestamp on the provided messages.
*/
  @Override   // MessageStorage
  protected List holdMessage(List messageIds)
         throws IOException
  {
    Connection cn = null;
    PreparedStatement selectStatement = null;
    PreparedStatement updateStatement = null;
    ResultSet rs = null;
    List messageStorageUnits = new ArrayList();
    int indexListSize = messageIds.size();
    // An empty id list returns an empty list without touching the database, which also avoids
    // building an empty "in ()" list.
    if (indexListSize > 0)
    {
      try
      {
        cn = getConnection();
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(" where ");
        whereClause.append(TABLE_SPACE_ID_COLUMN);
        whereClause.append("=?");
        whereClause.append(" and (");
        int i = 0;
        // Ids are split into in-lists of at most 1000 placeholders joined by "or", since Oracle
        // rejects longer in-lists. For example, 2500 ids give three lists of 1000, 1000 and 500.
        while (i < indexListSize)
        {
          whereClause.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
          whereClause.append(" in (");
          int maxInList = 0;
          while ((maxInList < 1000) && (i < indexListSize))
          {
            whereClause.append("?,");
            maxInList++;
            i++;
          }
          // Drops the trailing comma after the last placeholder of the current list.
          whereClause.deleteCharAt(whereClause.length() - 1);
          whereClause.append(") or ");
        }
        // Removes the final " or " (four characters) left after the last list, then closes the
        // parenthesis opened after "table_space_id=?".
        whereClause.delete(whereClause.length() - 4, whereClause.length());
        whereClause.append(")");
        StringBuffer sql = new StringBuffer();
        // The column list is written out literally but is the same as
        // SELECT_FROM_MESSAGE_QUEUE_SQL.
        sql.append(
          "select table_space_id, message_sequence_number, hold_timestamp, document_id, event_id, workflow_id, sender_id, message_time, message_properties from ");
        sql.append(schema);
        sql.append(".");
        sql.append(MESSAGE_QUEUE_TABLE);
        sql.append(whereClause);

        selectStatement = cn.prepareStatement(sql.toString());
        selectStatement.setString(1, tableSpaceIdentifier);
        // In the select, the table space id is parameter 1 and the ids start at 2. The update
        // below shifts everything by one because the hold time takes parameter 1.
        int stmtIndex = 2;
        for (i = 0; i < indexListSize; i++)
        {
          selectStatement.setInt(stmtIndex, ((Integer) messageIds.get(i)).intValue());
          stmtIndex++;
        }
        rs = selectStatement.executeQuery();
        // Truncates to whole seconds, so 123456 ms becomes 123000. The same value goes into the
        // column and into every returned MessageStorageUnit, so restore and removeMessage can
        // later match the row by equality.
        Timestamp holdTime = new Timestamp(System.currentTimeMillis()/1000 * 1000L);
        // Rows are read before the update, so the hold_timestamp read here is the previous value.
        // Ids with no row are simply absent from the returned list, and rows that are already held
        // are not filtered out.
        while (rs.next())
        {
          int messageId = rs.getInt(MESSAGE_SEQUENCE_NUMBER_COLUMN);
          String documentId = rs.getString(DOCUMENT_ID_COLUMN);
          String sender = rs.getString(SENDER_ID_COLUMN);
          int eventId = rs.getInt(EVENT_ID_COLUMN);
          Timestamp arrivalTime = rs.getTimestamp(MESSAGE_TIME_COLUMN);
          String workflow = rs.getString(WORKFLOW_ID_COLUMN);
          Clob c = rs.getClob(PROPERTIES_COLUMN);
          Message message=null;
          // Error and system-failure events use the five-argument constructor and all others use
          // the four-argument one. The same split appears in every read method; this one tests
          // with Message.isError and Message.isSystemFailure instead of comparing against the
          // constants.
          if (Message.isError(eventId)||Message.isSystemFailure(eventId))
          {
              message = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow,null);
          }
          else
          {
              message = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow);
          }
          // A null CLOB leaves the message's properties as the constructor set them. Otherwise the
          // CLOB's ASCII stream is read into the message and then closed.
          if (c!=null)
          {
              InputStream properties = c.getAsciiStream();
              message.setProperties(properties);
              properties.close();
          }
          messageStorageUnits.add(new MessageStorageUnit(messageId, message, arrivalTime, holdTime));
        }
        sql.setLength(0);
        sql.append("update ");
        sql.append(schema);
        sql.append(".");
        sql.append(MESSAGE_QUEUE_TABLE);
        sql.append(" set ");
        sql.append(HOLD_TIMESTAMP_COLUMN);
        sql.append("=? ");
        // The update reuses the exact where clause, so it stamps the same rows the select just
        // read.
        sql.append(whereClause);
        updateStatement = cn.prepareStatement(sql.toString());
        updateStatement.setTimestamp(1, holdTime);
        updateStatement.setString(2, tableSpaceIdentifier);

        stmtIndex = 3;
        for (i = 0; i < indexListSize; i++)
        {
          updateStatement.setInt(stmtIndex, ((Integer) messageIds.get(i)).intValue());
          stmtIndex++;
        }
        // The holds stay inside the locked transaction until releaseLock commits them.
        updateStatement.execute();
        updateStatement.close();
      }
      catch (Exception e)
      {
        throw new HotPotato(e);
      }
      finally
      {
        try
        {
          updateStatement.close();
        }
        catch (Exception ignored){}
        try
        {
          rs.close();
        }
        catch (Exception ignored){}
        try
        {
          selectStatement.close();
        }
        catch (Exception ignored){}
      }
    }
    return messageStorageUnits;
  }

/**
 * Get the messages in the queue
*/
  @Override   // AbstractQueue
  public List getContents()
                   throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    List l = null;
    try
    {
      // Uses a connection from disposableConnection rather than the dedicated one, so it works
      // without acquireLock. The finally block closes that connection.
      cn = disposableConnection();
      StringBuffer sql = new StringBuffer();
      sql.append(SELECT_FROM_MESSAGE_QUEUE_SQL);
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" where ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      // No hold filter and no ordering: held and unheld messages alike are returned in whatever
      // order the database produces.
      ps = cn.prepareStatement(sql.toString());
      ps.setString(1, tableSpaceIdentifier);
      rs = ps.executeQuery();
      l = new ArrayList();
      Message m=null;
      while (rs.next())
      {
        String documentId = rs.getString(DOCUMENT_ID_COLUMN);
        String sender = rs.getString(SENDER_ID_COLUMN);
        int eventId = rs.getInt(EVENT_ID_COLUMN);
        String workflow = rs.getString(WORKFLOW_ID_COLUMN);
        Clob c = rs.getClob(PROPERTIES_COLUMN);
        // SYSTEM_FAILURE and ERROR take the constructor with an exception argument.
        if ((eventId == Message.SYSTEM_FAILURE)||(eventId == Message.ERROR))
        {
            m = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow,null);
        }
        else
        {
            m = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow);
        }
        if (c!=null)
        {
            InputStream properties = c.getAsciiStream();
            m.setProperties(properties);
            properties.close();
        }
        l.add(m);
      }
    } 
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored) {}
      try
      {
        ps.close();
      }
      catch (Exception ignored) {}
      try
      {
          cn.close();
        
      } catch (Exception ignored){}
    }
    return l;
  }

/**
 * Remove all messages in the queue with one of the provided document ids
*/
  @Override   // AbstractQueue
  public List cancel(List documentIds)
                 throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    List l = new ArrayList();
    ResultSet rs = null;
    // An empty list returns an empty list, since an empty "in ()" would not be valid SQL.
    if (documentIds.size() > 0)
    {
      try
      {
        cn = getConnection();
        StringBuffer sql = new StringBuffer();
        sql.append(SELECT_FROM_MESSAGE_QUEUE_SQL);
        sql.append(schema);
        sql.append(".");
        sql.append(MESSAGE_QUEUE_TABLE);
        sql.append(" where ");
        sql.append(TABLE_SPACE_ID_COLUMN);
        // Only unheld rows are selected and deleted, so a message already handed out by
        // holdMessage is not cancelled.
        sql.append("=? and ");
        sql.append(HOLD_TIMESTAMP_COLUMN);
        sql.append(" is null and ");
        sql.append(DOCUMENT_ID_COLUMN);
        sql.append(" in (");
        int listSize = documentIds.size();
        for (int i = 0; i < listSize; i++)
        {
          sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");
        ps = cn.prepareStatement(sql.toString());
        ps.setString(1, tableSpaceIdentifier);
        for (int i = 0; i < listSize; i++)
        {
          // Document ids fill parameters 2 onward; for example, two ids bind positions 2 and 3.
          ps.setString(i + 2, (String) documentIds.get(i));
        }
        rs = ps.executeQuery();
        Message m=null;
        while (rs.next())
        {
          String documentId = rs.getString(DOCUMENT_ID_COLUMN);
          String sender = rs.getString(SENDER_ID_COLUMN);
          int eventId = rs.getInt(EVENT_ID_COLUMN);
          String workflow = rs.getString(WORKFLOW_ID_COLUMN);
          Clob c = rs.getClob(PROPERTIES_COLUMN);
          if ((eventId == Message.SYSTEM_FAILURE)||(eventId == Message.ERROR))
          {
              m = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow,null);
          }
          else
          {
              m = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow);
          }
          if (c!=null)
          {
              InputStream properties = c.getAsciiStream();
              m.setProperties(properties);
              properties.close();
          }
          l.add(m);
        }
        // Closing the select statement also closes its result set. The delete repeats the select's
        // where clause, so within the same locked transaction it removes exactly the rows just
        // read.
        ps.close();
        sql.setLength(0);
        sql.append("delete from ");
        sql.append(schema);
        sql.append(".");
        sql.append(MESSAGE_QUEUE_TABLE);
        sql.append(" where ");
        sql.append(TABLE_SPACE_ID_COLUMN);
        sql.append("=? and ");
        sql.append(HOLD_TIMESTAMP_COLUMN);
        sql.append(" is null and ");
        sql.append(DOCUMENT_ID_COLUMN);
        sql.append(" in (");
        for (int i = 0; i < listSize; i++)
        {
          sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");
        ps = cn.prepareStatement(sql.toString());
        ps.setString(1, tableSpaceIdentifier);
        for (int i = 0; i < listSize; i++)
        {
          ps.setString(i + 2, (String) documentIds.get(i));
        }
        // The returned list holds the messages read by the select; the delete's row count is not
        // checked.
        ps.executeUpdate();
      }
      catch (Exception ex)
      {
        throw new HotPotato(ex);
      }
      finally
      {
        try
        {
          rs.close();
        }
        catch (Exception ignored){}
        try
        {
          ps.close();
        }
        catch (Exception ignored){}
      }
    }
    return l;
  }
  


/**
 * Add messages to the queue.
*/
  @Override   // MessageStorage
  protected void addMessage(List messages)
                 throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // Runs on the dedicated connection, so acquireLock must come first, and other processes see
      // the new rows only after releaseLock commits.
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      HashMap messagesWithProperties = new HashMap();
      sql.append("insert into ");
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" (");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      sql.append(",");
      sql.append(DOCUMENT_ID_COLUMN);
      sql.append(",");
      sql.append(EVENT_ID_COLUMN);
      sql.append(",");
      sql.append(WORKFLOW_ID_COLUMN);
      sql.append(",");
      sql.append(SENDER_ID_COLUMN);
      sql.append(",");
      sql.append(MESSAGE_TIME_COLUMN);
      sql.append(",");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append(",");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      sql.append(",");
      sql.append(PROPERTIES_COLUMN);
      // hold_timestamp is the literal null, so new rows start unheld and the eighth placeholder
      // binds the properties column.
      sql.append(") values(?,?,?,?,?,?,?,null,?)");
      // One statement is prepared once and reused for every message through addBatch.
      ps = cn.prepareStatement(sql.toString());
      for (int i=0; i<messages.size(); i++)
      {
          Message m = (Message) messages.get(i); 
          String s = new String(m.getProperties().getBytes(), "UTF-8");
          messagesWithProperties.put(new Integer(tail), m);

          // Each message takes the current tail as its sequence number.
          ps.setInt(1, tail);
          ps.setString(2, m.getDocumentId());
          ps.setInt(3, m.getEventId());
          ps.setString(4, m.getWorkflowId());
          ps.setString(5, m.getSenderId());
          ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
          ps.setString(7, tableSpaceIdentifier);
          // Blank or whitespace-only properties are stored as SQL NULL rather than as an empty
          // CLOB.
          if((s == null) || (s.trim().length() <= 0))
          {
             ps.setNull(8, Types.CLOB);
          }
          else
          {
             // createTemporary needs the driver's own connection, so the ConnectionDelegate
             // wrapper is unwrapped. If the connection is not a ConnectionDelegate, the cast
             // throws ClassCastException, which is wrapped in HotPotato.
             ps.setObject(8, getCLOB(s, ((ConnectionDelegate)cn).getConnection()));  
          }
          ps.addBatch();
          // length and tail advance in memory for each message before the batch runs. They reach
          // queue_space only through updateQueueSpace.
          length++;
          tail++;
          // Wrap-around example: with size 4 and tail 3, two messages get sequence numbers 3 and
          // 0, tail ends at 1, and length rises by 2.
          if (tail == size)
          {
              tail = 0;
          }
      }

      // All inserts run in one batch. If it fails, tail and length have already moved in memory; a
      // rollback followed by the reload in the next acquireLock brings them back in line with the
      // table.
      ps.executeBatch();
    } catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored){}
      try
      {
        ps.close();
      }
      catch (Exception ignored){}
    }
  }
  
  /*
   * Gets a CLOB object for the given string.
   */
  private oracle.sql.CLOB getCLOB (String s, Connection con) throws SQLException,IOException
  {
      // Creates a cached temporary CLOB that lasts for the database session and writes the text
      // through a character stream. Both addMessage methods bind the returned CLOB with setObject.
      oracle.sql.CLOB tempClob = oracle.sql.CLOB.createTemporary(con, true, oracle.sql.CLOB.DURATION_SESSION);
      tempClob.open(oracle.sql.CLOB.MODE_READWRITE);
      Writer tempClobWriter = tempClob.getCharacterOutputStream();
      tempClobWriter.write(s);
      tempClobWriter.flush();
      tempClobWriter.close();
      tempClob.close();
      return tempClob;
  }

/**
 * Add one message to the queue
*/
  @Override   // MessageStorage
  protected void addMessage(int index, Message m)
                 throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.append("insert into ");
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" (");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      sql.append(",");
      sql.append(DOCUMENT_ID_COLUMN);
      sql.append(",");
      sql.append(EVENT_ID_COLUMN);
      sql.append(",");
      sql.append(WORKFLOW_ID_COLUMN);
      sql.append(",");
      sql.append(SENDER_ID_COLUMN);
      sql.append(",");
      sql.append(MESSAGE_TIME_COLUMN);
      sql.append(",");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append(",");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      sql.append(",");
      sql.append(PROPERTIES_COLUMN);
      String s = new String(m.getProperties().getBytes(), "UTF-8");
      sql.append(") values(?,?,?,?,?,?,?,null,?)");
      ps = cn.prepareStatement(sql.toString());
      // Unlike the batch version, the caller chooses the sequence number, and tail and length are
      // left unchanged.
      ps.setInt(1, index);
      ps.setString(2, m.getDocumentId());
      ps.setInt(3, m.getEventId());
      ps.setString(4, m.getWorkflowId());
      ps.setString(5, m.getSenderId());
      ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
      ps.setString(7, tableSpaceIdentifier);
      // Blank properties become SQL NULL, as in the batch version.
      if((s == null) || (s.trim().length() <= 0))
      {
         ps.setNull(8, Types.CLOB);
      }
      else
      {
         ps.setObject(8, getCLOB(s, ((ConnectionDelegate)cn).getConnection()));  
      }
      ps.executeUpdate();
    } catch (Exception e)
    {
      throw new HotPotato(e);
    } finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored){}
      try
      {
        ps.close();
      }
      catch (Exception ignored){}
    }
  }

/**
 * clear the hold timestamp for the given messages
*/
 @Override   // MessageStorage
  protected void restore(List storageUnitList)
                  throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    // An empty list builds and executes nothing.
    if (storageUnitList.size() > 0)
    {
      try
      {
        cn = getConnection();
        StringBuffer sql = new StringBuffer();
        sql.setLength(0);
        sql.append("update ");
        sql.append(schema);
        sql.append(".");
        sql.append(MESSAGE_QUEUE_TABLE);
        sql.append(" set ");
        sql.append(HOLD_TIMESTAMP_COLUMN);
        sql.append("=null where ");
        sql.append(TABLE_SPACE_ID_COLUMN);
        sql.append("=?");
        sql.append(" and (");
        // Each unit adds "(message_sequence_number=? and hold_timestamp=?) or ", and the trailing
        // " or " is removed below. Because the hold time must match, a row held again since, with
        // a newer timestamp, stays held.
        for (int i = 0; i < storageUnitList.size(); i++)
        {
          sql.append("(");
          sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
          sql.append("=?");
          sql.append(" and ");
          sql.append(HOLD_TIMESTAMP_COLUMN);
          sql.append("=?");
          sql.append(") or ");
        }
        sql.delete(sql.length() - 4, sql.length());
        sql.append(")");
        ps = cn.prepareStatement(sql.toString());
        // Parameter 1 is the table space id, then each unit takes two. With two units, the first
        // binds index and hold time at 2 and 3, the second at 4 and 5.
        int index = 1;
        ps.setString(index++, tableSpaceIdentifier);
        MessageStorageUnit msg = null;
        for (Iterator iter = storageUnitList.iterator(); iter.hasNext();)
        {
          msg = (MessageStorageUnit) iter.next();
          ps.setInt(index, msg.getIndex());
          index++;
          ps.setTimestamp(index, msg.getHoldTime());
          index++;
        }
        // The row count is not checked, so units whose row is gone or held again are passed over
        // without error.
        ps.executeUpdate();
        ps.close();
      }
      catch (Exception e)
      {
        throw new HotPotato(e);
      }
      finally
      {
        try
        {
          ps.close();
        }
        catch (Exception ignored){}
      }
    }
  }

/**
 * clear the hold timestamp for the given message
*/
  @Override   // MessageStorage
  protected void restore(MessageStorageUnit msg)
           throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    try
    {
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.setLength(0);
      sql.append("update ");
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" set ");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      // Unlike the list version, this matches on sequence number and table space only, so it
      // clears the hold whatever its timestamp is.
      sql.append("=null where ");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      sql.append("=?");
      sql.append(" and ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      ps = cn.prepareStatement(sql.toString());
      ps.setInt(1, msg.getIndex());
      ps.setString(2, tableSpaceIdentifier);
      ps.executeUpdate();
      ps.close();
    }
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        ps.close();
      }
      catch (Exception ignored){}
    }
  }

/**
 * Remove the given messages from the queue.
*/
  @Override   // MessageStorage
  protected void removeMessage(List storageUnitList)
                throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    if (storageUnitList.size() > 0)
    {
      try
      {
        cn = getConnection();
        StringBuffer sql = new StringBuffer();
        sql.append("delete from ");
        sql.append(schema);
        sql.append(".");
        sql.append(MESSAGE_QUEUE_TABLE);
        sql.append(" where ");
        sql.append(TABLE_SPACE_ID_COLUMN);
        sql.append("=?");
        sql.append(" and (");
        for (int i = 0; i < storageUnitList.size(); i++)
        {
          sql.append("(");
          sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
          sql.append("=?");
          sql.append(" and ");
          sql.append(HOLD_TIMESTAMP_COLUMN);
          sql.append("=?");
          sql.append(") or ");
        }
        sql.delete(sql.length() - 4, sql.length());
        sql.append(")");
        ps = cn.prepareStatement(sql.toString());
        int index = 1;
        // Starts at Long.MAX_VALUE so the first unit's hold time always replaces it.
        long oldestHoldTime = Long.MAX_VALUE;
        ps.setString(index++, tableSpaceIdentifier);
        MessageStorageUnit msg = null;
        for (Iterator iter = storageUnitList.iterator(); iter.hasNext();)
        {
          msg = (MessageStorageUnit) iter.next();
          ps.setInt(index, msg.getIndex());
          index++;
          ps.setTimestamp(index, msg.getHoldTime());
          // oldestHoldTime is the earliest hold time in the list, so the error reports the age of
          // the oldest hold.
          oldestHoldTime = Math.min(msg.getHoldTime().getTime(), oldestHoldTime);
          index++;
        }
        // Any shortfall fails the whole call. For example, three units where one row is already
        // deleted or held again give rowCount 2, and the error reports the current time minus the
        // oldest hold time. The rows that did match are already deleted in the transaction; only a
        // rollback undoes that.
        int rowCount = ps.executeUpdate();
        ps.close();
        if (rowCount != storageUnitList.size())
        {
          throw new HotPotato("Remove message failed." +
              "  Message is missing or message lock has expired." +
              "  Max message age=" + (System.currentTimeMillis() - oldestHoldTime) + " ms.");
        }
      }
      catch (Exception e)
      {
        // The mismatch HotPotato thrown above is also caught here and wrapped in another
        // HotPotato.
        throw new HotPotato(e);
      }
      finally
      {
        try
        {
          rs.close();
        }
        catch (Exception ignored){}
        try
        {
          ps.close();
        }
        catch (Exception ignored){}
      }
    }
  }

/**
 * Remove the given message from the queue.
*/
  @Override   // MessageStorage
  protected void removeMessage(MessageStorageUnit toBeRemoved)
                throws IOException
  {
    int index = toBeRemoved.getIndex();
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.append("delete from ");
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" where ");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      sql.append("=?");
      sql.append(" and ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      sql.append(" and ");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      // The stored hold time must equal the unit's, so the delete succeeds only while the hold the
      // unit carries is still the current one.
      sql.append("=?");
      ps = cn.prepareStatement(sql.toString());
      ps.setInt(1, index);
      ps.setString(2, tableSpaceIdentifier);
      ps.setTimestamp(3, toBeRemoved.getHoldTime());
      int rowCount = ps.executeUpdate();
      ps.close();
      // Zero rows triggers a second lookup by sequence number alone. It tells a missing message
      // apart from one whose hold timestamp no longer matches, and both cases throw.
      if (rowCount == 0)
      {
        boolean notInQueueSpace = false;
        sql.setLength(0);
        sql.append(SELECT_FROM_MESSAGE_QUEUE_SQL);
        sql.append(schema);
        sql.append(".");
        sql.append(MESSAGE_QUEUE_TABLE);
        sql.append(" where ");
        sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
        sql.append("=?");
        sql.append(" and ");
        sql.append(TABLE_SPACE_ID_COLUMN);
        sql.append("=?");
        ps = cn.prepareStatement(sql.toString());
        ps.setInt(1, index);
        ps.setString(2, tableSpaceIdentifier);
        rs = ps.executeQuery();
        if (!rs.next())
        {
          notInQueueSpace = true;
        }
        if (notInQueueSpace)
        {
          throw new HotPotato("message missing: " + toBeRemoved);
        }

        // Reached when the row exists but its hold differs, for example after
        // removeExpiredMessageHolds cleared it. The age is the current time minus the unit's hold
        // time, in milliseconds.
        throw new HotPotato("message lock has expired." +
                            " (age=" + (System.currentTimeMillis() - toBeRemoved.getHoldTime().getTime()) + " ms): " +
                            toBeRemoved);       
      }
    }
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored){}
      try
      {
        ps.close();
      }
      catch (Exception ignored){}
    }
  }


/**
 * The method queries for messages that have expired holds then sets the hold dates to null in the database.
*/
  @Override   // MessageStorage
  protected void removeExpiredMessageHolds()
                    throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    try
    {
      cn = getConnection();
      long now = System.currentTimeMillis();
      // timeout is taken in milliseconds. With timeout 60000, every hold stamped more than 60
      // seconds before now is cleared; with timeout 0, every hold older than the current instant
      // is cleared.
      Timestamp limit = new Timestamp(now - timeout);
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.setLength(0);
      sql.append("update ");
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" set ");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      sql.append("=null where ");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      // A null hold_timestamp never satisfies "<", so unheld rows are untouched.
      sql.append("<? and ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      ps = cn.prepareStatement(sql.toString());
      ps.setTimestamp(1, limit);
      ps.setString(2, tableSpaceIdentifier);
      ps.executeUpdate();
      ps.close();
    }
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        ps.close();
      }
      catch (Exception ignored){}
    }
  }

/**
 * retrieve records from the queue_space table
*/
  protected void getQueueSpace()
                 throws IOException
  {
  }

/**
 * update records in the queue_space table.
*/
  protected void updateQueueSpace()
                  throws IOException
  {
    // Skips the database when head, tail, length, timeout and the suspension flag all equal the
    // snapshot. If any one of them differs, all five are rewritten.
    if ((lastSavedTimeout!=timeout)||(lastSavedHead!=head)||(lastSavedTail!=tail)||(lastSavedIsSuspended!=isSuspended)||(lastSavedLength!=length))
    {
        Connection cn = null;
        PreparedStatement ps = null;
        try
        {
          // Runs on the dedicated connection, and releaseLock commits the update. After
          // releaseLock that connection is closed and this update fails, so it has to come before
          // releaseLock.
          cn = getConnection();
          StringBuffer sql = new StringBuffer();
          sql.append("update ");
          sql.append(schema);
          sql.append(".");
          sql.append(QUEUE_SPACE_TABLE);
          sql.append(" set ");
          sql.append(QUEUE_HEAD_COLUMN);
          sql.append("=?");
          sql.append(",");
          sql.append(QUEUE_TAIL_COLUMN);
          sql.append("=?");
          sql.append(",");
          // queue_max is not updated here.
          sql.append(QUEUE_LENGTH_COLUMN);
          sql.append("=?");
          sql.append(",");
          sql.append(HOLD_TIMEOUT_COLUMN);
          sql.append("=?");
          sql.append(",");
          sql.append(IS_SUSPENDED_FLAG_COLUMN);
          sql.append("=?");
          sql.append(" where ");
          sql.append(TABLE_SPACE_ID_COLUMN);
          sql.append("=?");
          ps = cn.prepareStatement(sql.toString());
          ps.setInt(1, head);
          ps.setInt(2, tail);
          ps.setInt(3, length);
          ps.setLong(4, timeout);
          // Writes 'Y' or 'N', the two values that acquireLock reads back.
          if (isSuspended)
          {
            ps.setString(5, "Y");
          }
          else 
          {
            ps.setString(5, "N");
          }
          ps.setString(6, tableSpaceIdentifier);
          ps.executeUpdate();
          ps.close();
          // The snapshot is refreshed only after a successful update, so a failed write leaves the
          // values still marked as changed.
          lastSavedHead = head;
          lastSavedTail = tail;
          lastSavedIsSuspended = isSuspended;
          lastSavedLength = length;
          lastSavedTimeout = timeout;
        }
        catch (Exception e)
        {
          throw new HotPotato(e);        
        }
        finally
        {
          try
          {
            ps.close();
          }
          catch (Exception ignored){}
        }
    }
  }


/*
 * Reads the connection properties. 
 */
  private void readConnectionProperties(String propertiesFileName)
  {
    // All six keys must be present. ResourceBundle.getString throws MissingResourceException for
    // an absent key, which is not caught here, so the constructor fails.
    java.util.ResourceBundle props = java.util.ResourceBundle.getBundle(propertiesFileName, java.util.Locale.getDefault(), new com.milavel.tugboat.PreferenceClassLoader()   );
    driver = props.getString(DRIVER);
    url = props.getString(URL);
    database = props.getString(DATABASE);
    schema = props.getString(SCHEMA);
    user = props.getString(USER);
    password = props.getString(PASSWORD);
  }


/**
 * Finalize the queue
*/
  protected void finalize()
           throws Throwable
  {
   // Closes the dedicated connection when the object is garbage-collected. Any exception from
   // close, including one caused by a null field, is ignored.
   super.finalize();
   
   try
   {
       dedicatedConnection.close();
       
   } catch (Exception ignored){}
  }
//  --------------------------------------------------------------------------
// //     Locals
////     --------------------------------------------------------------------------


/**
 * disposableConnection
*/
  private Connection disposableConnection()
                 throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException
  {
    Connection cn = null;

    // Loading and instantiating the driver class lets the JDBC driver register itself. The caller
    // owns the returned connection and closes it, as getContents, getQueueContents and
    // getQueueProperties do.
    Class.forName(driver).newInstance();

    // The JDBC URL is url followed directly by database, with no separator added.
    cn = ConnectionManager.getInstance().getConnection(url + database, user, password, getClass().getName());
    return cn;
 }

/**
 * Gets a connection
 * @return connection
*/
  private Connection newConnection()
                     throws ClassNotFoundException,  IllegalAccessException, InstantiationException,  SQLException
  {
    // This is a connection that will be used only for this queue; it may not be opened while still open
    if (null == dedicatedConnection || dedicatedConnection.isClosed())
    {
      // A dedicated connection that was closed earlier is simply replaced.
      Class.forName(driver).newInstance();
      dedicatedConnection = ConnectionManager.getInstance().getConnection(url + database, user, password, getClass().getName());
    }
    else
    {
      // An open dedicated connection means acquireLock was called again without a releaseLock or
      // cancelLock in between.
      throw new RuntimeException("dedicatedConnection is already in use");
    }

    return dedicatedConnection;
  }

  /**
   * Returns the dedicated connection as it is: null before the first acquireLock and closed after
   * releaseLock or cancelLock. The lock-scoped methods therefore work only between those calls.
   */
  private Connection getConnection()
  {
      return dedicatedConnection;
  }
  
  
  /*
   * Clears the hold timestamp on all held messages of this table space.
   */
  public void releaseHeldMessages()
                           throws HotPotato
  {
    Connection cn = null;
    PreparedStatement ps = null;
    try
    {
      // Clears every hold in this table space regardless of age, unlike removeExpiredMessageHolds.
      // It runs on the dedicated connection, so it takes effect only when releaseLock commits.
      cn = getConnection();
      StringBuffer sql = new StringBuffer();
      sql.setLength(0);
      sql.append("update ");
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" set ");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      sql.append("=null where ");
      sql.append(HOLD_TIMESTAMP_COLUMN);
      sql.append(" is not null and ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      ps = cn.prepareStatement(sql.toString());
      ps.setString(1, tableSpaceIdentifier);
      ps.executeUpdate();
      ps.close();
    }
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        ps.close();
      }
      catch (Exception ignored){}
    }

  }



  /**
   * Same read as getContents, but ordered by ascending sequence number. Once tail has wrapped past
   * 0, that order is not head-to-tail order.
   */
  public List getQueueContents()
                        throws HotPotato
  {
    Connection cn = null;
    PreparedStatement ps = null;
    List l = new ArrayList();
    ResultSet rs = null;
    try
    {
    	cn = disposableConnection();
      StringBuffer sql = new StringBuffer();
      sql.append(SELECT_FROM_MESSAGE_QUEUE_SQL);
      sql.append(schema);
      sql.append(".");
      sql.append(MESSAGE_QUEUE_TABLE);
      sql.append(" where ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      sql.append(" order by ");
      sql.append(MESSAGE_SEQUENCE_NUMBER_COLUMN);
      
      ps = cn.prepareStatement(sql.toString());
      ps.setString(1, tableSpaceIdentifier);
      rs = ps.executeQuery();
      Message m=null;
      while (rs.next())
      {
        String documentId = rs.getString(DOCUMENT_ID_COLUMN);
        String sender = rs.getString(SENDER_ID_COLUMN);
        int eventId = rs.getInt(EVENT_ID_COLUMN);
        String workflow = rs.getString(WORKFLOW_ID_COLUMN);
        Clob c = rs.getClob(PROPERTIES_COLUMN);
        if ((eventId == Message.SYSTEM_FAILURE)||(eventId == Message.ERROR))
        {
        	m = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow,null);
        }
        else
        {
        	m = new Message(documentId, eventId, new MessageTrackingInformation(sender), workflow);
        }
        if (c!=null)
        {
        	InputStream properties = c.getAsciiStream();
        	m.setProperties(properties);
        	properties.close();
        }
        l.add(m);
      }
    } 
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored) {}
      try
      {
        ps.close();
      }
      catch (Exception ignored) {}
      try
      {
          cn.close();
        
      } catch (Exception ignored){}
    }
    return l;
  }


  /**
   * Reads the queue_space row on a disposable connection, without locking it, and returns its
   * values under the keys head, tail, size, is.suspended, length, timeout and table.space.id. If
   * the row does not exist the map is empty, so the -1 defaults never reach it. Neither the
   * inherited fields nor the snapshot are changed.
   */
  public HashMap getQueueProperties()
          throws IOException
  {
    Connection cn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    HashMap values = new HashMap();
    int headValue = -1;
    int tailValue = -1;
    int sizeValue = -1;
    boolean isSuspendedValue = false;
    int lengthValue = -1;
    long timeoutValue = -1;
    String tableSpaceId = null;
    try
    {
      cn = disposableConnection();
      StringBuffer sql = new StringBuffer();
      sql.append(SELECT_FROM_QUEUE_SPACE_SQL);
      sql.append(schema);
      sql.append(".");
      sql.append(QUEUE_SPACE_TABLE);
      sql.append(" where ");
      sql.append(TABLE_SPACE_ID_COLUMN);
      sql.append("=?");
      
      ps = cn.prepareStatement(sql.toString());
      ps.setString(1, tableSpaceIdentifier);
      rs = ps.executeQuery();
      if (rs.next())
      {
         headValue =  rs.getInt(QUEUE_HEAD_COLUMN );
         tailValue =  rs.getInt(QUEUE_TAIL_COLUMN);
         sizeValue =  rs.getInt(QUEUE_MAX_COLUMN);
         if ("Y".equals(rs.getString(IS_SUSPENDED_FLAG_COLUMN)))
         {
           isSuspendedValue = true;
         }
         else
         {
           isSuspendedValue = false;
         }
         lengthValue = rs.getInt(QUEUE_LENGTH_COLUMN);
         timeoutValue =  rs.getLong(HOLD_TIMEOUT_COLUMN);
         tableSpaceId = rs.getString(TABLE_SPACE_ID_COLUMN);
            
         values.put("head", new Integer(headValue));
         values.put("tail", new Integer(tailValue));
         values.put("size", new Integer(sizeValue));
         values.put("is.suspended", new Boolean(isSuspendedValue));
         values.put("length", new Integer(lengthValue));
         values.put("timeout", new Long(timeoutValue));
         values.put("table.space.id", tableSpaceId);
      }

    } 
    catch (Exception e)
    {
      throw new HotPotato(e);
    }
    finally
    {
      try
      {
        rs.close();
      }
      catch (Exception ignored) {}
      try
      {
        ps.close();
      }
      catch (Exception ignored) {}
      try
      {
          cn.close();
        
      } catch (Exception ignored){}
    }
    return values;
  }
}
