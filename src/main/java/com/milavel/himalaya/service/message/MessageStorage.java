package com.milavel.himalaya.service.message;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <code>MessageStorage</code> uses the store-and-forward model of communication
 * and acts as an intermediary by storing application messages in its queue until
 * they are retrieved by a client process. The client makes a request for a
 * message when it is ready to receive (pull), or the server waits until a message
 * arrives and then notifies the client process (push). The messaging system handles
 * details of connection brokering (i.e. which queue a particular client is to use)
 * and message persistence as specified by the client or the default.
 *
 */
public abstract class MessageStorage {

    /**
	 * Constructor
	 *
	 * @param size integer representing the size of the message queue
	 */
	public MessageStorage(int size) {
		this.size = size;
	}

	/**
     * Constructor - sets message storage size to <code>Integer.MAX_VALUE</code>.
     *
     */
    public MessageStorage() {
        this.size = Integer.MAX_VALUE;
    }

	/**
	 * Locks the storage mechanism.
	 *
	 * @throws IOException
	 */
	public abstract void acquireLock() throws IOException;

	/**
	 * Release the lock held by this process for the storage mechanism
	 * allowing another process to take control of it.
	 *
	 * @throws IOException
	 */
	public abstract void releaseLock() throws IOException;

	/**
	 * Cancel (release) the lock, regardless of which process is holding it.
	 *
	 * @throws IOException
	 */
	public abstract void cancelLock() throws IOException;

	/**
	 * Checks whether message is currently stored.
     *
     * @param message
     * @return true if the message exists on the queue
     * @throws IOException
     */
	public abstract boolean contains(Message message) throws IOException;

	/**
	 * Clears all messages from the storage, but keeps queue properties such
	 * as arrivalTimeTimeout, isSuspended, head, tail, length, and size.
	 *
	 * @throws IOException
	 */
	protected abstract void clearAllMessages() throws IOException;

	/**
	 * This method adds the message to the next available location at or beyond
	 * the tail location of the queue.
	 *
	 * @param messageIndex
	 * @param message
	 * @throws IOException
	 */
	protected abstract void addMessage(int messageIndex, Message message) throws IOException;

	/**
	 * This method adds the list of messages to the next available locations
	 * at or beyond the tail location of the queue.
	 *
	 * @param messages
	 * @throws IOException
	 */
	protected abstract void addMessage(List messages) throws IOException;

	/**
	 * Return the indexes of the next messages in the range <code>begin</code>
	 * to <code>end</code> up to the maximum  number of messages specified.
	 *
	 * @param begin
	 * @param end
	 * @param maximum
	 * @param excludeHolds
	 * @throws IOException
	 */
	protected abstract List findNextMessage(int begin, int end, int maximum, boolean excludeHolds)
		throws IOException;

	/**
	 * Holds the messages at the given indexes and returns their storage units.
	 *
	 * @param indexes
	 * @throws IOException
	 */
	protected abstract List holdMessage(List indexes) throws IOException;

	/**
	 * This method removes the content of the given storage unit.
	 * It does not adjust the head and tail indexes of the queue.
	 *
	 * @param storageUnit
	 * @throws IOException
	 */
	protected abstract void removeMessage(MessageStorageUnit storageUnit) throws IOException;

	/**
	 * This method removes the messages in the given list.
	 * It does not adjust the head and tail indexes of the queue.
	 *
	 * @param messages
	 * @throws IOException
	 */
	protected abstract void removeMessage(List messages) throws IOException;

	/**
	 * Restores the message to storage
	 *
	 * @param storageUnit
	 * @throws IOException
	 */
	protected abstract void restore(MessageStorageUnit storageUnit) throws IOException;

	/**
	 * Restores the messages in the list
	 *
	 * @param messages
	 * @throws IOException
	 */
	protected abstract void restore(List messages) throws IOException;

