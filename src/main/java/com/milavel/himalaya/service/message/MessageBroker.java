package com.milavel.himalaya.service.message;

import com.milavel.exception.HotPotato;
import com.milavel.tugboat.PreferenceClassLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * MessageBroker is a class that manages a MessageStorage object.  
 * It unifies the locking and blocking behavior required in concurrent
 * environments. The MessageStorage object is decoupled from 
 * the package classes associated with storing Message objects.
 * This allows for multiple ways of storing <code>Message</code> objects 
 * (e.g., in the database, file system, etc) to be implemented.
 */
public class MessageBroker
{
	/**
	 * Private singleton instance.
	 */ 
	private static MessageBroker instance = null; 
	
	/**
	 * Thread wait timeout in milliseconds.
	 */
	private int waitTimeout = 0;
	
	/**
	 * The storage collection holding the <code>Message</code> objects.
	 */
	private MessageStorage storage = null;
	
	/**
	 * Constructs a MessageBroker.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public MessageBroker()
		throws IOException
	{
		// Defaults the thread wait timeout to 60000 ms, one minute per wait cycle in the blocking
		// next methods.
		this(60000);
	}
	
	/**
	 * Constructs a MessageBroker.
	 * 
	 * @param waitTimeout The amount of time in milliseconds that threads
	 * will wait for a <code> Message </code>.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public MessageBroker(int waitTimeout)
		throws IOException	
	{
		// set the wait timeout
		this.waitTimeout = waitTimeout;
		// default the MessageStorage object
		defaultStorageSetup();
	}
	
	/**
	 * Add a list of <code>Message<code> objects to the storage collection.
	 *
	 * @param messages The messages to add to the storage collection.
	 *
	 * @exception IOException If an exception occurs adding an object.
	 */
	public synchronized void privateAdd(List messages) 
		throws IOException
	{
		// Only a null list is rejected; an empty list goes through to storage.add.
		if(null == messages) 
		{
			throw new IllegalArgumentException("message cannot be null");
		}
		
		try 
		{
		    // Every storage call is bracketed by acquireLock and releaseLock. On any failure
		    // cancelLock runs instead, so the storage lock is never left held when the exception
		    // propagates.
		    storage.acquireLock();
		    storage.add(messages);
		    // Called while holding this object's monitor, as notifyAll requires. It wakes threads
		    // blocked in privateNext and privateNextWaitOnce on this broker only.
		    notifyAll();
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    // Failures from cancelLock are swallowed so that the original exception is the one
			    // rethrown.
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			// Every exception, including IOException, leaves wrapped in HotPotato rather than as
			// the declared IOException.
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Add a <code>Message<code> object to the storage collection.
	 *
	 * @param message The message to add to the storage collection.
	 *
	 * @exception IOException If an exception occurs adding an object.
	 */
	public synchronized void privateAdd(Message message) 
		throws IOException
	{
		if(null == message) 
		{
			throw new IllegalArgumentException("message cannot be null");
		}
		
		try 
		{
		    storage.acquireLock();
		    // Duplicate messages, as judged by storage.contains, are not stored again. They are
		    // only logged to standard output, and waiters are not notified.
		    if(!storage.contains(message))
		    {
		    	storage.add(message);
		    	notifyAll();
		    }
		    else
		    {
		    	Date currentDateTime = new Date(System.currentTimeMillis());
		    	// SimpleDateFormat is not thread-safe, so a new formatter is built for each
		    	// duplicate log line instead of being shared.
		    	SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss.SSS");
		    	StringBuffer dateTime = new StringBuffer(dateFormatter.format(currentDateTime));
		    	System.out.println("[" + dateTime.toString() + "] "
		    			+ "message already in queue: " + message);
		    }
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Cancels a list of <code>MessageStorageUnit</code> objects
	 * that contain messages with the given document IDs.
	 * 
	 * @param documentIdList The list of document IDs to cancel.
	 * 
	 * @return A list of <code>MessageStorageUnit<code> objects that were cancelled.
	 *
	 * @exception IOException If an exception occurs accessing the database.
	 */
	public synchronized List privateCancel(List documentIdList)
		throws IOException
	{
		if(null == documentIdList)
		{
			throw new IllegalArgumentException("documentIdList cannot be null");
		}

		try 
		{
			List messageList = null;
		    storage.acquireLock();
		    // Returns whatever storage.cancel returns for the given IDs. The list is handed back
		    // to the caller as is.
		    messageList = storage.cancel(documentIdList);
		    storage.releaseLock();
		    return messageList;
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Returns the next <code>MessageStorageUnit</code> in the collection
	 * after the <code>MessageStorage</code> object has been locked.
	 *
	 * @return The <class>MessageStorageUnit</class> obtained from the 
	 * collection.
	 *
	 * @exception IOException If an exception occurs obtaining the element.
	 */
	public synchronized MessageStorageUnit privateNext()
		throws IOException
	{
		MessageStorageUnit unit = null;
		List messageStorageUnits = null;
		
		// Fetches once before any wait, so a waiting unit is returned right away and no
		// notification is needed.
		messageStorageUnits = privateNextNoWait(1);

		try 
		{
		    // Loops until a unit is found; a timed-out wait just polls again, so this returns only
		    // when a unit exists or the thread is interrupted.
		    while(messageStorageUnits.size() == 0)
			{
		    	// wait releases this object's monitor, so adders can enter privateAdd and call
		    	// notifyAll while this thread sleeps. The timeout also lets this thread pick up
		    	// rows written through other brokers, whose notifyAll never reaches this monitor.
		    	wait(waitTimeout);
		    	messageStorageUnits = privateNextNoWait(1);
			}
		    
		    unit = (MessageStorageUnit)messageStorageUnits.get(0);
		} 
		catch (InterruptedException exc) 
		{
			// The interrupt is kept for the caller to see.
			Thread.currentThread().interrupt();
		}
		 
		// Returns null only when the wait is interrupted before a unit is found.
		return unit;
	}
	
	/**
	 * Returns a list of <class>MessageStorageUnit</class> objects.
	 * After the <code>MessageStorage</code> object acquires a
	 * lock, the provided number of records are requested.
	 * If the wait timeout expires, it checks again for any available rows. 
	 * 
	 * @param batchSize The number of rows to fetch.
	 * 
	 * @return The list of <code>MessageStorageUnit<code> objects fetched.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public synchronized List privateNext(int batchSize)
		throws IOException
	{
		List messageStorageUnits = null;
		
		messageStorageUnits = privateNextNoWait(batchSize);

		try 
		{
		    // Loops until at least one unit is found. An interrupt ends the loop and returns the
		    // empty list.
		    while(messageStorageUnits.size() == 0)
			{
		    	wait(waitTimeout);
		    	messageStorageUnits = privateNextNoWait(batchSize);
			}
		} 
		catch (InterruptedException exc) 
		{
			// The interrupt is kept for the caller to see.
			Thread.currentThread().interrupt();
		}
		 
		return messageStorageUnits;
	}
	
	/**
	 * Returns a list of <class>MessageStorageUnit</class> objects.
	 * After the <code>MessageStorage</code> object acquires a
	 * lock, the provided number of records are requested.
	 * If the wait timeout expires, it checks again for any available rows. 
	 * 
	 * @param batchSize The number of rows to fetch.
	 * 
	 * @return The list of <code>MessageStorageUnit<code> objects fetched.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public synchronized List privateNextWaitOnce(int batchSize)
		throws IOException
	{
		List messageStorageUnits = null;
		
		messageStorageUnits = privateNextNoWait(batchSize);

		try 
		{
			// this code is the only difference between this method
			// and the next(int batchSize) method
		    if(messageStorageUnits.size() == 0)
			{
		    	wait(waitTimeout);
		    	messageStorageUnits = privateNextNoWait(batchSize);
			}
		} 
		catch (InterruptedException exc) 
		{
			// The interrupt is kept for the caller to see.
			Thread.currentThread().interrupt();
		}
		 
		return messageStorageUnits;
	}
	
	/**
	 * Returns the next <code>MessageStorageUnit</code> in the collection
	 * after the <code>MessageStorage</code> object has been locked.
	 * If a message cannot be found, it returns null
	 *
	 * @return The <class>MessageStorageUnit</class> obtained from the 
	 * collection or null.
	 *
	 * @exception IOException If an exception occurs obtaining the element.
	 */
	public synchronized MessageStorageUnit privateNextNoWait()
		throws IOException
	{
		MessageStorageUnit unit = null;
				
		// Single-unit form of the batch fetch: returns the first element, or null when the storage
		// returns an empty list.
		List messageStorageUnitList = privateNextNoWait(1);
		if(messageStorageUnitList.size() > 0)
		{
			unit = (MessageStorageUnit)messageStorageUnitList.get(0);
		}
		 		 
		return unit;
	}
	
	/**
	 * Returns a list of <class>MessageStorageUnit</class> objects.
	 * After the <code>MessageStorage</code> object acquires a
	 * lock, the provided number of records are requested.
	 * 
	 * @param batchSize The number of rows to fetch.
	 * 
	 * @return The list of <code>MessageStorageUnit<code> objects fetched.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public synchronized List privateNextNoWait(int batchSize)
		throws IOException
	{
		try 
		{
			List messageStorageUnits = null;
		    storage.acquireLock();
		    // Never blocks. The result may be empty, and the callers in this class rely on it not
		    // being null.
		    messageStorageUnits = storage.findNext(batchSize);
		    storage.releaseLock();
		    return messageStorageUnits;
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Removes a locked <code>MessageStorageUnit</code> from the 
	 * <code>MessageStorage</code> collection.
	 * 
	 * @param storageUnit The <code>MessageStorageUnit</code> to remove.
	 * 
	 * @exception IOException If an exception occurs accessing the database.
	 */
	public synchronized void privateRemove(MessageStorageUnit storageUnit)
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    storage.remove(storageUnit);
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Removes a locked <code>MessageStorageUnit</code> objects in the
	 * list from the <code>MessageStorage</code> collection.
	 * 
	 * @param storageUnitList The list of <code>MessageStorageUnit</code> 
	 * objects to remove from storage.
	 * 
	 * @exception IOException If an exception occurs accessing the database.
	 */
	public synchronized void privateRemove(List storageUnitList)
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    storage.remove(storageUnitList);
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Move the list of <code>MessageStorageUnit</code> objects to the end of the collection.
	 * 
	 * @param storageUnitList The list of <code>MessageStorageUnit</code> objects to move.
	 * 
	 * @exception IOException If an exception occurs accessing the database.
	 */
	public synchronized void privateRestore(List storageUnitList)
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    storage.restore(storageUnitList);
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Move the <code>MessageStorageUnit</code> to the end of the collection.
	 * 
	 * @param storageUnit The <code>MessageStorageUnit</code> to move.
	 * 
	 * @exception IOException If an exception occurs accessing the database.
	 */
	public synchronized void privateRestore(MessageStorageUnit storageUnit)
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    storage.restore(storageUnit);
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Sets the storage collection.
	 *
	 * @param newStorage The <code>MessageStorage</code> collection that 
	 * stores the <code>Message</code> objects.
	 */
	public synchronized void privateSetStorage(MessageStorage newStorage)
	{
		// Replaces the storage without releasing the old one's lock or data. Waiters keep polling
		// and will use the new storage on their next fetch.
		storage = newStorage;
	}
	
	/**
	 * Sets the timeout in milliseconds before an acquired lock
	 * expires and becomes available again.
	 * 
	 * @param milliseconds The time in milliseconds.
	 * 
	 * @exception IOException If an exception occurs accessing the database.
	 */
	public synchronized void privateSetTimeout(long milliseconds)
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    // This is the storage's hold timeout for locked units, not this broker's thread wait
		    // timeout.
		    storage.setTimeout(milliseconds);
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Sets the timeout that threads will wait for the
	 * next message in the message queue.
	 * 
	 * @param waitTimeout The timeout in milliseconds.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public synchronized void privateSetWaitTimeout(int waitTimeout)
		throws IOException
	{
		// Applies to waits that start after this call; waits already in progress keep their old
		// timeout.
		this.waitTimeout = waitTimeout;
	}
	
	/**
	 * Set locked messages in the storage collection to available.
	 * This method should be called during service startup.
	 * 
	 * @exception IOException If an exception occurs accessing the database.
	 */
	public synchronized void privateReleaseHeldMessages()
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    storage.releaseHeldMessages();
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Default the MessageStorage object and its timeout.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	protected synchronized void defaultStorageSetup()
		throws IOException
	{
		// Runs only when no storage is set yet, so setup happens once per broker.
		if(null == storage)
		{
			// set the default MessageStorage object
			storage = new DatabaseMessageStorage();
			ResourceBundle bundle = null;
			try
			{
				// attempt to load the identity properties
				bundle = ResourceBundle.getBundle("properties.identity", Locale.getDefault(), new PreferenceClassLoader());
			}
			catch(Exception exc)
			{
				// fall back to the service properties
				bundle = ResourceBundle.getBundle("properties.service", Locale.getDefault(), new PreferenceClassLoader());
			}
			// Both keys must exist in whichever bundle loaded; a missing key throws
			// MissingResourceException.
			String holdMessageTimeout = bundle.getString("hold.message.timeout");
			String releaseHoldsOnRestart = bundle.getString("release.message.holds.on.restart");
			// The value must parse as a long in milliseconds, or NumberFormatException propagates.
			privateSetTimeout(Long.parseLong(holdMessageTimeout));
			
			// check whether we should release held messages
			if(releaseHoldsOnRestart.equalsIgnoreCase("true"))
			{
				try 
				{
				    storage.acquireLock();
				    storage.releaseHeldMessages();
				    storage.releaseLock();
				} 
				catch (Exception exc) 
				{
					try 
					{
					    storage.cancelLock();
					} 
					catch (IOException ignore) 
					{
					}
					throw new HotPotato(exc);
				}
			}
		}
	}
	
	/**
	 * Suspend all of the <code>Message</code> objects in the collection from processing.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public synchronized void privateSuspend()
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    storage.suspend();
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}
	
	/**
	 * Resume all of the suspended <code>Message</code> objects in the collection for processing.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public synchronized void privateResume()
		throws IOException
	{
		try 
		{
		    storage.acquireLock();
		    storage.resume();
		    // Wakes waiters because resumed messages may now be fetchable. The suspend method has
		    // no matching notify, since it only makes fewer units available.
		    notifyAll();
		    storage.releaseLock();
		} 
		catch (Exception exc) 
		{
			try 
			{
			    storage.cancelLock();
			} 
			catch (IOException ignore) 
			{
			}
			throw new HotPotato(exc);
		}
	}

	/**
	 * Returns and creates (if necessary) the unique 
	 * singleton instance.
	 *
	 * @return The singleton <class>MessageBroker</class>
	 * object.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
	public static synchronized MessageBroker getInstance()
		throws IOException
	{
		// check if the instance should be created
		if(null == instance)
		{
			instance = new MessageBroker();
		}

		return instance;
	}

	/**
	 * Add a <code>Message<code> object to the storage collection.
	 *
	 * @param message The message to add to the storage collection.
	 *
	 * @exception IOException If an exception occurs adding an object.
	 */
	public static void add(Message message)
		throws IOException
	{
		getInstance().privateAdd(message);
	}
	
	/**
	 * Add a list of <code>Message<code> objects to the storage collection.
	 *
	 * @param messages The messages to add to the storage collection.
	 *
	 * @exception IOException If an exception occurs adding an object.
	 */
	public static void add(List messages) 
		throws IOException
	{
		getInstance().privateAdd(messages);
	}
	
	/**
	 * Cancels a list of <code>MessageStorageUnit</code> objects
	 * that contain messages with the document ID.
	 * 
	 * @param documentIdList The list of document IDs to cancel. 
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static List cancel(List documentIdList)
		throws IOException
	{
		return getInstance().privateCancel(documentIdList);
	}

	/**
	 * Returns the next <code>MessageStorageUnit</code> in the collection
	 * after the <code>MessageStorage</code> object has been locked.
	 *
	 * @return The <code>MessageStorageUnit</code> obtained from the 
	 * <code>MessageStorage</code> collection.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
	public static MessageStorageUnit next()
		throws IOException
	{
		return getInstance().privateNext();
	}

	/**
	 * Returns a List of <code>MessageStorageUnit</code> objects.
	 * After the <code>MessageStorage</code> object acquires a
	 * lock, the row is requested. If not acquired, the thread waits 
	 * until the list is notified of a new object.
	 * 
	 * @param batchSize The number of rows to fetch.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static List next(int batchSize)
		throws IOException
	{
		return getInstance().privateNext(batchSize);
	}

	/**
	 * Returns the next <code>MessageStorageUnit</code> in the collection
	 * after the <code>MessageStorage</code> object has been locked.
	 * If no <code>MessageStorageUnit</code> object can be found,
	 * null is returned.
	 *
	 * @return The <class>MessageStorageUnit</class> obtained from the 
	 * collection.
	 *
	 * @exception IOException If an exception occurs obtaining the element.
	 */
	public static MessageStorageUnit nextNoWait()
		throws IOException
	{
		List messageStorageUnits = getInstance().privateNextNoWait(1);
		MessageStorageUnit unit = null;
		if(messageStorageUnits.size() != 0)
		{
			unit = (MessageStorageUnit)messageStorageUnits.get(0);
		}
		 
		return unit;
	}

	/**
	 * Returns a List of <code>MessageStorageUnit</code> objects.
	 * After the <code>MessageStorage</code> object acquires a
	 * lock, the rows are requested without waiting.
	 * 
	 * @param batchSize The number of rows to fetch.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static List nextNoWait(int batchSize)
		throws IOException
	{
		return getInstance().privateNextNoWait(batchSize);
	}

	/**
	 * Removes a locked <code>MessageStorageUnit</code> from the 
	 * <code>MessageStorage</code> collection.
	 *
	 * @param storageUnit The message storage unit to remove from the 
	 * queue.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
	public static void remove(MessageStorageUnit storageUnit)
		throws IOException
	{
		getInstance().privateRemove(storageUnit);
	}
	
	/**
	 * Removes a list of locked <code>MessageStorageUnit</code> objects from the
	 * <code>MessageStorage</code> collection.
	 * 
	 * @param storageUnitList The list of storage units to remove from the queue.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static void remove(List storageUnitList)
		throws IOException
	{
		getInstance().privateRemove(storageUnitList);
	}

	/**
	 * Restores a locked <code>MessageStorageUnit</code> to the collection
	 * (at the end).
	 *
	 * @param storageUnit The message storage unit to restore.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
	public static void restore(MessageStorageUnit storageUnit)
		throws IOException
	{
		getInstance().privateRestore(storageUnit);
	}
	
	/**
	 * Restores a list of locked <code>MessageStorageUnit</code> objects to the collection
	 * (at the end).
	 *
	 * @param storageUnitList The list of storage units to restore.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
	public static void restore(List storageUnitList)
		throws IOException
	{
		getInstance().privateRestore(storageUnitList);
	}
	
	/**
	 * Sets the storage class.
	 *
	 * @param newStorage The message storage object.
	 *
	 * @exception IOException If an I/O error occurs.
	 */
	public static void setStorage(MessageStorage newStorage)
		throws IOException
	{
		getInstance().privateSetStorage(newStorage);
	}
	
	/**
	 * Sets the period of time that a <code>MessageStorageUnit</code> object
	 * will be locked before it becomes available again.
	 * 
	 * @param milliseconds Max threshold value for being locked.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static void setTimeout(long milliseconds)
		throws IOException
	{
		getInstance().privateSetTimeout(milliseconds);
	}
	
	/**
	 * Suspend all of the <code>Message</code> objects in the storage collection
	 * from processing.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static void suspend()
		throws IOException
	{
		getInstance().privateSuspend();
	}
	
	/**
	 * Resume all of the suspended <code>Message</code> objects in the collection for processing.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static void resume()
		throws IOException
	{
		getInstance().privateResume();
	}
	
	/**
	 * Set locked messages in the storage collection to available.
	 * This method should be called during service startup.
	 * 
	 * @exception IOException If an I/O error occurs.
	 */
	public static void releaseHeldMessages()
		throws IOException
	{
		getInstance().privateReleaseHeldMessages();
	}
	
	
}
