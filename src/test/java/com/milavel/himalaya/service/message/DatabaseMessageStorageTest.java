/*
 * JUnit tests that run DatabaseMessageStorage against a live database configured by resource
 * bundles. One test checks that a message added under a lock is gone after the lock is cancelled.
 * Two tests check how acquireLock behaves: a second acquirer blocks while another holds the lock,
 * and acquiring continues from a queue_space row another connection commits meanwhile. The
 * remaining tests only check that each environment's connection settings reach the queue_space and
 * message_queue tables.
 */
package com.milavel.himalaya.service.message;

import com.milavel.cistern.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class DatabaseMessageStorageTest extends TestCase {
	public DatabaseMessageStorageTest(String theName) {super(theName);}

	public void testRollback() throws Exception {
		// The lock is taken first, then held messages are released and the queue is drained one
		// message at a time until findNext returns an empty list, so the later contains check
		// starts from an empty queue.
		DatabaseMessageStorage holeStorage = new DatabaseMessageStorage("MessageBrokerUsingLiveStorageTest", 10, "properties.OracleDatabaseMessageStorage");
		holeStorage.acquireLock();
		holeStorage.releaseHeldMessages();
		List holeStorageList = holeStorage.findNext(1);
		while (holeStorageList.size() > 0) {
			holeStorage.removeMessage(holeStorageList);
			holeStorageList = holeStorage.findNext(1);
		}
		holeStorage.releaseLock();
		holeStorage.acquireLock();
		Message holeMessage = new Message("1", 16, new MessageTrackingInformation("me", "you"));
		holeStorage.add(holeMessage);
		// Emptying the pools and cancelling the lock after the add is the rollback path under
		// test; cancelLock's IOException is ignored because only the message's later absence is
		// asserted.
		ConnectionManager.getInstance().emptyPools();
		try {
			holeStorage.cancelLock();
		} catch (IOException e) {//swallow error
		}
		holeStorage.acquireLock();
		boolean holeResult = holeStorage.contains(holeMessage);
		holeStorage.releaseLock();
		assertFalse(holeResult);
	}
	public void testAcquireLock() throws Exception {
		AcquireLockThread holeThreadOne = new AcquireLockThread(this);
		AcquireLockThread holeThreadTwo = new AcquireLockThread(this);
		holeThreadOne.start();
		// Spin until thread one has finished acquireLock, so thread two is sure to start while the
		// lock is already held.
		while (holeThreadOne.isWaiting()) {//block
		}
		holeThreadTwo.start();
		Thread.currentThread().sleep(3000);
		// After three seconds thread two should still be blocked in acquireLock, because thread
		// one has not released the lock.
		assertTrue(holeThreadTwo.isWaiting());
		// Releasing thread one's lock lets thread two's acquireLock return, and thread two then
		// releases its own lock.
		holeThreadOne.stopThread();
		holeThreadTwo.stopThread();
	}
	/**
	 * Another process inserts the queue_space row after this storage found none and before its own
	 * insert; the storage then works from that row's pointers.
	 */
	public void testAcquireLockTakesQueueSpaceInsertedMeanwhile() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle("properties.OracleDatabaseMessageStorage");
		Connection other = DriverManager.getConnection(bundle.getString("url") + bundle.getString("database"), bundle.getString("user"), bundle.getString("password"));
		other.setAutoCommit(false);
		// Auto-commit is off, so this row stays uncommitted until the commit below; it has head 3,
		// tail 5, max 10 and length 2.
		PreparedStatement insert = other.prepareStatement("insert into htc.queue_space (queue_head, queue_tail, queue_max, queue_length, is_suspended_flag, table_space_id, hold_timeout) values (?,?,?,?,'N',?,?)");
		insert.setInt(1, 3);
		insert.setInt(2, 5);
		insert.setInt(3, 10);
		insert.setInt(4, 2);
		insert.setString(5, "InsertedMeanwhile");
		insert.setLong(6, 300000);
		insert.executeUpdate();
		// The table space id matches the inserted row, so this storage and the other connection
		// contend for the same queue_space row.
		final DatabaseMessageStorage storage = new DatabaseMessageStorage("InsertedMeanwhile", 10, "properties.OracleDatabaseMessageStorage");
		Thread locker = new Thread() {
			public void run() {
				try {
					storage.acquireLock();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		locker.start();
		// The storage's own insert waits on the uncommitted row, then fails once it is committed.
		Thread.sleep(1000);
		other.commit();
		other.close();
		locker.join();
		storage.add(new Message("meanwhile", 6, new MessageTrackingInformation("me")));
		storage.releaseLock();
		// Tail 5 from the committed row plus one add gives 6, showing the storage took over that
		// row's pointers.
		assertEquals(6, storage.getTail());
	}
	public void testDevConnectivity() throws Exception {
		String holePrefix = "dev.";
		validateConnectivity(holePrefix);
	}
	public void testQAConnectivity () throws Exception {
		String holePrefix = "qa.";
		validateConnectivity(holePrefix);
	}
	public void testUATConnectivity() throws Exception {
		String holePrefix = "uat.";
		validateConnectivity(holePrefix);
	}
	public void testATConnectivity() throws Exception {
		String holePrefix = "at.";
		validateConnectivity(holePrefix);
	}
	public void testProdConnectivity() throws Exception {
		String holePrefix = "prod.";
		validateConnectivity(holePrefix);
	}
	/**
	 * Reads six settings named by prefix plus key, for example dev.url, and fails with a message
	 * naming the step that broke.
	 */
	public void validateConnectivity(String thePrefix) throws Exception {
		String holeDriver = null;
		String holeUrl = null;
		String holeDatabase = null;
		String holeSchema = null;
		String holeUser = null;
		String holePassword = null;
		ResourceBundle holeBundle = null;
		try {
			holeBundle = ResourceBundle.getBundle("properties.DatabaseMessageStorage");
			holeDriver = holeBundle.getString(new StringBuffer(thePrefix).append("driver").toString());
			holeUrl = holeBundle.getString(new StringBuffer(thePrefix).append("url").toString());
			holeDatabase = holeBundle.getString(new StringBuffer(thePrefix).append("database").toString());
			holeSchema = holeBundle.getString(new StringBuffer(thePrefix).append("schema").toString());
			holeUser = holeBundle.getString(new StringBuffer(thePrefix).append("user").toString());
			holePassword = holeBundle.getString(new StringBuffer(thePrefix).append("password").toString());
		} catch (Exception e) {
			fail(new StringBuffer("read properties: ").append(e.getMessage()).toString());
		}
		Connection holeConnection = null;
		try { // Register the JDBC driver
			// Loading and instantiating the driver class registers it with DriverManager before
			// the pool asks for a connection.
			Class.forName(holeDriver).newInstance();
			ConnectionManager holeConnectionManager = ConnectionManager.getInstance();
			holeConnection = holeConnectionManager.getConnection(new StringBuffer(holeUrl).append(holeDatabase).toString(), holeUser, holePassword, this.getClass().getName());
		} catch (Exception e) {
			fail(new StringBuffer("get connection: ").append(e.getMessage()).toString());
		}
		Statement holeStatement = null;
		ResultSet holeResultSet = null;
		StringBuffer holeStringBuffer = null;
		try {
			holeStatement = holeConnection.createStatement();
			holeStringBuffer = new StringBuffer();
			holeStringBuffer.append("select * from ");
			holeStringBuffer.append(holeSchema);
			holeStringBuffer.append(".");
			holeStringBuffer.append("queue_space");
			// The result set is closed unread; the query only has to succeed for the table to
			// count as reachable.
			holeResultSet = holeStatement.executeQuery(holeStringBuffer.toString());
			holeResultSet.close();
		} catch (Exception e) {
			fail(new StringBuffer("queue_space table: ").append(e.getMessage()).toString());
		}
		try {
			holeStringBuffer.setLength(0);
			holeStringBuffer.append("select * from ");
			holeStringBuffer.append(holeSchema);
			holeStringBuffer.append(".");
			holeStringBuffer.append("message_queue");
			holeResultSet = holeStatement.executeQuery(holeStringBuffer.toString());
			holeResultSet.close();
			// The statement and connection are closed only here, after both queries succeed.
			holeStatement.close();
			holeConnection.close();
		} catch (SQLException e) {
			fail(new StringBuffer("message_queue table: ").append(e.getMessage()).toString());
		}
	}
	static class AcquireLockThread extends Thread {
		private MessageStorage storage;
		/**
		 * Volatile so the test thread's spin loop sees the write made after acquireLock returns.
		 */
		private volatile boolean isWaiting;
		/**
		 * The test argument is unused; isWaiting starts true so a caller spinning on it waits
		 * until run has acquired the lock.
		 */
		public AcquireLockThread(DatabaseMessageStorageTest theTest) {storage = null; isWaiting = true;}
		public void run() {
			try {
				// Each thread builds its own storage on the same table space, so both contend for
				// one lock.
				storage = new DatabaseMessageStorage("MessageBrokerUsingLiveStorageTest", 10, "properties.OracleDatabaseMessageStorage");
				storage.acquireLock();
				isWaiting = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		public void stopThread() {
			try {
				// storage is assigned in run, so this must only be called after run has created
				// it.
				storage.releaseLock();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		public boolean isWaiting() {return isWaiting;}
	}
}
