/*
 * Runs JUnit tests of WorkflowProperties against the database named in its properties bundle. Two
 * 33-character identifiers store the same property names, showing that rows stay separate per
 * identifier. Each test that writes ends with deleteProperties, so a rerun starts without leftover
 * rows.
 */
package com.milavel.himalaya.service.message;

import com.milavel.himalaya.service.message.testhelper.WorkflowPropertiesTestThread;

import java.util.HashMap;

import junit.framework.TestCase;

/**
 * Description:
 * <br/>Tests the WorkflowProperties class.
 */
public class WorkflowPropertiesTest extends TestCase {

  // PUBLIC TESTING METHODS ---------------------------------------------------

  /**
   * Test that the document id field can accept up to 33 characters.
   */
  public void test33CharWorkflowId() throws Exception {

    WorkflowProperties properties = new WorkflowProperties(uuid33Char);
    // documentId is protected, so this test in the same package can read it directly.
    assertEquals(uuid33Char, properties.documentId);
  }

  /**
   * Test propertyExists.
   */
  public void testPropertyExists() throws Exception {

    WorkflowProperties properties = new WorkflowProperties(uuid33Char);
    // The name is not yet stored, so this call takes the insert branch.
    properties.setProperty("good_monkey", "yes");
    assertTrue(properties.propertyExists("good_monkey"));
    // A name that was never set has no row, so propertyExists returns false.
    assertTrue(!properties.propertyExists("bad_monkey"));
    properties.deleteProperties();
  }

  /**
   * Test setting and getting a single property for two document ids.
   */
  public void testSetandGetProperty() throws Exception {

    WorkflowProperties properties = new WorkflowProperties(uuid33Char);
    WorkflowProperties propertiesTwo = new WorkflowProperties(uuid33CharTwo);
    String expected = "prop1val";
    String expectedTwo = "prop2val";
    properties.setProperty("prop1", expected);
    // Storing the same name under a second identifier creates a separate row, because workflow_id
    // is part of every where clause.
    propertiesTwo.setProperty("prop1", expectedTwo);
    String actual = properties.getProperty("prop1");
    String actualTwo = propertiesTwo.getProperty("prop1");
    assertEquals(expected, actual);
    assertEquals(expectedTwo, actualTwo);
    properties.deleteProperties();
    propertiesTwo.deleteProperties();
  }

  /**
   * test setting and getting several properties.
   */
  public void testSetandGetProperties() throws Exception {

    WorkflowProperties properties = new WorkflowProperties(uuid33Char);
    WorkflowProperties propertiesTwo = new WorkflowProperties(uuid33CharTwo);
    String expected = "prop1valupdated";
    String expectedTwo = "prop2valupdated";

    properties.setProperty("prop1","prop1val");
    // The second set for "prop1" finds the existing row and takes the update branch. That is why
    // getProperty then returns the updated value instead of the first one.
    properties.setProperty("prop1",expected);
    properties.setProperty("prop2","prop2val");

    propertiesTwo.setProperty("prop1","prop1val");
    propertiesTwo.setProperty("prop1",expectedTwo);
    propertiesTwo.setProperty("prop2","prop2val");

    String actual = properties.getProperty("prop1");
    assertEquals(expected, actual);
    assertEquals("prop2val", properties.getProperty("prop2"));

    String actualTwo = propertiesTwo.getProperty("prop1");
    assertEquals(expectedTwo, actualTwo);
    assertEquals("prop2val", propertiesTwo.getProperty("prop2"));

    properties.deleteProperties();
    propertiesTwo.deleteProperties();
  }

  /**
   * test getting a hashmap of properties.
   */
  public void testGetProperties() throws Exception {

    WorkflowProperties properties = new WorkflowProperties(uuid33Char);
    WorkflowProperties propertiesTwo = new WorkflowProperties(uuid33CharTwo);

    properties.setProperty("name1","value1");
    properties.setProperty("name2","value2");
    properties.setProperty("name3","value3");
    properties.setProperty("name4","value4");

    propertiesTwo.setProperty("name1","value1");
    propertiesTwo.setProperty("name2","value2");
    propertiesTwo.setProperty("name3","value3");

    HashMap props = propertiesTwo.getProperties();
    // The counts differ, 3 against 4, which shows that getProperties returns only the rows for its
    // own identifier.
    assertEquals(3, props.size());
    props = properties.getProperties();
    assertEquals(4, props.size());

    properties.deleteProperties();
    propertiesTwo.deleteProperties();
  }

  /**
   * Run the custom Thread extension repeatedly.
   */
  public void testMultipleThreadAccess() throws Exception {

    Thread[] thread = new Thread[50];
    for (int i=0; i<thread.length; i++) {
      thread[i] = new WorkflowPropertiesTestThread();
    }
    for (int i=0; i<thread.length; i++) {
      // run() is called directly rather than start(), so the 50 instances execute one after
      // another on the test's own thread.
      thread[i].run();
    }
  }

  // PROPERTIES ---------------------------------------------------------------

  String uuid33Char = "123456789101234567891012345678910";
  /**
   * This is the first identifier with its digits reversed. It is also 33 characters long.
   */
  String uuid33CharTwo = "109876543211098765432110987654321";
}
