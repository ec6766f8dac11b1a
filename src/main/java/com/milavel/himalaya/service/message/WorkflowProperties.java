/*
 * Stores string name/value pairs for one workflow identifier in a database table named
 * workflow_properties, qualified by a configured schema. The constructor records the identifier
 * and reads the driver, URL, database, schema, user and password from a resource bundle, and every
 * later call relies on those fields. Each public method opens its own connection through
 * getConnection, builds its SQL in a StringBuffer, binds the identifier and arguments as
 * parameters, runs the statement and closes everything in a finally block. setProperty first calls
 * propertyExists to choose between an update and an insert. Any failure reaches the caller as
 * DatabaseAccessException.
 */
package com.milavel.himalaya.service.message;

import com.milavel.cistern.ConnectionManager;
import com.milavel.himalaya.service.exception.ConfigurationException;
import com.milavel.himalaya.service.exception.DatabaseAccessException;
import com.milavel.tugboat.Tugboat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.ResourceBundle;

//------------------------------------------------------------------------------
/**
   This class provides the facility to get and set Workflow specific properties.
 */
//------------------------------------------------------------------------------
public class WorkflowProperties {

  /** Prevents class from being instantiated with a default constructor. */
  private WorkflowProperties() { }
  
   /**
   	Constructs a WorkflowProperties object.

    @param documentId The documentId, which is a unique workflow identifier.

	@throws ConfigurationException Thrown if any property cannot be read from
		the configuation file.
    */
   public WorkflowProperties(String documentId) throws ConfigurationException {
      // Every statement binds this value to the workflow_id placeholder, so all reads, writes and
      // deletes made through this object are limited to this one identifier.
      this.documentId = documentId;
      // The bundle name is fixed. If any of the six keys cannot be read, the constructor throws
      // ConfigurationException and no object is returned.
      readConnectionProperties("properties.DatabaseMessageStorage");
   }

   /**
   	Sets the value for the specified workflow property.

    @param name The primary key of the property.
    @param value The value of the property.

	@throws DatabaseAccessException Thrown if a database error occurs.
    */
   public void setProperty(String name, String value)
                           throws DatabaseAccessException {
      Connection connection = null;
      PreparedStatement statement = null;
      try {
         // propertyExists runs its own query on a separate connection before this method opens
         // one. For example, a first setProperty("prop1","a") takes the insert branch, and a
         // second setProperty("prop1","b") takes the update branch and overwrites that row.
         if (propertyExists(name)) {
            connection = getConnection();
            // With auto-commit on, executeUpdate commits the single statement immediately; no
            // method calls commit.
            connection.setAutoCommit(true);
            StringBuffer buffer = new StringBuffer();
            buffer.append("update ");
            buffer.append(schema);
            buffer.append(".");
            buffer.append(WORKFLOW_PROPERTIES_TABLE);
            buffer.append(" set ");
            buffer.append(VALUE_COLUMN);
            buffer.append("=? where ");
            buffer.append(WORKFLOW_ID_COLUMN);
            buffer.append("=? and ");
            buffer.append(NAME_COLUMN);
            buffer.append("=?");
            // The binding order is value, documentId, name, which matches the three placeholders:
            // set value=?, workflow_id=? and name=?.
            statement = connection.prepareStatement(buffer.toString());
            statement.setString(1, value);
            statement.setString(2, documentId);
            statement.setString(3, name);
         } else {
            connection = getConnection();
            connection.setAutoCommit(true);
            StringBuffer buffer = new StringBuffer();
            buffer.append("insert into ");
            buffer.append(schema);
            buffer.append(".");
            buffer.append(WORKFLOW_PROPERTIES_TABLE);
            buffer.append(" (");
            buffer.append(WORKFLOW_ID_COLUMN);
            buffer.append(",");
            buffer.append(NAME_COLUMN);
            buffer.append(",");
            buffer.append(VALUE_COLUMN);
            buffer.append(") values(?,?,?)");
            // The binding order is workflow_id, name, value, which follows the column list written
            // just above.
            statement = connection.prepareStatement(buffer.toString());
            statement.setString(1, documentId);
            statement.setString(2, name);
            statement.setString(3, value);
         }
         // This runs whichever statement the chosen branch prepared.
         statement.executeUpdate();
      } catch (Exception e) {
		 // Errors from getConnection (driver class loading, instantiation, SQL) and from the
		 // statement itself are all wrapped in the same checked exception.
		 throw new DatabaseAccessException(e);
      } finally {
         // Each close is wrapped separately, so a close that throws, or a reference that is still
         // null, cannot replace the result or the exception already in flight. The statement is
         // closed before its connection.
         try { statement.close(); } catch (Exception ignore) { }
         try { connection.close(); } catch (Exception ignore) { }
      }
   }