	/**
	 * Returns all contents of the queue as a list of {@link MessageStorageUnit} objects.
	 *
	 * @return result List of {@link MessageStorageUnit} objects,
	 *   sent to the client as {@link Message} objects.
	 * @throws IOException
	 */
	public abstract List getContents() throws IOException;

	/**
	 * Gets the queue space characteristics.
	 *
	 * @throws IOException
	 */
	protected abstract void getQueueSpace() throws IOException;

	/**
	 * Updates the queue space characteristics.
	 *
	 * @throws IOException
	 */
	protected abstract void updateQueueSpace() throws IOException;

	/**
	 * Releases all held messages so that they can be retrieved again.
	 *
	 * @throws IOException
	 */
	public abstract void releaseHeldMessages() throws IOException;

	/**
	 * Removes allocations for expired message holds.
	 *
	 * @throws IOException
	 */
	protected abstract void removeExpiredMessageHolds() throws IOException;

	/**
     * Returns the queue contents from storage as a List of MessageStorageUnit
	 * objects. These are the contents that the actual service listens for and,
	 * therefore, include message holds expired or not.
     *
	 * @throws IOException
     */
	public abstract List getQueueContents() throws IOException;

	/**
     * Returns a HashMap of the queue properties from storage.
     *
	 * @throws IOException
     */
	public abstract HashMap getQueueProperties() throws IOException;

    /**
     * Cancels the messages with the given storage ids.
     *
     * @param storageIds
     * @return List of unscheduled (canceled) jobs.
	 * @throws IOException
     */
	public abstract List cancel(List storageIds) throws IOException;

    /**
	 * Inserts a list of messages in the queue. The message queue
     * can add messages at any time, so there is no suspend state.
     *
     * @param messages
	 * @throws IOException
	 */
	public void add(List messages) throws IOException {

	    try {

			getQueueSpace();

			// Capacity check for the whole batch: with size 10 and length 8, a list of three is
			// rejected before anything is written, while a list of two fills the queue.
			if ((length + messages.size() > size) ) {
				throw new HotPotato("message queue is full");
			}

            // Unlike the single add, head, tail and length are not advanced here, so
            // addMessage(List) must set them before updateQueueSpace writes them back.
            addMessage(messages);

            updateQueueSpace();

		} catch (Exception x) {
			throw new HotPotato(x);
		}
	}

	/**
	 * Inserts a message in the queue. The message queue
     * can add messages at any time, so there is no suspend state.
     *
     * @param message <code>Message</code> object to be added to the queue
	 * @throws IOException
	 */
	public void add(Message message) throws IOException {

		try {

			getQueueSpace();

			// length never exceeds size, so equality means full; tail may equal head both when
			// full and when empty, which is why length and not the indexes decides.
			if (length == size) {
				throw new HotPotato("message queue is full");
			}

			addMessage(tail, message);

			length++;
			// tail stays in the range 0 to size-1, wrapping as a ring buffer: with size 5 and tail
			// 4, the add writes index 4 and tail becomes 0.
			tail++;

			/* If the tail is at the end of the queue, i.e., size,
			 * set it to the beginning of the queue, 0.
			 */
			if (tail == size) {
				tail = 0;
			}

			updateQueueSpace();

		} catch (Exception x) {
			throw new HotPotato(x);
		}
	}

	/**
	 * Returns the next <code>batchSize</code> MessageStorageUnit from
	 * the queue. Before being returned, the messages are placed on hold.
	 * A suspended or empty queue returns an empty list.
	 *
	 * @param batchSize
	 * @return the next {@link MessageStorageUnit} objects which have been
     * allocated, and are to be returned to the requesting client.
	 * @throws IOException
	 */
	public List findNext(int batchSize) throws IOException {

		getQueueSpace();

		List result = null;

		// A suspended queue reports nothing to fetch even when messages are stored.
		if (isSuspended || length == 0) {
            result = new ArrayList();
        } else {

			try {

				// Held messages are skipped so a message already handed to one client is not
				// handed out again until its hold expires or is released.
				List indexes = this.findNextIndex(batchSize, this.EXCLUDE_HOLDS);

				result = holdMessage(indexes);

			} catch (Exception x) {
				throw new HotPotato(x);
			}
		}

		return result;
	}

