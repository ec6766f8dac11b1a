/*
 * Defines a workflow message made of an integer event id, document, workflow, sender and receiver
 * ids, and a map of string properties kept in entity-encoded form. Event ids are public int
 * constants, and a static initializer reads them by reflection into a value-to-name map used by
 * getEventName and getMessageCount. Ids below END_CLASSIC are checked in the constructors: the
 * five-argument constructor takes only error or system-failure ids, the four-argument one refuses
 * them, and a given workflowId must be 36 characters long and start with three digits. equals,
 * toString and hashCode all walk fieldNames and call each matching getter by reflection, so
 * properties take part through the XML text from getProperties.
 */
package com.milavel.himalaya.service.message;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;
import com.milavel.utilities.xml.EntityEncodedInputStream;
import com.milavel.utilities.xml.EntityEncoding;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Message
{
  /**
   * The order of these names sets the order of toString output and of equals comparisons. Each
   * name needs a public no-argument getter named "get" plus the capitalised name, or equals and
   * toString throw RuntimeException.
   */
  String[] fieldNames = { "eventId", "documentId", "workflowId", "senderId", "receiverId", "properties" };

  /**
   * Maps each Integer constant value to its constant name. It stays null if the static initializer
   * fails, and then getEventName and getMessageCount throw NullPointerException.
   */
  protected static HashMap eventIdToNameMap = null;

  /**
   * Instances built through the protected constructor keep 0 here, which is the value of
   * SYSTEM_FAILURE.
   */
  protected int eventId = 0;

  private String documentId = null;

  private String workflowId = null;

  private String senderId = null;

  private String receiverId = null;

   static
   {
     try
     {
       HashMap _eventIdToNameMap = new HashMap();
       // Field.getInt needs a receiver, so a throwaway instance is built; static fields ignore it.
       // CASE_KILLED_STATUS is classic and neither error nor failure, and the workflowId is null,
       // so this passes the four-argument constructor's checks.
       Message msg = new Message("0", Message.CASE_KILLED_STATUS, new MessageTrackingInformation("nowhere"));
       // getFields returns public fields only. Every public field here is a static final int, so
       // getInt succeeds, while the private range bounds and the protected and package fields are
       // left out of the map.
       Field [] msgFieldList = Message.class.getFields();

       for(int fieldListEntry = 0; fieldListEntry < msgFieldList.length; ++fieldListEntry)
       {
         // If two constants shared a value, the one visited later would overwrite the name.
         // getFields gives no fixed order, so which name wins would not be predictable.
         _eventIdToNameMap.put(new Integer(msgFieldList[ fieldListEntry ].getInt(msg)),
                                           msgFieldList[ fieldListEntry ].getName());
       }
       // The shared field is assigned only after the loop ends, so a partly filled map is never
       // published.
       eventIdToNameMap = _eventIdToNameMap;
     }
       catch(Exception E)
       {
         // The name map stays null if the fields cannot be read.
       }
   }

   /**
    * Leaves every id null and eventId at 0 and skips all validation. Callers fill values through
    * the protected setters.
    */
   protected Message()
   {
   }

// ---- Event identifiers - values must be unique ----

  // Error types...
  public static final int    SYSTEM_FAILURE                 =  0;
  /**
   * SYSTEM_FAILURE (0) and ERROR (1) are the only classic ids that isSystemFailure and isError
   * accept, so these are the only classic ids the five-argument constructor allows.
   */
  public static final int    ERROR                          =  1;

  // Metadata messages...
  public static final int    CASE_METADATA_CHANGE           =  2;
  public static final int    TC_METADATA_CHANGE             =  3;

  // Citation messages...
  public static final int    TC_PRIMARY_CITE_CHANGE         =  4;
  public static final int    TC_KILLED_STATUS               =  5;
  public static final int    CASE_KILLED_STATUS             =  6;
  public static final int    CASE_PRIMARY_CITE_CHANGE       =  7;

  // Publish messages...
  public static final int    TC_ON_WESTLAW                  =  8;
  public static final int    CASE_ON_WESTLAW                =  9;
  public static final int    DELETE_DOCUMENT                = 10;

  // Document messages...
  public static final int    NEW_DOCUMENT                   = 11;
  public static final int    UPDATE_DOCUMENT                = 12;
  public static final int    NEEDS_REVIEW                   = 13;
  public static final int    NO_REVIEW                      = 14;
  public static final int    NOTHING_FOUND                  = 15;
  public static final int    COMPLETED                      = 16;

  // Relationship messages...
  public static final int    HAS_RELATIONSHIPS              = 17;
  public static final int    NO_RELATIONSHIPS               = 18;
  public static final int    SUSPEND_QUEUE                  = 19;
  public static final int    RESUME_QUEUE                   = 20;
  public static final int    END_WORKFLOW                   = 21;

  public static final int    RESOLVED_ERROR                 = 22;
  public static final int    RESOLVED_SYSTEM_FAILURE        = 24;

  public static final int    REPUBLISH                      = 23;
  public static final int    TC_LEGACY                      = 25;
  public static final int    PUBLISH                        = 26;
  public static final int    LOAD_COMPLETE                  = 27;
  public static final int    LOAD_METADATA                  = 28;
  public static final int    DOC_LOADED                     = 29;
  public static final int    NEW_PDF                        = 30;
  public static final int    NEW_TC                         = 31;
  public static final int    NEW_CASE                       = 32;
  public static final int    DOC_FAMILY_NOT_RESOLVED        = 33;
  public static final int    DOC_FAMILY_UPDATE              = 34;
  public static final int    DOC_FAMILY_RESOLVED            = 35;
  public static final int    TERMINATE_WORKFLOW             = 36;
  public static final int    NOTHING_FOUND_NEEDS_REVIEW     = 37;
  public static final int    WLNV_ONLY                      = 38;
  public static final int    PDF_MATCHED_TEXT_BRIEF         = 39;
  public static final int    LOAD_RELATIONSHIPS             = 40;
  public static final int    HAS_RELATIONSHIPS_INITIATOR    = 41;
  public static final int    TC_EXPLICIT                    = 42;
  public static final int    FIND_LINKS                     = 43;
  public static final int    LOAD_EXPLICIT_LINKS            = 44;
  public static final int    RELATIONSHIPS_LOADED           = 45;
  public static final int    DOC_LOAD_COMPLETE              = 46;
  public static final int    PDF_MATCHED_TEXT_BRIEF_INITIATOR = 47;
  public static final int    TC_EXPLICIT_COMPLETE           = 48;
  public static final int    RETRO_DOC_LOADED               = 49;
  public static final int    NO_RELATIONSHIPS_PUBLISHED     = 50;
  public static final int    ON_HOLD                        = 51;
  public static final int    RELATIONSHIP_WARNING           = 52;
  public static final int    RETRY                          = 53;

  // Test values...
  public static final int    TEST_WORKFLOW_INCOMING         = 996;
  public static final int    TEST_WORKFLOW_OUTGOING         = 997;
  /**
   * isClassic treats every value below this one as classic, including the test values 996 and 997.
   * This constant itself is not classic.
   */
  public static final int    END_CLASSIC                    = 1000;

  public static final int    DL_DOC_LOADED                  = 1001;
  public static final int    DL_KILLED_DOC                  = 1002;
  public static final int    DL_KILLED_LTC                  = 1003;
  public static final int    DL_KILLED_STATUS               = 1004;
  public static final int    DL_METADATA_BUILD              = 1005;
  public static final int    DL_METADATA_LTC                = 1006;
  public static final int    DL_METADATA_UPDATE             = 1007;
  public static final int    DL_OC_KILLED                   = 1008;
  public static final int    DL_OC_LTC                      = 1009;
  public static final int    DL_OC_METADATA                 = 1010;
  public static final int    DL_OC_RELEASE                  = 1011;
  public static final int    OC_DL_LOAD                     = 1012;
  public static final int    OC_METADATA_LOAD               = 1013;
  public static final int    OC_WL_ONLY                     = 1014;
  public static final int    WLNV_TERMINATE_WORKFLOW        = 1015;
  public static final int    WLNV_TERMINATE_OC_WORKFLOW     = 1016;
  public static final int    TNDX_ONLY_LOAD                 = 1017;
  public static final int    TNDX_DUAL_LOAD                 = 1018;
  public static final int    STAR_PAGE_ONLY_LOAD            = 1019;
  public static final int    STAR_PAGE_DUAL_LOAD            = 1020;
  public static final int    SUPERQUICK_WL_LOAD             = 1021;
  public static final int    SUPERQUICK_DUAL_LOAD           = 1022;
  public static final int    OC_LTC_BAD                     = 1023;

 // ---- Completed messages ----
  public static final int    DL_DOC_LOADED_COMPLETED        = 1501;
  public static final int    DL_KILLED_DOC_COMPLETED        = 1502;
  public static final int    DL_KILLED_LTC_COMPLETED        = 1503;
  public static final int    DL_METADATA_BUILD_COMPLETED    = 1504;
  public static final int    DL_METADATA_LTC_COMPLETED      = 1505;
  public static final int    DL_OC_KILLED_COMPLETED         = 1506;
  public static final int    DL_OC_LTC_COMPLETED            = 1507;
  public static final int    DL_OC_METADATA_COMPLETED        = 1508;
  public static final int    DL_OC_RELEASE_COMPLETED        = 1509;
  public static final int    OC_DL_LOAD_COMPLETED           = 1510;
  public static final int    OC_WL_ONLY_COMPLETED           = 1511;
  public static final int    OC_METADATA_LOAD_COMPLETED     = 1512;
  public static final int    TNDX_ONLY_LOAD_COMPLETED       = 1513;
  public static final int    TNDX_DUAL_LOAD_COMPLETED       = 1514;
  public static final int    STAR_PAGE_ONLY_LOAD_COMPLETED  = 1515;
  public static final int    STAR_PAGE_DUAL_LOAD_COMPLETED  = 1516;
  public static final int    SUPERQUICK_WL_LOAD_COMPLETED   = 1517;
  public static final int    SUPERQUICK_DUAL_LOAD_COMPLETED = 1518;
  public static final int    OC_LTC_BAD_COMPLETED           = 1519;

  /**
   * isError uses strict comparisons, so only 1601 to 1698 fall in the range and these bounds
   * themselves do not. Being private, the bounds are not in the name map.
   */
  private static final int   ERROR_RANGE_BEGIN              = 1600;
  public static final int    DL_DOC_LOADED_ERROR            = 1601;
  public static final int    DL_KILLED_DOC_ERROR            = 1602;
  public static final int    DL_KILLED_LTC_ERROR            = 1603;
  public static final int    DL_METADATA_BUILD_ERROR        = 1604;
  public static final int    DL_METADATA_LTC_ERROR          = 1605;
  public static final int    DL_OC_KILLED_ERROR             = 1606;
  public static final int    DL_OC_LTC_ERROR                = 1607;
  public static final int    DL_OC_METADATA_ERROR           = 1608;
  public static final int    DL_OC_RELEASE_ERROR            = 1609;
  public static final int    OC_DL_LOAD_ERROR               = 1610;
  public static final int    OC_WL_ONLY_ERROR               = 1611;
  public static final int    OC_METADATA_LOAD_ERROR         = 1612;
  public static final int    TNDX_ONLY_LOAD_ERROR           = 1613;
  public static final int    TNDX_DUAL_LOAD_ERROR           = 1614;
  public static final int    STAR_PAGE_ONLY_LOAD_ERROR      = 1615;
  public static final int    STAR_PAGE_DUAL_LOAD_ERROR      = 1616;
  public static final int    SUPERQUICK_WL_LOAD_ERROR       = 1617;
  public static final int    SUPERQUICK_DUAL_LOAD_ERROR     = 1618;
  public static final int    OC_LTC_BAD_ERROR               = 1619;
  private static final int   ERROR_RANGE_END                = 1699;

  /**
   * The same exclusive bounds apply here: isSystemFailure accepts 1701 to 1798 plus
   * SYSTEM_FAILURE.
   */
  private static final int   SYSTEM_FAILURE_RANGE_BEGIN     = 1700;
  public static final int    DL_DOC_LOADED_SYS_FAIL         = 1701;
  public static final int    DL_KILLED_DOC_SYS_FAIL         = 1702;
  public static final int    DL_KILLED_LTC_SYS_FAIL         = 1703;
  public static final int    DL_METADATA_BUILD_SYS_FAIL     = 1704;
  public static final int    DL_METADATA_LTC_SYS_FAIL       = 1705;
  public static final int    DL_OC_KILLED_SYS_FAIL          = 1706;
  public static final int    DL_OC_LTC_SYS_FAIL             = 1707;
  public static final int    DL_OC_METADATA_SYS_FAIL        = 1708;
  public static final int    DL_OC_RELEASE_SYS_FAIL         = 1709;
  public static final int    OC_DL_LOAD_SYS_FAIL            = 1710;
  public static final int    OC_WL_ONLY_SYS_FAIL            = 1711;
  public static final int    OC_METADATA_LOAD_SYS_FAIL      = 1712;
  public static final int    TNDX_ONLY_LOAD_SYS_FAIL        = 1713;
  public static final int    TNDX_DUAL_LOAD_SYS_FAIL        = 1714;
  public static final int    STAR_PAGE_ONLY_LOAD_SYS_FAIL   = 1715;
  public static final int    STAR_PAGE_DUAL_LOAD_SYS_FAIL   = 1716;
  public static final int    SUPERQUICK_WL_LOAD_SYS_FAIL    = 1717;
  public static final int    SUPERQUICK_DUAL_LOAD_SYS_FAIL  = 1718;
  public static final int    OC_LTC_BAD_SYS_FAIL            = 1719;
  private static final int   SYSTEM_FAILURE_RANGE_END       = 1799;

  public static final int    RESOLVED_DL_DOC_LOADED_ERROR         = 1801;
  public static final int    RESOLVED_DL_KILLED_DOC_ERROR         = 1802;
  public static final int    RESOLVED_DL_KILLED_LTC_ERROR         = 1803;
  public static final int    RESOLVED_DL_METADATA_BUILD_ERROR     = 1804;
  public static final int    RESOLVED_DL_METADATA_LTC_ERROR       = 1805;
  public static final int    RESOLVED_DL_OC_KILLED_ERROR          = 1806;
  public static final int    RESOLVED_DL_OC_LTC_ERROR             = 1807;
  public static final int    RESOLVED_DL_OC_METADATA_ERROR        = 1808;
  public static final int    RESOLVED_DL_OC_RELEASE_ERROR         = 1809;
  public static final int    RESOLVED_OC_DL_LOAD_ERROR            = 1810;
  public static final int    RESOLVED_OC_WL_ONLY_ERROR            = 1811;
  public static final int    RESOLVED_OC_METADATA_LOAD_ERROR      = 1812;
  public static final int    RESOLVED_TNDX_ONLY_LOAD_ERROR        = 1813;
  public static final int    RESOLVED_TNDX_DUAL_LOAD_ERROR        = 1814;
  public static final int    RESOLVED_STAR_PAGE_ONLY_LOAD_ERROR   = 1815;
  public static final int    RESOLVED_STAR_PAGE_DUAL_LOAD_ERROR   = 1816;
  public static final int    RESOLVED_SUPERQUICK_WL_LOAD_ERROR    = 1817;
  public static final int    RESOLVED_SUPERQUICK_DUAL_LOAD_ERROR  = 1818;
  public static final int    RESOLVED_OC_LTC_BAD_ERROR            = 1819;

  public static final int    RESOLVED_DL_DOC_LOADED_SYS_FAIL         = 1901;
  public static final int    RESOLVED_DL_KILLED_DOC_SYS_FAIL         = 1902;
  public static final int    RESOLVED_DL_KILLED_LTC_SYS_FAIL         = 1903;
  public static final int    RESOLVED_DL_METADATA_BUILD_SYS_FAIL     = 1904;
  public static final int    RESOLVED_DL_METADATA_LTC_SYS_FAIL       = 1905;
  public static final int    RESOLVED_DL_OC_KILLED_SYS_FAIL          = 1906;
  public static final int    RESOLVED_DL_OC_LTC_SYS_FAIL             = 1907;
  public static final int    RESOLVED_DL_OC_METADATA_SYS_FAIL        = 1908;
  public static final int    RESOLVED_DL_OC_RELEASE_SYS_FAIL         = 1909;
  public static final int    RESOLVED_OC_DL_LOAD_SYS_FAIL            = 1910;
  public static final int    RESOLVED_OC_WL_ONLY_SYS_FAIL            = 1911;
  public static final int    RESOLVED_OC_METADATA_LOAD_SYS_FAIL      = 1912;
  public static final int    RESOLVED_TNDX_ONLY_LOAD_SYS_FAIL        = 1913;
  public static final int    RESOLVED_TNDX_DUAL_LOAD_SYS_FAIL        = 1914;
  public static final int    RESOLVED_STAR_PAGE_ONLY_LOAD_SYS_FAIL   = 1915;
  public static final int    RESOLVED_STAR_PAGE_DUAL_LOAD_SYS_FAIL   = 1916;
  public static final int    RESOLVED_SUPERQUICK_WL_LOAD_SYS_FAIL    = 1917;
  public static final int    RESOLVED_SUPERQUICK_DUAL_LOAD_SYS_FAIL  = 1918;
  public static final int    RESOLVED_OC_LTC_BAD_SYS_FAIL            = 1919;


  /**
   * Negative values also count as classic, because the only test is being below 1000.
   */
  public static boolean isClassic(int t) {
    return t < END_CLASSIC;
  }

  /**
   * For example, 1 and 1619 give true, while 1600, 1699 and 1519 give false.
   */
  public static boolean isError(int t) {
    return ERROR == t || (t > ERROR_RANGE_BEGIN && t < ERROR_RANGE_END);
  }

  public static boolean isSystemFailure(int t) {
    return SYSTEM_FAILURE == t || (t > SYSTEM_FAILURE_RANGE_BEGIN && t < SYSTEM_FAILURE_RANGE_END);
  }

// -------------------------- Event Identifiers End  ----------------------

  private HashMap properties = new HashMap();

  /**
   * Passes a null workflowId on. For a classic id, documentId and the tracking info must therefore
   * be non-null, and ERROR and SYSTEM_FAILURE are refused.
   */
  public Message(String documentId, int eventId, MessageTrackingInformation messageTrackingInfo)
  {
    this(documentId, eventId, messageTrackingInfo, null);
  }

  /**
   * Creates an error or system failure message. When an exception is given,
   * its class name and message are stored in the "error" property.
   */
  public Message(String documentId, int eventId, MessageTrackingInformation messageTrackingInfo, String workflowId, Exception e)
  {
    // Non-classic ids skip every check here, including the workflowId format. For classic ids the
    // workflowId is used without a null test, so a null workflowId throws NullPointerException.
    if(isClassic(eventId))
    {
      if(!isError(eventId) && !isSystemFailure(eventId))
      {
        throw new IllegalArgumentException(eventId + " is not a valid event identifier");
      }

      if(workflowId.length() != 36)
        throw new IllegalArgumentException("Invalid workflowId length: " + workflowId.length());

      // These three leading digits are what getWorkflowSequence later parses as a number.
      if(!(Character.isDigit(workflowId.charAt(0)) &&
          Character.isDigit(workflowId.charAt(1)) &&
          Character.isDigit(workflowId.charAt(2))))
      {
        throw new IllegalArgumentException("Invalid workflowId prefix: " + workflowId.substring(0, 3));
      }
    }
    // A null messageTrackingInfo throws NullPointerException two lines below, because no null
    // check guards it on this path.
    this.documentId = documentId;
    this.eventId = eventId;
    this.senderId = messageTrackingInfo.getFromServiceId();
    this.receiverId = messageTrackingInfo.getToServiceId();
    this.workflowId = workflowId;

    // eventId was assigned above, so setProperty's reserved-name check sees the new id. A null
    // exception message shows up as the text "null" in the stored value.
    if(e != null)
    {
      setProperty("error", e.getClass().getName() + " - " + e.getMessage());
    }
  }

  public Message(String documentId, int eventId, MessageTrackingInformation messageTrackingInfo, String workflowId)
  {
    // Both 0 and 1 are refused here, so error and failure messages can only be built through the
    // five-argument constructor.
    if(isClassic(eventId) &&
       (isError(eventId) || isSystemFailure(eventId)))
    {
      throw new IllegalArgumentException(eventId + " is not a valid eventId identifier");
    }

    if(isClassic(eventId))
    {
      if((null == documentId) || (null == messageTrackingInfo))
      {
        throw new IllegalArgumentException("message arguments cannot be null");
      }

      // For a classic id the workflowId is optional, but if one is given it must have the same
      // 36-character, three-digit form that the error constructor requires.
      if(workflowId != null)
      {
        if(workflowId.length() != 36)
          throw new IllegalArgumentException("Invalid workflowId length: " + workflowId.length());

        if(!(Character.isDigit(workflowId.charAt(0)) &&
            Character.isDigit(workflowId.charAt(1)) &&
            Character.isDigit(workflowId.charAt(2))))
        {
          throw new IllegalArgumentException("Invalid workflowId prefix: " + workflowId.substring(0, 3));
        }
      }
    }
    this.documentId = documentId;
    this.eventId = eventId;
    // Non-classic ids skip the null checks, so a null messageTrackingInfo throws
    // NullPointerException at this line.
    this.senderId = messageTrackingInfo.getFromServiceId();
    this.receiverId = messageTrackingInfo.getToServiceId();
    this.workflowId = workflowId;
  }

  public int getEventId() {
    return eventId;
  }

  /**
   * Only values reached through the getters in fieldNames are compared. Properties are compared as
   * the encoded XML strings from getProperties, and eventId as a boxed Integer.
   */
  public boolean equals(Object obj)
  {
    boolean rValue = false;

    // A null argument or an object that is not a Message fails instanceof, so the result stays
    // false. Subclass instances can compare equal.
    if(obj instanceof Message)
    {
      Message compMessage = (Message)obj;
      rValue = true;

      Object localValue = null;
      Object remoteValue = null;
      String fieldName = null;

      for (int fieldListEntry = 0; fieldListEntry < fieldNames.length; ++fieldListEntry)
      {
        try
        {
          fieldName = fieldNames[fieldListEntry];
          String methodName = "get" + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
          // Method.invoke dispatches virtually, so a subclass that overrides a getter has its
          // version used on both sides.
          Method fieldMethod = Message.class.getMethod(methodName, null);
          localValue = fieldMethod.invoke(this, null);
          remoteValue = fieldMethod.invoke(compMessage, null);
          // "this" and "that" values both non-null...
          if ((null != localValue) && (null != remoteValue))
          {
            // Two null values count as equal. A single null makes the branch below see different
            // references and return false.
            if (!localValue.equals(remoteValue))
            {
              rValue = false;
              break;
            }
          }
          // else if only one of them is null....
          else if (localValue != remoteValue)
          {
            rValue = false;
            break;
          }
        }
        catch(Exception e)
        {
          // Only the message text is kept, so the original exception type and stack are lost.
          throw new RuntimeException(e.getMessage());
        }
      }
    }
    return rValue;
  }

  /**
   * Built through toString from the same getters that equals compares, so equal messages hash
   * alike.
   */
  public int hashCode()
  {
    return toString().hashCode();
  }

  /**
   * Produces text such as "eventId=6 documentId=0 workflowId=null senderId=a receiverId=b
   * properties=...", with fields in fieldNames order and null values printed as "null".
   */
  public String toString() {

    StringBuffer rValue = new StringBuffer();
    Object localValue = null;
    String fieldName = null;

    for(int fieldListEntry = 0; fieldListEntry < fieldNames.length; ++fieldListEntry)
    {
      try
      {
        fieldName = fieldNames[fieldListEntry];
        String methodName = "get" + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
        Method fieldMethod = Message.class.getMethod(methodName, null);
        localValue = fieldMethod.invoke(this, null);
        rValue.append(fieldName);
        rValue.append("=");
        rValue.append(localValue);
        rValue.append(" ");
      }
      catch(Exception E)
      {
        // Unlike equals, this wraps the whole reflection exception as the cause.
        throw new RuntimeException(E);
      }
    }

    // Removes the trailing space added after the last field. fieldNames is never empty, so the
    // buffer always has at least one character.
    rValue.deleteCharAt(rValue.length() - 1);
    return rValue.toString();
  }

  public String getDocumentId() {
    return documentId;
  }

  public String getWorkflowId() {
    return workflowId;
  }

  public String getSenderId() {
    return senderId;
  }

  public String getReceiverId() {
    return receiverId;
  }

  /**
   * None of these setters applies the event-id or workflowId checks that the constructors do.
   */
  public void setReceiverId(String receiverId) {
    this.receiverId = receiverId;
  }

  /**
   * Changing the id here also changes which properties setProperty and setProperties accept under
   * the "error" name.
   */
  protected void setEvent(int eventId) {
    this.eventId = eventId;
  }

  protected void setWorkflowId(String workflowId) {
    this.workflowId = workflowId;
  }

  public void setSenderId(String senderId) {
    this.senderId = senderId;
  }

  protected void setDocumentId(String documentId) {
    this.documentId = documentId;
  }

  /**
   * Returns null when no public constant has this value. For example, an eventId of 6 gives
   * "CASE_KILLED_STATUS".
   */
  public String getEventName()
  {
    return (String)eventIdToNameMap.get(new Integer(getEventId()));
  }

  /**
   * Counts distinct values among the public constants, not the number of constants, since equal
   * values share one map entry.
   */
  public static int getMessageCount()
  {
    return eventIdToNameMap.size();
  }

  /**
   * Parses the first three characters as a decimal number, so a workflowId starting "007" gives 7,
   * and a null workflowId gives 0. A value set without validation that is shorter than three
   * characters throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
   */
  public int getWorkflowSequence() {
    int workflowNumber = 0;

    if(workflowId != null)
    {
      workflowNumber = Integer.parseInt(workflowId.substring(0,3));
    }

    return workflowNumber;
  }


  /**
   * Add a property to the set of properties.
   *
   * @param propName A <code>String</code> containing the property name.
   * @param propValue A <code>String</code> containing the property value.
   */
  public void setProperty(String propName, String propValue) {
    // The "error" name is refused only for classic ids other than ERROR and SYSTEM_FAILURE.
    // Non-classic messages may always set it.
    if (isClassic(eventId) && propName.equals("error") &&
      !isError(this.eventId) &&
      !isSystemFailure(this.eventId))
    {
      throw new IllegalArgumentException(
        "'error' is a reserved propery for " + "Message objects of event id ERROR and " + "SYSTEM_FAILURE.");
    }
    try {
      // Converts the value to bytes with the platform default charset, passes them through the
      // entity-encoding stream and stores the encoded text. A null value throws
      // NullPointerException here, which is caught and rethrown as RuntimeException.
      propValue = StreamHelper.toString(new EntityEncodedInputStream(new ByteArrayInputStream(propValue.getBytes())));
      this.properties.put(propName, propValue);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get a property.
   *
   * @param propName The name of the property to return.
   */
  public String getProperty(String propName) {
    String rValue = null;

    if (this.properties.containsKey(propName)) {
      try {
        // Reverses the encoding done by setProperty. If decoding throws, the stored text is
        // returned unchanged. A missing name gives null.
        rValue = EntityEncoding.decode((String) this.properties.get(propName));
      } catch (Exception ignored) {
        rValue = (String) this.properties.get(propName);
      }
    }
    return rValue;
  }


  /**
   * Convenience method to retrieve a set of XML encoded properties.
   *
   * @return A <code>String</code> containing the XML encoded properties.
   */
  public String getProperties() {
    PropertySetHandler psh = new PropertySetHandler();

    // The XML text built here is also what equals, toString and hashCode use for the properties.
    return psh.encode(properties);
  }

  /**
   * Convenience method to fully set the properties list with a set of XML encoded properties.
   *
   * @param properties A <code>String</code> containing the XML encoded properties.
   */
  public void setProperties(String properties) throws HotPotato {
    try {
      PropertySetHandler psh = new PropertySetHandler();
      // The decoded map replaces every current property rather than merging with them.
      HashMap tempProperties = psh.decode(properties);

      if (isClassic(eventId) && tempProperties.containsKey("error") &&
        !isError(this.eventId) &&
        !isSystemFailure(this.eventId)) {
        // This exception is thrown inside the try block, so the catch below wraps it in HotPotato;
        // callers see HotPotato, never IllegalArgumentException.
        throw new IllegalArgumentException(
          "'error' is a reserved propery for " + "Message objects of event id ERROR and " + "SYSTEM_FAILURE.");
      }
      else {
        this.properties = tempProperties;
      }
    }
    catch (Exception e) {
      throw new HotPotato("Unable to generate message: properties XML error!", e);
    }
  }


  /**
   * Convenience method to fully set the properties list with a set of XML encoded properties.
   *
   * @param properties An <code>InputStream</code> reference containing the XML encoded properties.
   */
  public void setProperties(InputStream properties) throws HotPotato {
    try {
      PushbackInputStream pbin = new PushbackInputStream(properties);
      // Reads one byte to test for an empty stream. An empty stream leaves the current properties
      // untouched and throws nothing.
      int b = pbin.read();
      if (b != -1) {
        // Pushes the byte back so the decoder reads the stream from its first byte.
        pbin.unread(b);
        PropertySetHandler psh = new PropertySetHandler();
        HashMap tempProperties = psh.decode(pbin);
        if (isClassic(eventId) && tempProperties.containsKey("error") &&
          !isError(this.eventId) &&
          !isSystemFailure(this.eventId)) {
          throw new IllegalArgumentException(
            "'error' is a reserved propery for " + "Message objects of event id ERROR and " + "SYSTEM_FAILURE.");
        } else {
          // As with the String version, the decoded map replaces the whole property set, and a
          // refused "error" property ends up wrapped in HotPotato.
          this.properties = tempProperties;
        }
      }
    } catch (Exception e) {
      throw new HotPotato("Unable to generate message: properties XML error!", e);
    }
  }
}