   /**
   	Gets all properties for this document id.

	@return HashMap The HashMap with the properties and values.

	@throws DatabaseAccessException Thrown if a database error occurs.
    */
   public HashMap getProperties()
                                 throws DatabaseAccessException{
      Connection connection = null;
      PreparedStatement statement = null;
	  ResultSet resultSet = null;
      String tempName = null;
	  String tempValue = null;
	  // This map stays null only when an exception is thrown, and then the method does not return.
	  // A successful call therefore returns a map, which is empty when the identifier has no rows.
	  HashMap returnValues = null;
      try {
		 connection = getConnection();
		 StringBuffer buffer = new StringBuffer();
         buffer.append("select * from ");
         buffer.append(schema);
         buffer.append(".");
         buffer.append(WORKFLOW_PROPERTIES_TABLE);
         buffer.append(" where ");
         buffer.append(WORKFLOW_ID_COLUMN);
         buffer.append("=?");
         statement = connection.prepareStatement(buffer.toString());
         statement.setString(1, documentId);
		 resultSet = statement.executeQuery();
         returnValues = new HashMap();
		 // Each row adds one entry keyed by name. If two rows share a name, put keeps the value
		 // read last.
		 while (resultSet.next()) {
		 	tempName = resultSet.getString(NAME_COLUMN);
			tempValue = resultSet.getString(VALUE_COLUMN);
			returnValues.put(tempName, tempValue);
		 }
	  } catch (Exception e) {
		 throw new DatabaseAccessException(e);
      } finally {
      	 // The result set, statement and connection are closed in reverse order of opening.
      	 try { resultSet.close(); } catch (Exception ignore) { }
         try { statement.close(); } catch (Exception ignore) { }
         try { connection.close(); } catch (Exception ignore) { }
      }
	  // The return sits after the finally block, so the map is handed back only after every
	  // resource has been closed.
	  return returnValues;
   }

   /**
   	Gets the property for the specified name.

    @param name The primary key of the property.

	@return String The String with the property value.

    @throws DatabaseAccessException Thrown if a database error occurs.
    */
   public String getProperty(String name)
                            throws DatabaseAccessException{
      Connection connection = null;
      PreparedStatement statement = null;
	  ResultSet resultSet = null;
	  String returnValue = null;
      try {
		 connection = getConnection();
		 StringBuffer buffer = new StringBuffer();
         buffer.append("select ");
         buffer.append(VALUE_COLUMN);
         buffer.append(" from ");
         buffer.append(schema);
         buffer.append(".");
         buffer.append(WORKFLOW_PROPERTIES_TABLE);
         buffer.append(" where ");
         buffer.append(WORKFLOW_ID_COLUMN);
         buffer.append("=?");
         buffer.append(" and ");
         buffer.append(NAME_COLUMN);
         buffer.append("=?");
         statement = connection.prepareStatement(buffer.toString());
         statement.setString(1, documentId);
         statement.setString(2, name);
		 resultSet = statement.executeQuery();
		 // The loop keeps the value from the last row read. When no row matches, the method
		 // returns null, so null also means the property is absent.
		 while (resultSet.next()) {
			returnValue = resultSet.getString(VALUE_COLUMN);
		 }
	  } catch (Exception e) {
		 throw new DatabaseAccessException(e);
      } finally {
      	 try { resultSet.close(); } catch (Exception ignore) { }
         try { statement.close(); } catch (Exception ignore) { }
         try { connection.close(); } catch (Exception ignore) { }
      }
	  return returnValue;
   }

   /**
   	Deletes the property for the specified name.

    @param name The primary key of the property.

    @throws DatabaseAccessException Thrown if a database error occurs.
    */
   public void deleteProperty(String name)
                              throws DatabaseAccessException {
      Connection connection = null;
      PreparedStatement statement = null;
      try {
		 connection = getConnection();
         connection.setAutoCommit(true);
         StringBuffer buffer = new StringBuffer();
         buffer.append("delete from ");
         buffer.append(schema);
         buffer.append(".");
         buffer.append(WORKFLOW_PROPERTIES_TABLE);
         buffer.append(" where ");
         buffer.append(WORKFLOW_ID_COLUMN);
         buffer.append("=?");
         buffer.append(" and ");
         buffer.append(NAME_COLUMN);
         buffer.append("=?");
         statement = connection.prepareStatement(buffer.toString());
         statement.setString(1, documentId);
         statement.setString(2, name);
         // Deleting a name that has no row affects zero rows and raises no error.
         statement.executeUpdate();
      } catch (Exception e) {
		 throw new DatabaseAccessException(e);
      } finally {
         try { statement.close(); } catch (Exception ignore) { }
         try { connection.close(); } catch (Exception ignore) { }
      }
   }

