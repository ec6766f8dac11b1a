/*
 * Stores event records for documents in the event_log table and keeps at most MAX_ENTRIES rows per
 * document and table space. Each insert opens a connection, turns off auto-commit and calls
 * removeOldEntries on that same connection. That call deletes the oldest rows the new ones would
 * push over the cap; the insert then adds the new rows and commits, so the deletes and inserts
 * commit or roll back together. The list insert first collapses entries with the same document id
 * and change type. The table space id comes from configuration unless a subclass passes it in.
 */
package com.milavel.himalaya.reservoir;

import com.milavel.aqueduct.DbConnection;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.PreferenceClassLoader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class EventLogReservoir extends DbConnection implements EventLogReservoirInterface {

	public EventLogReservoir() throws HotPotato {

		super( "properties.EventLogReservoir" );

		ResourceBundle properties = null;
		try {
			// When the identity bundle cannot be loaded, the service bundle is used instead;
			// whichever is loaded must hold table.space.id, or getString throws.
			properties = ResourceBundle.getBundle( "properties.identity", Locale.getDefault(), new PreferenceClassLoader() );
		} catch (Exception exception ) {
			properties = ResourceBundle.getBundle( "properties.service", Locale.getDefault(), new PreferenceClassLoader() );
		}
		this.tableSpaceId = properties.getString( "table.space.id" );
	}

	protected EventLogReservoir( String tableSpaceId ) throws HotPotato {

		super( "properties.EventLogReservoir" );

		// Skips the bundle lookup, so a subclass can set the table space id directly.
		this.tableSpaceId = tableSpaceId;
	}

	public void insert( EventLog eventLog ) throws IOException {

		insert( eventLog, tableSpaceId );
	}

	public void insert( EventLog eventLog, String tableSpaceId ) throws IOException {

		Connection connection = null;
		PreparedStatement insertEventLogStatement = null;

		try {

			connection = getConnection();

			connection.setAutoCommit( false );

			// Runs before the insert in the same uncommitted transaction, so the count it reads
			// does not yet include the new row.
			removeOldEntries( eventLog, connection, tableSpaceId );

			insertEventLogStatement = connection.prepareStatement( constructInsertEventLogStatement() );

			String documentId = eventLog.getDocumentId();
			long changeDate = eventLog.getChangeDate();
			String changeType = eventLog.getChangeType();
			String errorMessage = eventLog.getErrorMessage();

			// Messages longer than 256 characters are cut to their first 256; a null message is
			// stored as null.
			if ( null != errorMessage && errorMessage.length() > MAX_ERROR_MESSAGE_LENGTH ) {

				errorMessage = errorMessage.substring( 0, MAX_ERROR_MESSAGE_LENGTH );
			}

			// The changeDate read above is not bound to any placeholder.
			insertEventLogStatement.setString( 1, tableSpaceId );
			insertEventLogStatement.setString( 2, documentId );
			insertEventLogStatement.setString( 3, changeType );
			insertEventLogStatement.setString( 4, errorMessage );

			insertEventLogStatement.executeUpdate();

			connection.commit();
		}
		catch( Exception exception ) {

			// The deletes of removeOldEntries are undone with the failed insert.
			try {
				// connection is still null if getConnection failed; the exception this raises is
				// swallowed, so the original failure is the one rethrown.
				connection.rollback();
			} catch ( Exception ignore ) {}

			throw new HotPotato( exception );
		}
		finally {

			try {
				// Close failures are ignored, including a null statement or connection after an
				// early failure.
				insertEventLogStatement.close();
			} catch ( Exception ignore ) {}

			try {
				connection.close();
			} catch ( Exception ignore ) {}
		}
	}

	public void insert( List eventLogList ) throws HotPotato {

		insert( eventLogList, tableSpaceId );
	}

	public void insert( List eventLogList, String tableSpaceId ) throws HotPotato {

		Connection connection = null;
		PreparedStatement insertEventLogStatement = null;

		try {

			//
			// Dedupe the list.  Overwrite the double entry with the latest
			// value for the same document and change type.
			//
			HashMap deDupedEventLogList = new HashMap();
			Iterator iterator = eventLogList.iterator();
			EventLog history = null;
			while ( iterator.hasNext() ) {

				history = (EventLog) iterator.next();

				// The key joins document id and change type with a slash, so of two doc1/update
				// entries only the later one survives; a null id or type becomes the text null in
				// the key.
				deDupedEventLogList.put( new StringBuffer().append( history.getDocumentId() ).append( "/" ).append( history.getChangeType() ).toString(), history );
			}

			//
			// Put it back into a list
			//
			Set keySet = deDupedEventLogList.keySet();
			iterator = keySet.iterator();
			String key = null;
			// The caller's list is emptied and refilled with the deduplicated entries, so it must
			// be modifiable, and the new order is the HashMap's iteration order, not the input
			// order.
			eventLogList.clear();
			while ( iterator.hasNext() ) {

				key = (String) iterator.next();

				history = (EventLog) deDupedEventLogList.get( key );

				eventLogList.add( history );
			}

			connection = getConnection();

			connection.setAutoCommit( false );

			// The same document can still appear here more than once with different change types,
			// and each occurrence counts toward its cap.
			removeOldEntries( eventLogList, connection, tableSpaceId );

			insertEventLogStatement = connection.prepareStatement( constructInsertEventLogStatement() );

			iterator = eventLogList.iterator();
			String documentId = null;
			long changeDate;
			String changeType = null;
			String errorMessage = null;
			EventLog eventLog = null;
			while ( iterator.hasNext() ) {

				eventLog = (EventLog) iterator.next();
				documentId = eventLog.getDocumentId();
				changeDate = eventLog.getChangeDate();
				changeType = eventLog.getChangeType();
				errorMessage = eventLog.getErrorMessage();

				if ( null != errorMessage && errorMessage.length() > MAX_ERROR_MESSAGE_LENGTH ) {

					errorMessage = errorMessage.substring( 0, MAX_ERROR_MESSAGE_LENGTH );
				}

				insertEventLogStatement.setString( 1, tableSpaceId );
				insertEventLogStatement.setString( 2, documentId );
				insertEventLogStatement.setString( 3, changeType );
				insertEventLogStatement.setString( 4, errorMessage );

				// All rows are sent in one batch after the loop; a failure in any of them rolls
				// back the whole call, deletes included.
				insertEventLogStatement.addBatch();
			}

			// An empty list has nothing to trim and adds no row.
			int[] results = insertEventLogStatement.executeBatch();

			connection.commit();
		}
		catch( Exception exception ) {

			// The deletes of removeOldEntries are undone with the failed insert.
			try {
				connection.rollback();
			} catch ( Exception ignore ) {}

			throw new HotPotato( exception );
		}
		finally {

			try {
				insertEventLogStatement.close();
			} catch ( Exception ignore ) {}

			try {
				connection.close();
			} catch ( Exception ignore ) {}
		}
	}

	protected HashMap removeOldEntries( EventLog eventLog, Connection connection ) throws IOException {

		return removeOldEntries( eventLog, connection, tableSpaceId );
	}

	protected HashMap removeOldEntries( EventLog eventLog, Connection connection, String tableSpaceId ) throws IOException {

		List list = new ArrayList();
		list.add( eventLog );

		return removeOldEntries( list, connection, tableSpaceId );
	}

	protected HashMap removeOldEntries( List eventLogList, Connection connection ) throws IOException {

		return removeOldEntries( eventLogList, connection, tableSpaceId );
	}

	protected HashMap removeOldEntries( List eventLogList, Connection connection, String tableSpaceId ) throws IOException {

		// Without this early return, an empty list would leave no placeholder in the in clause,
		// and the trailing-comma removal would delete its opening parenthesis instead.
		if ( eventLogList.isEmpty() ) {

			return new HashMap();
		}

		PreparedStatement selectEventLogStatement = null;
		PreparedStatement deleteStatement = null;
		ResultSet resultSet = null;

		try {

			// Filled only from plain String elements of the list, so for lists of EventLog, which
			// both insert methods pass, the returned map is empty.
			HashMap deDupedDocumentIds = new HashMap();

			//
			// First create the current event log count HashMap
			//

			//
			// Create the statement
			//
			StringBuffer buffer = new StringBuffer();
			buffer.append( "select " );
			buffer.append( DOCUMENT_ID_COLUMN );
			buffer.append( ", count(" );
			buffer.append( DOCUMENT_ID_COLUMN );
			buffer.append( ") from " );
			buffer.append( schema ).append( "." ).append( EVENT_LOG_TABLE );
			buffer.append( " where " );
			buffer.append( TABLE_SPACE_ID_COLUMN ).append( "=? and " );
			buffer.append( DOCUMENT_ID_COLUMN ).append( " in (" );
			int i;
			// One placeholder per list element, repeats included, so two events for doc1 bind doc1
			// twice; the in clause matches it either way.
			for ( i = 0; i < eventLogList.size(); i ++ ) {

				buffer.append( "?," );
			}
			// Removes the trailing comma.
			buffer.deleteCharAt( buffer.length() - 1 );
			buffer.append( ") group by " );
			buffer.append( DOCUMENT_ID_COLUMN );

			selectEventLogStatement = connection.prepareStatement( buffer.toString() );
			i = 1;

			//
			// Populate Statement Params
			//
			selectEventLogStatement.setString( i++, tableSpaceId );
			Iterator iterator = eventLogList.iterator();
			EventLog eventLog = null;
			String documentId = null;
			Object object = null;
			Map neighborhoodHistoryCount = new HashMap();
			int count = 0;
			while ( iterator.hasNext() ) {

				object = iterator.next();
				// An EventLog element adds one to its document's pending count; a String element
				// only binds its id and is recorded in deDupedDocumentIds, adding nothing to the
				// counts.
				if ( object instanceof EventLog ) {

					eventLog = (EventLog) object;
					documentId = eventLog.getDocumentId();

					if ( neighborhoodHistoryCount.containsKey( documentId ) ) {

						count = ((Integer) neighborhoodHistoryCount.get( documentId )).intValue();
						neighborhoodHistoryCount.put( documentId, new Integer( count + 1 ) );
					}
					else {

						neighborhoodHistoryCount.put( documentId, new Integer( 1 ) );
					}
				}
				else {

					documentId = (String) object;

					deDupedDocumentIds.put( documentId, documentId );
				}

				selectEventLogStatement.setString( i++, documentId );
			}

			resultSet = selectEventLogStatement.executeQuery();

			//
			// Create the statement that deletes the oldest entry of a document
			//
			buffer.setLength( 0 );
			buffer.append( "delete from " );
			buffer.append( schema ).append( "." ).append( EVENT_LOG_TABLE );
			buffer.append( " where " );
			buffer.append( TABLE_SPACE_ID_COLUMN ).append( "=? and " );
			buffer.append( DOCUMENT_ID_COLUMN ).append( "=? and " );
			buffer.append( EVENT_DATE_COLUMN ).append( "=(select min(" );
			buffer.append( EVENT_DATE_COLUMN ).append( ") from " );
			buffer.append( schema ).append( "." ).append( EVENT_LOG_TABLE );
			buffer.append( " where " );
			buffer.append( TABLE_SPACE_ID_COLUMN ).append( "=? and " );
			// Each run removes a single row, the one with the earliest event_date for that
			// document and table space; rownum = 1 limits it to one row when several rows share
			// that date.
			buffer.append( DOCUMENT_ID_COLUMN ).append( "=?) and rownum = 1 " );

			deleteStatement = connection.prepareStatement( buffer.toString() );

			int currentCount = 0;
			int numberOfEntriesToDelete = 0;
			Map currentEventLogCount = new HashMap();
			while ( resultSet.next() ) {

				documentId = resultSet.getString( DOCUMENT_ID_COLUMN );

				// The count is read by the label of the count expression in the select list.
				count = resultSet.getInt( "count(" + DOCUMENT_ID_COLUMN + ")" );

				currentEventLogCount.put( documentId, new Integer( count ) );
			}

			Set keys = neighborhoodHistoryCount.keySet();
			iterator = keys.iterator();
			while ( iterator.hasNext() ) {

				documentId = (String) iterator.next();

				count = ((Integer) neighborhoodHistoryCount.get( documentId )).intValue();
				if ( currentEventLogCount.containsKey( documentId ) ) {

					currentCount = ((Integer) currentEventLogCount.get( documentId )).intValue();
				}
				else {

					currentCount = 0;
				}

				// Keep at most MAX_ENTRIES entries per document after the insert
				numberOfEntriesToDelete = (count + currentCount) - MAX_ENTRIES;

				// Each batched copy of the delete removes the oldest row left at that point, so n
				// copies remove the n oldest.
				for ( i = 0; i < numberOfEntriesToDelete; i++ ) {

					deleteStatement.setString( 1, tableSpaceId );
					deleteStatement.setString( 2, documentId );
					deleteStatement.setString( 3, tableSpaceId );
					deleteStatement.setString( 4, documentId );

					deleteStatement.addBatch();
				}
			}

			int[] results = deleteStatement.executeBatch();

			return deDupedDocumentIds;
		} catch( Exception exception ) {

			// Failures are wrapped in HotPotato and left to the calling insert, which rolls back
			// any deletes already run.
			throw new HotPotato( exception );
		}
		finally {

			try {
				selectEventLogStatement.close();
			} catch ( Exception ignore ) {}

			try {
				deleteStatement.close();
			} catch ( Exception ignore ) {}
		}
	}

	/**
	 * The four placeholders take table space id, document id, event type and error message in that
	 * order; event_date takes SYSTIMESTAMP, so the database dates each row when the statement
	 * runs.
	 */
	protected String constructInsertEventLogStatement() {

		StringBuffer buffer = new StringBuffer();

		buffer.append( "insert into " );
		buffer.append( schema ).append( "." ).append( EVENT_LOG_TABLE );
		buffer.append( " (" );
		buffer.append( TABLE_SPACE_ID_COLUMN ).append( "," );
		buffer.append( DOCUMENT_ID_COLUMN ).append( "," );
		buffer.append( EVENT_DATE_COLUMN ).append( "," );
		buffer.append( EVENT_TYPE_COLUMN ).append( "," );
		buffer.append( ERROR_MESSAGE_COLUMN );
		buffer.append( ") values(?,?,SYSTIMESTAMP,?,?)" );

		return buffer.toString();
	}

	/**
	 * Default table space used by the overloads that take none.
	 */
	private String tableSpaceId = null;

	/**
	 * Cap on rows kept per document and table space, applied by removeOldEntries.
	 */
	public static final int MAX_ENTRIES = 10;
	public static final int MAX_ERROR_MESSAGE_LENGTH = 256;
	public static final String EVENT_LOG_TABLE = "event_log";
	public static final String TABLE_SPACE_ID_COLUMN = "table_space_id";
	public static final String DOCUMENT_ID_COLUMN = "document_id";
	public static final String EVENT_DATE_COLUMN = "event_date";
	public static final String EVENT_TYPE_COLUMN = "event_type";
	public static final String ERROR_MESSAGE_COLUMN = "error_message";
}
