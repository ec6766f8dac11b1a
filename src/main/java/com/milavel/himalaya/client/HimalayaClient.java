package com.milavel.himalaya.client;

import com.milavel.himalaya.service.message.Message;

import java.io.InputStream;
import java.util.List;

/**
 *  Defines the interface for clients of a HimalayaSerice
 */
public interface HimalayaClient {
	
	/**
	 * Add can be used to load a batch of jobs into a service.  
	 * @param		jobsInput -- the configuration information for the new jobs
	 * @throws		Exception 
	 */
	void add(InputStream jobsInput) throws Exception;
	
	/**
	 * Check out retrieves a document by id.
	 * Check out and Check in allow the user to combine these to lock and update a document.
	 * Check in must be called exactly once after a call to check out or that document will be
	 * unavailable for update, 
	 * it is however allowable to call Check in even if the client is not completely done with the document.
	 * @param		xmlIn -- xmlIn is a stream containing an xml formatted Key Value Set
	 * 		<KeyValueSet>
	 * 			<keyValue contentType = "java.lang.String">doc id</keyValue>
	 *		</KeyValueSet>
	 * @returns		an inputstream containing an xml result
	 *				<Document>
	 *					document content
	 *		 		</Document>  
	 * @throws		Exception 
	 */
	InputStream checkOut(InputStream xmlIn) throws Exception;
	
	/**
	 * Execute.  sends and executes a message.
	 * This service will not return until the complete message has been processed.
	 * @param		message 
	 * 		<Message>
	 *			<sourceId contentType = "java.lang.String">my test message</sourceId>
	 *			<parameters>
	 *				<propertySet name="txt">
	 *					<property name="Actor" contentType="java.lang.String">RipTide</property>
	 *				</propertySet>
	 *			</parameters>
	 *		</Message>
	 * @throws		Exception 	
	 */
	void execute(Message message) throws Exception;
	
	/**
	 * Execute.  sends and executes a message.
	 * This service will not return until the complete message has been processed.
	 * @param		xmlIn 
	 * 		<MessageSet>
	 *			<Message sourceId="my id">
	 *				<parameters>
	 *					<propertySet name="txt">
	 *						<property name="Actor" contentType="java.lang.String">RipTide</property>
	 *					</propertySet>
	 *				</parameters>
	 *			</Message>
	 *			<Message sourceId="my other id">
	 *				<parameters>
	 *					<propertySet name="txt">
	 *						<property name="Actor" contentType="java.lang.String">RipTide</property>
	 *					</propertySet>
	 *				</parameters>
	 *			</Message>
	 *		</messageSet>
	 * @returns		an inputstream containing an xml result
	 *				<MessageSet>
	 *					<Message sourceId="my id">
	 *						<parameters>
	 *							<propertySet name="epo">
	 *								<property contentType="java.lang.Integer" name="epostatus">1</property>
	 * 							</propertySet>
	 *						</parameters>
	 *					</Message>
	 *					<Message sourceId="my other id">
	 *						<parameters>
	 *							<propertySet name="epo">
	 *								<property contentType="java.lang.Integer" name="epostatus">1</property>
	 * 							</propertySet>
	 *						</parameters>
	 *					</Message>
	 *				</MessageSet>
	 * @throws		Exception 	
	 */
	InputStream execute(InputStream xmlIn) throws Exception;
	
	/**
	 * Execute.  sends and executes a set of messages.
	 * This service will not return until the complete set of  messages has been processed.
	 * Execute will not return a value from the messages used as input.
	 * Any values from this method or the methods it calls that are meant to be specified
	 * must be set by the method: Workflow.setWorkflowProperties();
	 * @param		messageSet a set of messages 
	 * @throws		Exception 	
	 */
	void execute(List messageSet) throws Exception;
	
	/**
	 * Get.  gets an update for a document by id.  
	 * If check out was called before calling get the doc will be locked for update.
	 * check in must be called before the doc is available again.
	 * @param		xmlIn -- xmlIn is a stream containing an xml formatted Key Value Set
	 * 		<KeyValueSet>
	 * 			<keyValue contentType = "java.lang.String">the docId</keyValue>
	 * 			<keyValue contentType = "java.lang.String">the contentId</keyValue>
	 *		</KeyValueSet>
	 * @returns		an inputstream containing an xml result
	 *				<Document>
	 *					the document content
	 *		 		</Document>  
	 * @see checkOut and checkIn
	 * @throws		Exception 
	 */
	InputStream get(InputStream xmlIn) throws Exception;
	
	/**
	 * Search, executes a query and returns results of that query.
	 * @param		xmlIn a query xml string follows the format as documented by the IrisService query 
	 *              servlet
	 * @returns		an input stream containing an xml result containing document fragments
	 *				<Documents opCount="(op count)">
	 *					<Document fragment="true" collection="USCS_FCH">
	 *						fragment value for each document.
	 *					</Document>
	 *					<Document fragment="true" collection="USATW_FCH">
	 *						fragment value for each document.
	 *					</Document>
	 *			</Documents>  
	 * @throws		Exception 
	 */
	InputStream search(InputStream xmlIn)  throws Exception;
	
	/**
	 * Stabdardize returns a peice of text as valid xml a query must then be executed against
	 * the returned query, it is also possible to execute writeback end points at the time that the
	 * query is requested by including the doc id as a parameter of doc id as representled in the KeyValueSet.
	 * @param		xmlIn -- xmlIn is a stream containing an xml formatted Key Value Set
	 * 		<KeyValueSet>
	 * 			<keyValue contentType = "java.lang.String">the query string</keyValue>
	 *		</KeyValueSet>
	 * @returns		an inputstream containing an xml result
	 *				<Document>
	 *					the document content
	 *		 		</Document>  
	 * @throws		Exception 
	 */
	InputStream standardize(InputStream xmlIn)  throws Exception;
	
	/**
	 * Check in releases a document that was checked out.
	 * Check out and Check in allow the update of a document.
	 * Check out and Check in must be called in pairs for each document.  
	 * When a document is checked out it is locked.  
	 * It can only be unlocked and made available for updates again by checking it back in.
	 * @param		xmlIn -- xmlIn is a stream containing an xml formatted Key Value Set
	 * 		<KeyValueSet>
	 * 			<keyValue contentType = "java.lang.String">the docId</keyValue>
	 * 			<keyValue contentType = "java.lang.String">the contentId</keyValue>
	 * 		</KeyValueSet>
	 * @throws		Exception 
	 * @see checkIn and checkOut
	 */
	void checkIn(InputStream xmlIn) throws Exception;

	/**
	 * Update a document, Check out must be called before update.
	 * @param		xmlIn -- xmlIn is a stream containing an xml document
	 *		<Document>
	 *					the document content
	 *		</Document>
	 * @throws		Exception 
	 * @see checkOut.
	 */
	InputStream update(InputStream xmlIn) throws Exception;	
	
	/**
	 * Delete a document
	 * @param		xmlIn -- xmlIn is a stream containing an xml formatted Key Value Set
	 * 		<KeyValueSet>
	 * 			<keyValue contentType = "java.lang.String">the docId</keyValue>
	 *		</KeyValueSet>
	 * @throws		Exception 
	 * @see checkOut.
	 */
	void delete(InputStream xmlIn) throws Exception;	
}
