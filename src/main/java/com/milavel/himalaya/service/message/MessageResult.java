package com.milavel.himalaya.service.message;

/**
 * <code>MessageResult</code> is the result reported for a Himalaya message,
 * rendered as XML by {@link #toString()}.
 *
 */
public class MessageResult {

	/**
	 * Constructor
	 *
	 */
	public MessageResult(String documentId, Integer eventId, String senderId, String result) {
		this.documentId = documentId;
		this.eventId = eventId;
		this.senderId = senderId;
		this.result = result;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public Integer getEventId() {
		return eventId;
	}

	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// eventId is unboxed here, so a result built with a null eventId throws
		// NullPointerException instead of rendering.
		return new StringBuffer()
			.append("<MessageResult documentId=\"")
			.append(escapeAttribute(documentId))
			.append("\" eventId=\"")
			.append(eventId.intValue())
			.append("\" senderId=\"")
			.append(escapeAttribute(senderId))
			.append("\" result=\"")
			.append(escapeAttribute(result))
			.append("\"/>")
			.toString();
	}

	/**
	 * Escapes the five XML special characters so a value cannot close the attribute early; for
	 * example a"b becomes a&quot;b. A null value stays null and the StringBuffer renders it as the
	 * text "null".
	 */
	private static String escapeAttribute(String value) {

		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String documentId = null;
	private Integer eventId = null;
	private String senderId = null;
	private String result = null;

}
