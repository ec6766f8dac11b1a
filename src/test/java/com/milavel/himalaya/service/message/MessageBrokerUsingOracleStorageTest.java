package com.milavel.himalaya.service.message;

import com.milavel.cistern.ConnectionManager;
import com.milavel.tugboat.PreferenceClassLoader;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Executes the MessageBrokerTest using an Oracle database for its storage collection.
 */
public class MessageBrokerUsingOracleStorageTest extends MessageBrokerTest
{
	public MessageBrokerUsingOracleStorageTest(String name) throws Exception
	{
		super(name);

	}
	
	public void testCancel() throws Exception
	{
		super.testCancel();
	}
	
	public MessageBroker createMessageBroker() throws Exception
	{
		MessageBroker broker = new MessageBroker();
		MessageStorage storage = new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10, "properties.OracleDatabaseMessageStorage");
		broker.privateSetStorage(storage);
		return broker;
	}

	public void setUp() throws Exception
	{
		if(null == addBroker) // initialize the broker for all tests
		{
			addBroker = createMessageBroker();
			// Both roles share one broker here, so an add does notify its waiting threads. The
			// subclass replaces this with two brokers.
			nextBroker = addBroker;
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
		
		// use the oracle database properties
		storage = new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10, "properties.OracleDatabaseMessageStorage");
		// One storage object is shared by the test and both roles, so its getContents sees exactly
		// what the brokers wrote.
		addBroker.privateSetStorage(storage);
		nextBroker.privateSetStorage(storage);

	}
	
	public void testHeadRemoveFix() throws Exception
	{
		// ensure there are no garbage rows in the message queue
		Connection connection = null; 
		connection = getConnection();
		Statement statement = connection.createStatement();
		statement.executeUpdate("delete from " + schema + "." + MESSAGE_QUEUE_TABLE + " where table_space_id='TestMessageBrokerUsingLiveStorage'");
		statement.executeUpdate("delete from " + schema + "." + QUEUE_SPACE_TABLE + " where table_space_id='TestMessageBrokerUsingLiveStorage'");
		statement.close();
		connection.close();
		
		// make a message broker for this test that is storage object we can work with
		DatabaseMessageStorage storage = new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 100, "properties.OracleDatabaseMessageStorage");
		MessageBroker broker = new MessageBroker();
		broker.privateSetStorage(storage);

		// add 30 messages
		List cancelList = new ArrayList();
		List messages = new ArrayList();
		for(int i = 0; i < 30; i++)
		{
			messages.add(new Message(String.valueOf(i), 6, new MessageTrackingInformation("me")));
			cancelList.add(String.valueOf(i));
		}
		// IDs 0 to 29 take slots 0 to 29. Cancelling them all should leave the head at 0.
		broker.privateAdd(messages);
		
		// cancel the 30 messages
		broker.privateCancel(cancelList);
		
		assertEquals(0, storage.getHead());

		// add a message making its id 30
		Message messageOne = new Message("30", 6, new MessageTrackingInformation("sender"));
		// The next add takes slot 30. Removing it should move the free-space pointer to 31, as
		// asserted below.
		broker.privateAdd(messageOne);
		
		// get next
		MessageStorageUnit unit = (MessageStorageUnit)broker.privateNextNoWait(1).get(0);
		
		assertEquals(messageOne, unit.getMessage());
		
		// remove next
		broker.privateRemove(unit);
		
		// assert that the free space pointer is equal to 31
		assertEquals(31, storage.getHead());
	}
	
	public void xtestFindNextPerformance() throws Exception
	{
		// make a message broker for this test that is storage object we can work with
		
		Connection connection = null; 
		connection = getConnection();
		Statement statement = connection.createStatement();
		statement.executeUpdate("delete from " + schema + "." + MESSAGE_QUEUE_TABLE + " where table_space_id='TestMessageBrokerUsingLiveStorage'");
		statement.executeUpdate("delete from " + schema + "." + QUEUE_SPACE_TABLE + " where table_space_id='TestMessageBrokerUsingLiveStorage'");
		statement.close();
		connection.close();
		
		DatabaseMessageStorage storage = new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 200000, "properties.OracleDatabaseMessageStorage");
		MessageBroker broker = new MessageBroker();
		broker.privateSetStorage(storage);

		// add the growing message list in 100 rounds
		List messages = new ArrayList();
		for(int i = 0; i < 100; i++)
		{
			// Reuses the same growing list, so round i adds 1000*(i+1) messages with repeated IDs.
			// That is 5,050,000 list entries in total, with capacity set at 200000.
			for(int j = 0; j < 1000; j++)
			{
				messages.add(new Message(String.valueOf(j), 6, new MessageTrackingInformation("me")));
			}
			broker.privateAdd(messages);
		}

		// get the first message added
		Message expected = new Message(String.valueOf(0), 6, new MessageTrackingInformation("me"));
		Message actual = ((MessageStorageUnit)broker.privateNextNoWait(1).get(0)).getMessage();
		assertEquals(expected, actual);
	}
	
	public void resetMessageBroker() throws Exception
	{
		super.resetMessageBroker();

		// get broker that shares the storage
		storage = new DatabaseMessageStorage("TestMessageBrokerUsingLiveStorage", 10, "properties.OracleDatabaseMessageStorage");
		addBroker.privateSetStorage(storage);
		nextBroker.privateSetStorage(storage);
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
		ResourceBundle bundle = ResourceBundle.getBundle("properties.OracleDatabaseMessageStorage",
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
	
	public void testTwoGuysWaitingDifferentBrokers() throws Exception
	{
		TestGetNextOnThread getNextOnThreadOne = new TestGetNextOnThread(createMessageBroker());
		getNextOnThreadOne.start();
		
		TestGetNextOnThread getNextOnThreadTwo = new TestGetNextOnThread(createMessageBroker());
		getNextOnThreadTwo.start();
		
		// wait a moment, verify that they are both waiting
		Thread.sleep(1500);
		assertTrue(getNextOnThreadOne.isWaiting());
		assertTrue(getNextOnThreadTwo.isWaiting());
		
		Message message = new Message("was it worth the wait", 6, new MessageTrackingInformation("sender"));
		Message message2 = new Message("was it worth the wait2", 6, new MessageTrackingInformation("sender"));
		
		// add a message
		addBroker.privateAdd(message);
		
		// wait for either the getOne or getTwo to wake up
		while(true)
		{
			// The loop exits as soon as either thread stops waiting.
			if(!(getNextOnThreadOne.isWaiting() && getNextOnThreadTwo.isWaiting()))
			{
				break;
			}

			Thread.sleep(1000);
		}
		// one must be waiting and one must have processed the message
		assertTrue(!getNextOnThreadOne.isWaiting() && getNextOnThreadTwo.isWaiting()
				|| getNextOnThreadOne.isWaiting() && !getNextOnThreadTwo.isWaiting());
		MessageStorageUnit actual = null;
		if(!getNextOnThreadOne.isWaiting())
		{
			actual = getNextOnThreadOne.getMessageStorageUnit();
		}
		else
		{
			actual= getNextOnThreadTwo.getMessageStorageUnit();
		}
		assertEquals(message, actual.getMessage());
		// add another message
		addBroker.privateAdd(message2);
		// wait for the two threads to die
		while(getNextOnThreadOne.isAlive() || getNextOnThreadTwo.isAlive())
		{
			
		}
	}
	public void testTwoGuysAddingDifferentBrokers() throws Exception
	{
		// two threads trying to add the same message at the same time
		Message message = new Message("was it worth the wait", 6, new MessageTrackingInformation("sender"));
		Message messageTwo = new Message("was it worth the wait", 6, new MessageTrackingInformation("sender"));
		TestAddOnThread addOnThreadOne = new TestAddOnThread(message, createMessageBroker());
		addOnThreadOne.start();
		TestAddOnThread addOnThreadTwo = new TestAddOnThread(messageTwo, createMessageBroker());
		addOnThreadTwo.start();
		
		// wait for the threads to die
		while(addOnThreadOne.isAlive() || addOnThreadTwo.isAlive())
		{
			
		}
		
		List list = storage.getContents();
		// Two separate brokers add equal messages concurrently, and the storage must keep just
		// one.
		assertEquals(1, list.size());
		assertEquals(message, list.get(0));
		
	}
	public void testGetQueueContents() throws Exception 
	{
		Message message = new Message("was it worth the wait", 6, new MessageTrackingInformation("sender"));
		Message message2 = new Message("was it worth the wait2", 6, new MessageTrackingInformation("sender"));
		
		// add the messages
		addBroker.privateAdd(message);
		addBroker.privateAdd(message2);
		Thread.currentThread();
		// The fixed pause before reading queue contents is kept as written.
		Thread.sleep(5000);
		List list = storage.getQueueContents();
		assertEquals(2, list.size());
	}
	
	public void testGetQueueProperties() throws Exception 
	{
		Message message = new Message("was it worth the wait", 6, new MessageTrackingInformation("sender"));
		Message message2 = new Message("was it worth the wait2", 6, new MessageTrackingInformation("sender"));
		
		// add the messages
		addBroker.privateAdd(message);
		addBroker.privateAdd(message2);
		Thread.currentThread();
		Thread.sleep(5000);
		storage.getQueueProperties();
		assertTrue(true);
	}
	
	public void testPersistMessageProperties() throws Exception
	{
		Message message = new Message("propspersisted", 6, new MessageTrackingInformation("sender"));
		message.setProperty("payload", "This is our PAYLOAD!");
		final TestAddOnThread addOnThreadOne = new TestAddOnThread(message, createMessageBroker());
		addOnThreadOne.start();
		while(addOnThreadOne.isAlive())
		{
			
		}
		List list = storage.getContents();
		assertEquals(1, list.size());
		assertEquals(message, list.get(0));

	}
	public void xtestCloseConnectionWhileAddingAndRemoving() throws Throwable
	{
		// The constructor starts the thread itself. It loops add, next, remove until an exception
		// stops it, as when the connections are closed.
		AddRemoveMessageThread thread = new AddRemoveMessageThread(this);
		
		// wait
		Thread.sleep(1000);
		
		// close the connection manager
		ConnectionManager.getInstance().close();
		
		thread.join();
	}
	static class AddRemoveMessageThread extends Thread
	{
		private final MessageBrokerUsingOracleStorageTest owner;
		
		public AddRemoveMessageThread(MessageBrokerUsingOracleStorageTest owner)
		{
			this.owner = owner;
			this.start();
		}
		
		public void run()
		{
			try
			{
				Message message = new Message(String.valueOf(1), 6, new MessageTrackingInformation("sender"));
				
				while(true)
				{
					// add the message
					owner.addBroker.privateAdd(message);
					
					// take it and remove it
					MessageStorageUnit actual = owner.nextBroker.privateNext();
					owner.nextBroker.privateRemove(actual);
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}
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

	/**
	 * Constant for the queue space table name.
	 */
	protected static final String QUEUE_SPACE_TABLE = "queue_space";

	/**
	 * Constant for the message queue table name.
	 */
	protected static final String MESSAGE_QUEUE_TABLE = "message_queue";
}
