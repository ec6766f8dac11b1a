/*
 * Integration tests for EventLogReservoir that write event rows through it to a live database and
 * then read them back with their own JDBC query. Before each test, setUp reads connection settings
 * from a resource bundle, opens a connection and deletes every event_log row for the configured
 * table space id, so each test starts with no rows for that id; tearDown closes the connection.
 * Each test builds EventLog objects, passes them to insert one at a time or as a list, and
 * compares them with the rows returned by getDocumentHistoryReservoirContents. The expected row
 * counts cover suppression of duplicates, truncation of long messages and removal of the
 * first-inserted rows.
 */
package com.milavel.himalaya.reservoir;

import com.milavel.cistern.ConnectionManager;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.Tugboat;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class EventLogReservoirTest extends TestCase {
  
  /**
   * JUnit 3 passes the test method name here so the runner can build a case for that single
   * method.
   */
  public EventLogReservoirTest(String name) {
    super(name);
  }
  
  /**
   * Order matters: init must fill the settings and open the connection before clearTables uses
   * schema, tableSpaceId and connection.
   */
  protected void setUp() throws Exception {
    init();
    clearTables();
  }

  protected void tearDown() throws Exception { 
    // Any failure on close is swallowed so it cannot hide the test's own result; if setUp failed
    // before the connection was set, the call on null throws and is swallowed too.
    try{connection.close();}catch(Exception e){} 
  }
  
  
	public void testConstructInsertQuery() throws Exception {
		EventLogReservoir eventLogReservoir = new EventLogReservoir();
		String actual = eventLogReservoir.constructInsertEventLogStatement();
		// The expected SQL names the htc schema literally and lets the database fill event_date
		// with SYSTIMESTAMP, so no client-side time is bound; the four placeholders take
		// table_space_id, document_id, event_type and error_message in that order.
		String expected = ("insert into htc.event_log (table_space_id,document_id,event_date,event_type,error_message) values(?,?,SYSTIMESTAMP,?,?)");
		assertEquals(expected, actual);
	}
	
	public void testInsertOne() throws Exception {
		long now = System.currentTimeMillis();
		EventLog eventLog = new EventLog("1","12",null);
		EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);
		eventLogReservoir.insert(eventLog);
		eventLogReservoir.close();
		// The reservoir is closed first, and the rows are then read through the test's own
		// connection, not the reservoir's.
		List contents = getDocumentHistoryReservoirContents(connection);
		EventLog expectedEventLog = new EventLog("1","12",null);
		
		//asserts
		assertEquals(1,contents.size());
		EventLog actual = (EventLog)contents.get(0);
		assertEquals(expectedEventLog,actual);

	}
	
	public void testInsertMultiple() throws Exception {
		long now = System.currentTimeMillis();
		long one = now + 1 * 1000;
		long two = now + 2 * 1000;
		long three = now + 3 * 1000;
		long four = now + 4 * 1000;
		long five = now + 5 * 1000;
		long six = now + 6 * 1000;
		long seven = now + 7 * 1000;
		long eight = now + 8 * 1000;
		long nine = now + 9 * 1000;
		
		EventLog eventLog12 = new EventLog("1","12",null);
		EventLog eventLog13 = new EventLog("1","13",null);
		EventLog eventLog14 = new EventLog("1","14",null);
		EventLog eventLog15 = new EventLog("1","15",null);
		EventLog eventLog16 = new EventLog("1","16",null);
		EventLog eventLog17 = new EventLog("1","17",null);
		EventLog eventLog18 = new EventLog("1","18",null);
		EventLog eventLog19 = new EventLog("1","19",null);
		EventLog eventLog20 = new EventLog("1","20",null);
		EventLog eventLog21 = new EventLog("1","21",null);
		
		List neighborhoodHistoryList = new ArrayList();
		neighborhoodHistoryList.add(eventLog12);
		neighborhoodHistoryList.add(eventLog13);
		neighborhoodHistoryList.add(eventLog14);
		neighborhoodHistoryList.add(eventLog15);
		neighborhoodHistoryList.add(eventLog16);
		neighborhoodHistoryList.add(eventLog17);
		neighborhoodHistoryList.add(eventLog18);
		neighborhoodHistoryList.add(eventLog19);
		neighborhoodHistoryList.add(eventLog20);
		neighborhoodHistoryList.add(eventLog21);
		
		EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);
		eventLogReservoir.insert(neighborhoodHistoryList);
		eventLogReservoir.close();
		List contents = getDocumentHistoryReservoirContents(connection);
		
		// The test expects ten rows and, as the first row in document_id then event_date order, an
		// object equal to one built from ("1","16",null) rather than the first one inserted.
		EventLog expectedEventLog = new EventLog("1","16",null);
		
		//asserts
		assertEquals(10,contents.size());
		EventLog actual = (EventLog)contents.get(0);
		assertEquals(expectedEventLog,actual);

	}
	
	public void testInsertMultipleWithCleanup() throws Exception {
		long now = System.currentTimeMillis();
		long one = now + 1 * 1000;
		long two = now + 2 * 1000;
		long three = now + 3 * 1000;
		long four = now + 4 * 1000;
		long five = now + 5 * 1000;
		long six = now + 6 * 1000;
		long seven = now + 7 * 1000;
		long eight = now + 8 * 1000;
		long nine = now + 9 * 1000;
    long ten = now + 10 * 1000;
    long eleven = now + 11 * 1000;
    long twelve = now + 12 * 1000;
		
		EventLog eventLogOne = new EventLog("1","12",null);
		EventLog eventLogTwo = new EventLog("2","13",null);
		
		EventLog eventLogThree = new EventLog("1","14",null);
		EventLog eventLogFour = new EventLog("2","15",null);
     
    EventLog eventLogFive = new EventLog("1","16",null);
    EventLog eventLogSix = new EventLog("3","17",null); 
    
    EventLog eventLogSeven = new EventLog("1","18",null);
    EventLog eventLogEight = new EventLog("3","19",null); 
    
    EventLog eventLog20 = new EventLog("1","20",null);
    EventLog eventLog21 = new EventLog("1","21",null);
		EventLog eventLog22 = new EventLog("1","22",null);
		EventLog eventLog23 = new EventLog("1","23",null);
		EventLog eventLog24 = new EventLog("1","24",null);
		EventLog eventLog25 = new EventLog("1","25",null);
		EventLog eventLog26 = new EventLog("1","26",null);
		EventLog eventLog27 = new EventLog("1","27",null);
		EventLog eventLog28 = new EventLog("1","28",null);
		
		
		// Ten objects have first argument "1" (second arguments 12, 14, 16, 18 and 20 to 25) and
		// four have "2" or "3"; the second group is added last, after the "1" group.
		List neighborhoodHistoryList = new ArrayList();
		neighborhoodHistoryList.add(eventLogOne);
    neighborhoodHistoryList.add(eventLogThree);
		neighborhoodHistoryList.add(eventLogFive);
		neighborhoodHistoryList.add(eventLogSeven);
		neighborhoodHistoryList.add(eventLog20);
		neighborhoodHistoryList.add(eventLog21);
		neighborhoodHistoryList.add(eventLog22);
		neighborhoodHistoryList.add(eventLog23);
		neighborhoodHistoryList.add(eventLog24);
		neighborhoodHistoryList.add(eventLog25);
		neighborhoodHistoryList.add(eventLogTwo);
		neighborhoodHistoryList.add(eventLogFour);
		neighborhoodHistoryList.add(eventLogSix);
		neighborhoodHistoryList.add(eventLogEight);
				
		EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);
		eventLogReservoir.insert(neighborhoodHistoryList);
		
		List nexts = new ArrayList();
		nexts.add(eventLog26);
		nexts.add(eventLog27);
		nexts.add(eventLog28);
		
		
		// The second insert goes through the same open reservoir, so any trimming it causes must
		// take the rows from the first call into account.
		eventLogReservoir.insert(nexts);
		eventLogReservoir.close();
		
		List contents = getDocumentHistoryReservoirContents(connection);
							
		//asserts
		assertEquals(14,contents.size());
		
		// Worked count behind the expected 14: the "1" group grows from ten to thirteen with 26,
		// 27 and 28, the three first inserted (12, 14 and 16) must be gone, which leaves ten, and
		// the four "2" and "3" objects bring the total to 14.
		assertTrue(!contents.contains(eventLogOne));
		assertTrue(!contents.contains(eventLogThree));
		assertTrue(!contents.contains(eventLogFive));
		assertTrue(contents.contains(eventLog26));
    assertTrue(contents.contains(eventLogTwo));
		assertTrue(contents.contains(eventLogFour));
		assertTrue(contents.contains(eventLogSix));
		assertTrue(contents.contains(eventLogEight));
		assertTrue(contents.contains(eventLog27));
		assertTrue(contents.contains(eventLog28));
		

	}
  
  public void testInsertMultipleOverMaxValueWithCleanup() throws Exception {
    long now = System.currentTimeMillis();
    long one = now + 1 * 1000;
    long two = now + 2 * 1000;
    long three = now + 3 * 1000;
    long four = now + 4 * 1000;
    long five = now + 5 * 1000;
    long six = now + 6 * 1000;
    long seven = now + 7 * 1000;
    long eight = now + 8 * 1000;
    long nine = now + 9 * 1000;
    long ten = now + 10 * 1000;
    long eleven = now + 11 * 1000;
    long twelve = now + 12 * 1000;
    long thirteen = now + 13 * 1000;
    long fourteen = now + 14 * 1000;
    long fifteen = now + 15 * 1000;
    long sixteen = now + 16 * 1000;
    long seventeen = now + 17 * 1000;
    long eighteen = now + 18 * 1000;
    long nineteen = now + 18 * 1000;
    
    EventLog eventLogOne = new EventLog("1","12",null);
    EventLog eventLogTwo = new EventLog("1","13",null);
    EventLog eventLogThree = new EventLog("1","14",null);
    EventLog eventLogFour = new EventLog("1","15",null);
    EventLog eventLogFive = new EventLog("1","16",null);
 
    EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);
    // Rows are read while this reservoir is still open, so every count below assumes each insert
    // is visible to the test's connection before close is called.
    eventLogReservoir.insert(eventLogOne);
    eventLogReservoir.insert(eventLogTwo);
    eventLogReservoir.insert(eventLogThree);
    eventLogReservoir.insert(eventLogFour);
    eventLogReservoir.insert(eventLogFive);
    
    List contents = getDocumentHistoryReservoirContents(connection);
    assertEquals(5,contents.size());
    
    // Second arguments 12 to 16 repeat the five stored rows and 17 to 23 are new, which gives
    // twelve distinct values; the test expects exactly twelve rows afterwards.
    List multiples = new ArrayList();
    EventLog eventLogSix = new EventLog("1","12",null);
    EventLog eventLogSeven = new EventLog("1","13",null);
    EventLog eventLogEight = new EventLog("1","14",null);
    EventLog eventLogNine = new EventLog("1","15",null);
    EventLog eventLogTen = new EventLog("1","16",null);
    EventLog eventLogEleven = new EventLog("1","17",null);
    EventLog eventLogTwelve = new EventLog("1","18",null);
    EventLog eventLogThirteen = new EventLog("1","19",null);
    EventLog eventLogFourteen = new EventLog("1","20",null);
    EventLog eventLogFifteen = new EventLog("1","21",null);
    EventLog eventLogSixteen = new EventLog("1","22",null);
    EventLog eventLogSeventeen = new EventLog("1","23",null);
 

    multiples.add(eventLogSix);
    multiples.add(eventLogSeven);
    multiples.add(eventLogEight);
    multiples.add(eventLogNine);
    multiples.add(eventLogTen);
    multiples.add(eventLogEleven);
    multiples.add(eventLogTwelve);
    multiples.add(eventLogThirteen);
    multiples.add(eventLogFourteen);
    multiples.add(eventLogFifteen);
    multiples.add(eventLogSixteen);
    multiples.add(eventLogSeventeen);
 
    eventLogReservoir.insert(multiples);
    
    contents = getDocumentHistoryReservoirContents(connection);
    assertEquals(12,contents.size());


    // Reinserting 12 and 13 adds no new distinct pair, yet the test expects the count to fall from
    // twelve to ten.
    multiples.clear();
    EventLog eventLogEighteen = new EventLog("1","12",null);
    EventLog eventLogNinteen = new EventLog("1","13",null);
    multiples.add(eventLogEighteen);
    multiples.add(eventLogNinteen);
    eventLogReservoir.insert(multiples);
    
    contents = getDocumentHistoryReservoirContents(connection);
    assertEquals(10,contents.size());
    
    eventLogReservoir.close();
    
  }
	
	public void testInsertWithError() throws Exception {
		long now = System.currentTimeMillis();
		Exception exception = new Exception("this is my message.");
		// The message is three copies of a 92-character sentence joined by two spaces each, 280
		// characters in all, so it is longer than the 256 that the stored value is expected to
		// keep.
		Exception secondException = new Exception("this is my error message I am sure that I am longer than the length for which I am checking.  this is my error message I am sure that I am longer than the length for which I am checking.  this is my error message I am sure that I am longer than the length for which I am checking.");
		EventLog eventLog = new EventLog("1","12",exception.getMessage());
		
		EventLog eventLog2 = new EventLog("1","12",secondException.getMessage());
		
		EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);

		eventLogReservoir.insert(eventLog);
		eventLogReservoir.insert(eventLog2);
		
		eventLogReservoir.close();
		List contents = getDocumentHistoryReservoirContents(connection);
		EventLog expectedEventLog = new EventLog("1","12",exception.getMessage());
		// The expected value is the first 256 characters; substring would throw if the message
		// were 256 characters or shorter, so its length matters to the test.
		EventLog expectedEventLog2 = new EventLog("1","12",secondException.getMessage().substring(0, 256));

		
		//asserts
		assertEquals(2,contents.size());
		// Both objects share the same first two arguments and differ only in message, and both
		// rows are expected to be kept; get(0) is expected to be the first insert, the row with
		// the earlier event_date.
		EventLog actual = (EventLog)contents.get(0);
		assertEquals(expectedEventLog,actual);
		actual = (EventLog)contents.get(1);
		assertEquals(expectedEventLog2,actual);
	}	
	
	
	public void testInsertDuplicates() throws Exception {
		long now = System.currentTimeMillis();
		List neighborhoodHistories = new ArrayList();
		for (int i=0;i<10;++i) {
			neighborhoodHistories.add(new EventLog("1","12",null));
		}
		
		EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);
		// Ten equal objects in one list are expected to produce a single row, so duplicates within
		// a batch are collapsed rather than rejected.
		eventLogReservoir.insert(neighborhoodHistories);
		eventLogReservoir.close();
		List contents = getDocumentHistoryReservoirContents(connection);
		EventLog expectedEventLog = new EventLog("1","12",null);
		
		//asserts
		assertEquals(1,contents.size());
		EventLog actual = (EventLog)contents.get(0);
		assertEquals(expectedEventLog,actual);
	}
	
	/**
	 * An empty list must neither fail nor write any row.
	 */
	public void testInsertEmptyListAddsNothing() throws Exception {
		EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);
		eventLogReservoir.insert(new ArrayList());
		eventLogReservoir.close();
		assertEquals(0, getDocumentHistoryReservoirContents(connection).size());
	}
	
	public void testInsertOld() throws Exception {
		long now = System.currentTimeMillis();
		long one = now + 1 * 1000;
		long two = now + 2 * 1000;
		long three = now + 3 * 1000;
		long four = now + 4 * 1000;
		long five = now + 5 * 1000;
		long six = now + 6 * 1000;
		long seven = now + 7 * 1000;
		long eight = now + 8 * 1000;
		long nine = now + 9 * 1000;
    long ten = now - 10 * 1000;
    long eleven = now - 11 * 1000;
    long twelve = now - 12 * 1000;
    long thirteen = now - 13 * 1000;
    long fourteen = now - 14 * 1000;
    long fifteen = now - 15 * 1000;
	
		
		EventLog eventLog12 = new EventLog("1","12",null);
		EventLog eventLog13 = new EventLog("1","13",null);
		EventLog eventLog14 = new EventLog("1","14",null);
		EventLog eventLog15 = new EventLog("1","15",null);
		EventLog eventLog16 = new EventLog("1","16",null);
		EventLog eventLog17 = new EventLog("1","17",null);
		EventLog eventLog18 = new EventLog("1","18",null);
		EventLog eventLog19 = new EventLog("1","19",null);
		EventLog eventLog20 = new EventLog("1","20",null);
		EventLog eventLog21 = new EventLog("1","21",null);
		
		List currents = new ArrayList();
		currents.add(eventLog12);
		currents.add(eventLog13);
		currents.add(eventLog14);
		currents.add(eventLog15);
		currents.add(eventLog16);
		currents.add(eventLog17);
		currents.add(eventLog18);
		currents.add(eventLog19);
		currents.add(eventLog20);
		currents.add(eventLog21);
		
		EventLogReservoir eventLogReservoir = new EventLogReservoir(tableSpaceId);
		eventLogReservoir.insert(currents);
		
		List contents = getDocumentHistoryReservoirContents(connection);
		System.out.println("content length"+contents.size());
		assertEquals(10,contents.size());

		
		// Second arguments 17 to 21 repeat stored rows and 22 is new; the test expects the count
		// to stay at ten and all six of these objects to be among the rows.
		List olds = new ArrayList();
		EventLog eventLog17old = new EventLog("1","17",null);
		EventLog eventLog18old = new EventLog("1","18",null);
		EventLog eventLog19old = new EventLog("1","19",null);
		EventLog eventLog20old = new EventLog("1","20",null);
		EventLog eventLog21old = new EventLog("1","21",null);
		EventLog eventLog22old = new EventLog("1","22",null);
		
		olds.add(eventLog17old);
		olds.add(eventLog18old);
		olds.add(eventLog19old);
		olds.add(eventLog20old);
		olds.add(eventLog21old);
		olds.add(eventLog22old);
		
		eventLogReservoir.insert(olds);
		
		contents = getDocumentHistoryReservoirContents(connection);
		System.out.println("content length"+contents.size());
		assertEquals(10,contents.size());
		
		
		// Console output only; no assertion depends on it.
		System.out.println("Before Assert True");
		System.out.println("Contents are "+contents.toString());
		System.out.println("currents are "+currents.toString());
		assertTrue(contents.containsAll(olds));
		System.out.println("After Assert True");
		
		

		eventLogReservoir.close();
		

	}
		
  /**
   * Reads seven values keyed by the constants below, then opens the connection; getConnection
   * needs driver, url, database, user and password to be set first, so the connection is opened
   * last.
   */
  private void init() throws IOException {
    //get objects
    ResourceBundle b = Tugboat.getBundle("properties.EventLogReservoir");
    
    //values
    user = b.getString(USER);
    password = b.getString(PASSWORD);
    url = b.getString(URL);
    database = b.getString(DATABASE);
    schema = b.getString(SCHEMA);
    driver = b.getString(DRIVER);
    tableSpaceId = b.getString(TABLE_SPACE_ID);
    
    //connection
    connection = getConnection();
  }
  
  /**
   * Deletes only the rows for this table space id in the configured schema, so rows written under
   * other ids stay in place.
   */
  private void clearTables() throws IOException {
    PreparedStatement ps = null;
    try{
      //clean up
      StringBuffer sb = new StringBuffer();
      sb.append(("delete from "));
      sb.append((schema));
      sb.append(("."));
      sb.append(("event_log"));
      sb.append((" where "));
      sb.append(("table_space_id"));
      sb.append(("=?"));

      ps = connection.prepareStatement(sb.toString());
      ps.setString(1,tableSpaceId);
      ps.executeUpdate();
    }catch(Exception e){
      throw new HotPotato(e);
    }finally{
      // If prepareStatement threw, ps is still null; the resulting close error is swallowed, and
      // the HotPotato from the catch block propagates.
      try{ps.close();}catch(Exception e){}
    }
	
  }
	
  /**
   * Instantiates the configured driver class by name, then obtains the connection from
   * ConnectionManager; any failure is rethrown wrapped in HotPotato.
   */
  private Connection getConnection() throws IOException {
    Connection connection = null;
    try{
        
      //load the driver
      Class.forName(driver).newInstance();
        
      //get instance
      String xaUrl = url+database;
      // The database name is appended to url with no separator, so url must already end with
      // whatever the driver expects before it; this test's class name is passed as the fourth
      // argument.
      ConnectionManager cm = ConnectionManager.getInstance();
      connection = (Connection)cm.getConnection(xaUrl,user,password,this.getClass().getName());
    
    }catch(Exception ex){
      connection = null;
      throw new HotPotato(ex);
    }
    return connection;
  }
  
  /**
   * Returns every event_log row for the configured table space id, ordered by document_id and then
   * event_date; the parameter supplies the connection, while schema and tableSpaceId come from the
   * fields.
   */
  private List getDocumentHistoryReservoirContents(Connection c) throws IOException {
    List contents = null;
    PreparedStatement ps = null;
    try{  
      //query
      StringBuffer sb = new StringBuffer();
      sb.append(("select * from "));
      sb.append((schema));
      sb.append(("."));
      sb.append(("event_log"));
      sb.append((" where "));
      sb.append(("table_space_id"));
      // "asc" applies to event_date only; document_id sorts ascending anyway, since that is the
      // SQL default.
      sb.append(("=? order by ")); 
      sb.append(("document_id"));
      sb.append((",")); 
      sb.append(("event_date"));
      sb.append((" asc"));
      
      //create statement
      ps = c.prepareStatement(sb.toString());
      ps.setString(1,tableSpaceId);
       
      //execute statement
      ResultSet rs = ps.executeQuery();
      EventLog eventLog = null;
      
      //create objects
      contents = new ArrayList();
      while(rs.next()){
    	  // Only document_id, event_type and error_message are copied, so the read-back objects
    	  // lack table_space_id and event_date, and the tests' comparisons can rest only on those
    	  // three fields.
    	  eventLog = new EventLog();
    	  eventLog.setDocumentId(rs.getString("document_id"));
    	  eventLog.setChangeType(rs.getString("event_type"));
    	  eventLog.setErrorMessage(rs.getString("error_message"));
    	  contents.add(eventLog);
      }
    }catch(Exception e){
      throw new HotPotato(e);
    }finally{
      // Under JDBC, closing the statement also closes its ResultSet, so rs needs no close of its
      // own.
      try{ps.close();}catch(Exception e){}
    }
    return contents;
  }
	
	/**
	 * Opened in every setUp and closed in tearDown; clearTables and the read-back helper both use
	 * it.
	 */
	private Connection connection = null;

	/**
	 * Each public setting is filled from the bundle during setUp, and the constant beside it is
	 * its bundle key.
	 */
	public String user = null;
	public static final String USER = "user";
	
	public String password = null;
	public static final String PASSWORD = "password";

	public String url = null;
	public static final String URL = "url";

	public String schema = null;
	public static final String SCHEMA = "schema";

	public String driver = null;
	public static final String DRIVER = "driver";

	public String database = null;
	public static final String DATABASE = "database";

	public String tableSpaceId = null;
	public static final String TABLE_SPACE_ID = "table.space.id";
	
	
	
}