	/**
	 * Returns the next <code>batchSize</code> indexes from the
	 * queue, starting at <code>head</code> and wrapping around to 0
	 * if nothing is found before the end of the queue.
	 *
	 * @param batchSize - Integer indicating number of indexes to return
	 * @param excludeHolds - boolean indicating whether to skip held messages
	 *
	 * @return indexes - List of Integers to the {@link MessageStorageUnit}
	 * @throws IOException
	 */
	private List findNextIndex(int batchSize, boolean excludeHolds) throws IOException {
        List indexes = null;
        if (length != 0) {
	        try {

				// Expired holds are cleared first so their messages count as available in this
				// search.
				removeExpiredMessageHolds();
				// When tail is above head the live range is head to tail; otherwise the queue has
				// wrapped (or is full) and the first search runs from head to the end of storage.
				// Example: size 10, head 7, tail 3 searches 7 to 10, then 0 to 3.
				int queueUpperBound = this.size;
				if (this.tail > this.head) {
					queueUpperBound = this.tail;
				}

				indexes = findNextMessage(this.head, queueUpperBound, batchSize, excludeHolds);

				// The second pass runs only when the first covered the wrapped upper part and
				// found nothing; a partial batch from the upper part is returned without topping
				// it up from the lower part.
				if ((indexes.size() == 0) && (queueUpperBound == this.size)) {
					indexes = findNextMessage(0, this.tail, batchSize, excludeHolds);
				}

	        } catch (Exception x) {
	            throw new HotPotato(x);
	        }
		} else {
		    indexes = new ArrayList();
		}
        return indexes;
	}


	/**
	 * Releases the data for the messages whose content
     * has been sent to the client. This is done as quickly as
	 * possible for the expected bulk release request.
     *
     * @param indexes list of {@link MessageStorageUnit} objects to be released
	 * @throws IOException
	 */
	public void remove(List indexes) throws IOException {

		try {

			getQueueSpace();

			removeExpiredMessageHolds();

            removeMessage(indexes);

			// Held messages count here so head moves only past slots that are really empty, not
			// past messages still out with a client.
			List result = this.findNextIndex(1, this.INCLUDE_HOLDS);

			if (result.size() > 0) {
				// The first occupied index becomes the new head and length is recomputed from head
				// and tail. Example: size 10, head 8, tail 2 gives 10 - 8 + 2 = 4. Equal head and
				// tail with a message present means the queue is full.
				this.head = ((Integer) result.get(0)).intValue();

				if (this.head < this.tail) {
					this.length = this.tail - this.head;
				} else if (this.tail < this.head) {
					this.length = this.size - this.head + this.tail;
				} else {
					this.length = this.size;
				}

			} else {
				// Nothing left: the queue is empty and head is parked on tail.
				this.head = this.tail;
				this.length = 0;
			}

	        updateQueueSpace();

		} catch (Exception x) {
			throw new HotPotato(x);
		}
	}

	/**
	 * Releases the data for the message whose content
     * has been sent to the client.
     *
     * @param messageStorageUnit a {@link MessageStorageUnit} who's queue resources are to be released
	 * @throws IOException
	 */
	public void remove(MessageStorageUnit messageStorageUnit) throws IOException {

		try {

			getQueueSpace();

			removeExpiredMessageHolds();

            removeMessage(messageStorageUnit);

            int index = messageStorageUnit.getIndex();
            // Head is recomputed only when the removed message was at head or lies more than 25
            // slots from it; other removals leave head and length unchanged, so length can
            // overstate the stored count until a later recompute.
            if ((index == this.head)
                || (Math.abs(this.head - index) > 25)) {
	            List result = this.findNextIndex(1, this.INCLUDE_HOLDS);

				if (result.size() > 0) {
					this.head = ((Integer) result.get(0)).intValue();

					if (this.head < this.tail) {
						this.length = this.tail - this.head;
					} else if (this.tail < this.head) {
						this.length = this.size - this.head + this.tail;
					} else {
						this.length = this.size;
					}

				} else {
					this.head = this.tail;
					this.length = 0;
				}
            }

	        updateQueueSpace();

		} catch (Exception x) {
			throw new HotPotato(x);
		}
	}