   /**
   	Deletes all properties for this document id.

	@throws DatabaseAccessException Thrown if a database error occurs.
    */
   public void deleteProperties()
                                throws DatabaseAccessException {
      Connection connection = null;
      PreparedStatement statement = null;
      try {
		 connection = getConnection();
         connection.setAutoCommit(true);
         StringBuffer buffer = new StringBuffer();
         buffer.append("delete from ");
         buffer.append(schema);
         buffer.append(".");
         buffer.append(WORKFLOW_PROPERTIES_TABLE);
         buffer.append(" where ");
         buffer.append(WORKFLOW_ID_COLUMN);
         buffer.append("=?");
         statement = connection.prepareStatement(buffer.toString());
         statement.setString(1, documentId);
         // This removes every row for this identifier in one statement. The tests use it to clean
         // up after themselves.
         statement.executeUpdate();
      } catch (Exception e) {
		 throw new DatabaseAccessException(e);
      } finally {
         try { statement.close(); } catch (Exception ignore) { }
         try { connection.close(); } catch (Exception ignore) { }
      }
   }
   
   /**
   	Checks if a property already exists for this documentId.

    @param name The name of the property.

	@return boolean A boolean value specifying whether or not the property
		already exists.

    @throws DatabaseAccessException Thrown if a database error occurs.
    */
   protected boolean propertyExists(String name)
                                throws DatabaseAccessException {
      Connection connection = null;
      PreparedStatement statement = null;
	  ResultSet resultSet = null;
	  boolean returnValue = false;
      try {
         connection = getConnection();
		 StringBuffer buffer = new StringBuffer();
         buffer.append("select * from ");
         buffer.append(schema);
         buffer.append(".");
         buffer.append(WORKFLOW_PROPERTIES_TABLE);
         buffer.append(" where ");
         buffer.append(WORKFLOW_ID_COLUMN);
         buffer.append("=?");
         buffer.append(" and ");
         buffer.append(NAME_COLUMN);
         buffer.append("=?");
         statement = connection.prepareStatement(buffer.toString());
         statement.setString(1, documentId);
         statement.setString(2, name);
		 resultSet = statement.executeQuery();
		 // Only the first row is examined, so one matching row is enough to return true.
		 if (resultSet.next()) {
			returnValue = true;
		 }
	  } catch (Exception e) {
		 throw new DatabaseAccessException(e);
      } finally {
      	 try { resultSet.close(); } catch (Exception ignore) { }
         try { statement.close(); } catch (Exception ignore) { }
         try { connection.close(); } catch (Exception ignore) { }
      }
	  return returnValue;
   }

//------------------------------------------------------------------------------

   /** Reads the database property bundle and initializes the object. */
   private void readConnectionProperties(String propertyFile)
                                     throws ConfigurationException {
      ResourceBundle bundle = null;
      try {
         // ResourceBundle.getString throws when a key is missing. That exception, like any failure
         // to load the bundle, is rethrown as ConfigurationException.
         bundle = Tugboat.getBundle(propertyFile);
         driver = bundle.getString(DRIVER);
         url = bundle.getString(URL);
         database = bundle.getString(DATABASE);
         schema = bundle.getString(SCHEMA);
         user = bundle.getString(USER);
         password = bundle.getString(PASSWORD);
      } catch (Exception e) {
         throw new ConfigurationException(e);
      }
   }

   /** Gets a connection from the connection manager. */
   private Connection getConnection() throws ClassNotFoundException,
                                             IllegalAccessException,
                                             InstantiationException,
                                             SQLException {
      // The driver class is loaded and instantiated on every call. Class loading and instantiation
      // errors are declared here, and callers wrap them as DatabaseAccessException.
      Class.forName(driver).newInstance();
	  return ConnectionManager.getInstance().getConnection(
      	new StringBuffer().append(url)
         .append(database).toString(),
      	user,
        password,
        this.getClass().getName()
      );
   }

   //---------------------------------------------------------------------------

   protected String documentId = null;

   /**
    * These six fields are set once by readConnectionProperties and read by getConnection and by
    * the SQL builders.
    */
   private String driver = null;
   private String url = null;
   private String database = null;
   /**
    * The schema is written in front of the table name in every statement, as
    * schema.workflow_properties.
    */
   private String schema = null;
   private String user = null;
   private String password = null;

   //---------------------------------------------------------------------------

   protected static final String DRIVER = "driver";
   protected static final String URL = "url";
   protected static final String DATABASE = "database";
   protected static final String SCHEMA = "schema";
   protected static final String USER = "user";
   protected static final String PASSWORD = "password";
   /**
    * The table and column names are concatenated into the SQL text because identifiers cannot be
    * bound as parameters. Only values are bound.
    */
   protected static final String WORKFLOW_PROPERTIES_TABLE = "workflow_properties";
   protected static final String WORKFLOW_ID_COLUMN = "workflow_id";
   /**
    * The name and value columns also serve as labels when values are read back from result sets.
    */
   protected static final String NAME_COLUMN = "wf_id_name";
   protected static final String VALUE_COLUMN = "wf_id_value";
}
