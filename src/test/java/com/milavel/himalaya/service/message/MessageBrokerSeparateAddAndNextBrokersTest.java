package com.milavel.himalaya.service.message;

import com.milavel.cistern.ConnectionManager;
import com.milavel.tugboat.PreferenceClassLoader;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Executes the MessageBrokerTest using two MessageBroker objects, one for get and one for add.
 */
public class MessageBrokerSeparateAddAndNextBrokersTest extends MessageBrokerUsingOracleStorageTest
{
	public MessageBrokerSeparateAddAndNextBrokersTest(String name) throws Exception
	{
		super(name);

	}

	/**
	 * The head and tail in two separate brokers will not keep in sync unless is the DatabaseMessageStorage
	 * implements getting a new broker on every call, so that it can get the newest tail row.
	 */
	public void testHeadRemoveFix() throws Exception
	{		
		// gotta get the new broker for this one.
	}
	
	public void setUp() throws Exception
	{
		if(null == addBroker) // initialize the broker for all tests
		{
			// Both brokers are created once and kept across tests, with a 10 ms wait timeout so
			// blocked fetches re-poll quickly. Each broker has its own monitor, so an add on
			// addBroker never wakes nextBroker; only the poll finds the new row.
			addBroker = new MessageBroker(10);
			nextBroker = new MessageBroker(10);
		}
		
		readConnectionProperties();
		Connection connection = null; 
		connection = getConnection();
		Statement statement = connection.createStatement();
		
		// delete database entries with this queue name
		statement.executeUpdate("delete from " + schema + "." + MESSAGE_QUEUE_TABLE + " where table_space_id='TestMessageBrokerUsingLiveStorage'");
		statement.executeUpdate("delete from " + schema + "." + QUEUE_SPACE_TABLE + " where table_space_id='TestMessageBrokerUsingLiveStorage'");
		statement.close();
		connection.close();
		
		storage = new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10);
		// Each broker gets its own DatabaseMessageStorage instance over the same table space. They
		// share only the database rows, not in-memory state.
		addBroker.privateSetStorage(new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10));
		nextBroker.privateSetStorage(new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10));

	}
	
	public void resetMessageBroker() throws Exception
	{
		super.resetMessageBroker();

		// get broker that shares the storage but separate brokers
		storage = new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10);
		addBroker.privateSetStorage(new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10));
		nextBroker.privateSetStorage(new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10));
	}

	
	private Connection getConnection() throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			SQLException
	{
		// get the implementation
		Class.forName(driver).newInstance();
		
		// return the connection
		return ConnectionManager.getInstance().getConnection(url + database,
				user, password, this.getClass().getName());
	}
	
	private void readConnectionProperties()
	{
		// get the resource bundle for this class
		ResourceBundle bundle = ResourceBundle.getBundle("properties.DatabaseMessageStorage",
				Locale.getDefault(),
				new PreferenceClassLoader());

		// assign the attributes
		driver = bundle.getString(DRIVER);
		url = bundle.getString(URL);
		database = bundle.getString(DATABASE);
		schema = bundle.getString(SCHEMA);
		user = bundle.getString(USER);
		password = bundle.getString(PASSWORD);
	}
	
	/**
	 * Database driver.
	 */
	private String driver = null;

	/**
	 * Database connection url.
	 */
	private String url = null;

	/**
	 * Database name to connect to.
	 */
	private String database = null;

	/**
	 * Database schema.
	 */
	private String schema = null;

	/**
	 * User ID to connect to the database with.
	 */
	private String user = null;

	/**
	 * Password for specified user ID.
	 */
	private String password = null;

	/**
	 * Constant for obtaining database driver.
	 */
	private static final String DRIVER = "driver";

	/**
	 * Constant for obtaining the database connection url.
	 */
	private static final String URL = "url";

	/**
	 * Constant for obtaining the database name.
	 */
	private static final String DATABASE = "database";

	/**
	 * Constant for obtaining the database schema.
	 */
	private static final String SCHEMA = "schema";

	/**
	 * Constant for obtaining the User ID to connect to database with.
	 */
	private static final String USER = "user";

	/**
	 * Constant for obtaining the password for the user ID.
	 */
	private static final String PASSWORD = "password";

}