	/**
	 * Gets the head position in the queue; used primarily to verify test.
	 *
	 */
	public int getHead() throws IOException {

        // Test accessors reread the stored state under the lock; on any failure the lock is
        // cancelled rather than left held, and the failure is rethrown.
        try {

            acquireLock();

            getQueueSpace();

            releaseLock();

        } catch(Exception x) {
            try {
                cancelLock();
            } catch (IOException ignore) {}
            throw new HotPotato(x);
        }

		return this.head;
	}

	/**
	 * Gets the tail position in the queue; used primarily to verify test.
	 *
	 */
	public int getTail() throws IOException {

        try {

            acquireLock();

            getQueueSpace();

            releaseLock();

        } catch(Exception x) {
            try {
                cancelLock();
            } catch (IOException ignore) {}
            throw new HotPotato(x);
        }

		return this.tail;
	}

	/**
	 * @return Returns the length.
	 */
	public int getLength() throws IOException {

        try {

            acquireLock();

            getQueueSpace();

            releaseLock();

        } catch(Exception x) {
            try {
                cancelLock();
            } catch (IOException ignore) {}
            throw new HotPotato(x);
        }

		return this.length;
	}

    /**
     * Sets <code>isSuspended</code> to false.
     *
     * @throws IOException
     */
    public void resume() throws IOException {

        // resume, suspend and setTimeout do not take the lock themselves; the read-modify-write is
        // only atomic if the caller holds it.
        getQueueSpace();

        this.isSuspended = false;

        updateQueueSpace();

    }

    /**
     * Sets <code>isSuspended</code> to true.
     *
     * @throws IOException
     */
    public void suspend() throws IOException {

        getQueueSpace();

        this.isSuspended = true;

        updateQueueSpace();

    }

    public void setTimeout(long timeout) throws IOException {

        getQueueSpace();

        this.timeout = timeout;

        updateQueueSpace();

    }

    /**
     * Returns whether the queue is suspended, reading it under the storage lock.
     * @return boolean <code>isSuspended</code>
     */
    public boolean isSuspended() throws IOException {

        try {

            acquireLock();

            getQueueSpace();

            releaseLock();

        } catch(Exception x) {
            try {
                cancelLock();
            } catch (IOException ignore) {}
            throw new HotPotato(x);
        }

        return this.isSuspended;
    }

    /**
     * Returns whether the queue is suspended, read from the queue properties without locking.
     * @return boolean <code>isSuspended</code>
     */
    public boolean isSuspendedNonLocking() throws IOException {

        HashMap properties = getQueueProperties();

        // Relies on the implementation storing an is.suspended Boolean; a missing key throws
        // NullPointerException.
        return ((Boolean) properties.get("is.suspended")).booleanValue();
    }

	protected int head = 0;
	protected int tail = 0;
	protected int size = 0;
	protected int length = 0;
	protected boolean isSuspended = false;
	/**
	 * Default timeout is 300000 milliseconds, five minutes.
	 */
	protected long timeout = 300000;

	/**
	 * The flag passed down means exclude holds, so EXCLUDE_HOLDS is true and INCLUDE_HOLDS is
	 * false.
	 */
	protected static final boolean EXCLUDE_HOLDS = true;
	protected static final boolean INCLUDE_HOLDS = false;
}
