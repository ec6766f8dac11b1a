/*
 * Assembles one JUnit 3 suite from test classes that it loads by name, and main runs that suite
 * with the text runner. suite() adds the cistern connection setup class first, then the himalaya
 * test classes, and then the cistern connection check. JUnit 3 runs tests in the order they were
 * added, so this order is the run order. Each Class is found through classForName and kept in a
 * static field, so a later call to suite() reuses the field instead of looking the name up again.
 */
package com.milavel.himalaya;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Suite that runs all unit tests, really a convenience class for development
 */
public class UnitTests {  
	/**
	 * Runs the whole suite from the command line; the JUnit text runner prints progress and
	 * failures to standard output.
	 */
	public static void main(String[] args) {
		TestRunner.run(suite());
	}
	
	public static Test suite() {
		// The name given here labels the top-level suite in runner output. Each class below is
		// wrapped in its own TestSuite, which JUnit 3 fills with that class's public methods whose
		// names begin with "test".
		TestSuite suite = new TestSuite("Himalaya Service Interface Tests");
    
		// ***  start cistern testhelper classes ***
        suite.addTest(new TestSuite(
                (allConnectionsReturnedSetupClass == null) ? (allConnectionsReturnedSetupClass = 
                    (classForName("com.milavel.cistern.testhelper.AllConnectionsReturnedSetup"))) : allConnectionsReturnedSetupClass));	    
		// ***  end cistern testhelper classes ***
		
		// ***  start himalaya classes ***
		suite.addTest(new TestSuite(
				(himalayaClientFactoryTestClass == null) ? (himalayaClientFactoryTestClass = 
					(classForName("com.milavel.himalaya.client.HimalayaClientFactoryTest"))) : himalayaClientFactoryTestClass));
		
		// Each add uses the same pattern: if the cache field is still null, the assignment inside
		// the conditional loads the class and stores it in the field, and the stored Class is
		// passed on; otherwise the cached Class is used directly.
		suite.addTest(new TestSuite(
				(himalayaClientTestClass == null) ? (himalayaClientTestClass = 
					(classForName("com.milavel.himalaya.client.HimalayaClientTest"))) : himalayaClientTestClass));
				
		suite.addTest(new TestSuite(
				(lifeJacketReservoirTestClass == null) ? (lifeJacketReservoirTestClass = 
					(classForName("com.milavel.himalaya.service.lifejacket.LifeJacketReservoirTest"))) : lifeJacketReservoirTestClass));
						
		suite.addTest(new TestSuite(
				(databaseMessageStorageTestClass == null) ? (databaseMessageStorageTestClass = 
					(classForName("com.milavel.himalaya.service.message.DatabaseMessageStorageTest"))) : databaseMessageStorageTestClass));
		
		suite.addTest(new TestSuite(
				(messageBrokerTestClass == null) ? (messageBrokerTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageBrokerTest"))) : messageBrokerTestClass));
		
		suite.addTest(new TestSuite(
				(messageStorageUnitTestClass == null) ? (messageStorageUnitTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageStorageUnitTest"))) : messageStorageUnitTestClass));

		suite.addTest(new TestSuite(
				(messageXmlCodecTestClass == null) ? (messageXmlCodecTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageXmlCodecTest"))) : messageXmlCodecTestClass));

		suite.addTest(new TestSuite(
				(messageTestClass == null) ? (messageTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageTest"))) : messageTestClass));
	
		// Classes are referenced only as strings, so this file compiles even when a listed test
		// class is absent, but suite() then fails at run time through classForName.
		suite.addTest(new TestSuite(
				(messageBrokerUsingOracleStorageTestClass == null) ? (messageBrokerUsingOracleStorageTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageBrokerUsingOracleStorageTest"))) : messageBrokerUsingOracleStorageTestClass));
		
		// messageStorageUnitTestClass was already set by the add above, so this reuses the cached
		// Class, and that class's test methods appear in the suite a second time.
		suite.addTest(new TestSuite(
				(messageStorageUnitTestClass == null) ? (messageStorageUnitTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageStorageUnitTest"))) : messageStorageUnitTestClass));
	  
		suite.addTest(new TestSuite(
				(messageTrackingInformationTestClass == null) ? (messageTrackingInformationTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageTrackingInformationTest"))) : messageTrackingInformationTestClass));
	   
		suite.addTest(new TestSuite(
				(propertySetHandlerTestClass == null) ? (propertySetHandlerTestClass = 
					(classForName("com.milavel.himalaya.service.message.PropertySetHandlerTest"))) : propertySetHandlerTestClass));

		suite.addTest(new TestSuite(
				(serviceLocatorTestClass == null) ? (serviceLocatorTestClass = 
					(classForName("com.milavel.himalaya.service.message.ServiceLocatorTest"))) : serviceLocatorTestClass));
	  
		suite.addTest(new TestSuite(
				(workflowPropertiesTestClass == null) ? (workflowPropertiesTestClass = 
					(classForName("com.milavel.himalaya.service.message.WorkflowPropertiesTest"))) : workflowPropertiesTestClass));
	  
		suite.addTest(new TestSuite(
				(himalayaServiceFactoryTestClass == null) ? (himalayaServiceFactoryTestClass = 
					(classForName("com.milavel.himalaya.service.HimalayaServiceFactoryTest"))) : himalayaServiceFactoryTestClass));
	  
		suite.addTest(new TestSuite(
				(himalayaServiceTestClass == null) ? (himalayaServiceTestClass = 
					(classForName("com.milavel.himalaya.service.HimalayaServiceTest"))) : himalayaServiceTestClass));
			
		suite.addTest(new TestSuite(
				(reflectingPumpTestClass == null) ? (reflectingPumpTestClass = 
					(classForName("com.milavel.himalaya.service.ReflectingPumpTest"))) : reflectingPumpTestClass));
	  
		suite.addTest(new TestSuite(
				(messageBrokerSeparateAddAndNextBrokersTestClass == null) ? (messageBrokerSeparateAddAndNextBrokersTestClass = 
					(classForName("com.milavel.himalaya.service.message.MessageBrokerSeparateAddAndNextBrokersTest"))) : messageBrokerSeparateAddAndNextBrokersTestClass));
	  
		suite.addTest(new TestSuite(
				(eventLogReservoirTestClass == null) ? (eventLogReservoirTestClass = 
					(classForName("com.milavel.himalaya.reservoir.EventLogReservoirTest"))) : eventLogReservoirTestClass));

		suite.addTest(new TestSuite(
				(cleanupConnectionPoolTestClass == null) ? (cleanupConnectionPoolTestClass = 
					(classForName("com.milavel.himalaya.service.testhelper.CleanupConnectionPoolTest"))) : cleanupConnectionPoolTestClass));
	  
		// **************************************************************************************
		// this must be last test in this suite
		suite.addTest(new TestSuite(
				(allConnectionsReturnedTestClass == null) ? (allConnectionsReturnedTestClass = 
					(classForName("com.milavel.cistern.testhelper.AllConnectionsReturnedTest"))) : allConnectionsReturnedTestClass));  
			
		// **************************************************************************************
		// ***  end himalaya classes ***
		return suite;
	}   

	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error,
	 * so suite() needs no throws clause; a wrong or missing class name stops the whole suite from
	 * being built rather than skipping that one class.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {           
			// Only the message is carried over; the ClassNotFoundException is not attached as the
			// cause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}   
    
	// ***  start cistern testhelper classes ***
	static Class allConnectionsReturnedSetupClass;
    // ***  end cistern testhelper classes ***
	
	// ***  start himalaya classes ***
	static Class himalayaClientFactoryTestClass;
	/**
	 * These cache fields are package-private and start as null. Each is filled the first time
	 * suite() adds its class and then holds that Class for as long as UnitTests stays loaded.
	 */
	static Class himalayaClientTestClass;		
	static Class lifeJacketReservoirTestClass;	
	static Class databaseMessageStorageTestClass;
	static Class messageBrokerTestClass;	
	static Class messageStorageUnitTestClass;	 
	static Class messageXmlCodecTestClass;
	static Class messageTestClass;
	static Class messageBrokerUsingOracleStorageTestClass;
	static Class messageTrackingInformationTestClass;
	static Class propertySetHandlerTestClass;
	static Class serviceLocatorTestClass;
	static Class workflowPropertiesTestClass;
	static Class himalayaServiceFactoryTestClass;
	static Class himalayaServiceTestClass;	
	static Class reflectingPumpTestClass;	
	static Class messageBrokerSeparateAddAndNextBrokersTestClass;
	static Class eventLogReservoirTestClass;
	static Class cleanupConnectionPoolTestClass;	
	static Class allConnectionsReturnedTestClass;  
	// ***  end himalaya classes ***

}
