package com.milavel.himalaya.client;

import com.milavel.aqueduct.testhelper.ExceptionPump;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * This class serves as a test mockup of a HimalayaRipTideClient
 */
class SimSuccessfulRetryHimalayaRipTideClient extends HimalayaRipTideClient {

	protected InputStream post(String resourceUrl, InputStream data) throws Exception {
		ByteArrayInputStream response = new ByteArrayInputStream("<service.response status=\"received\"/>".getBytes());
		count++;

		// emulate delivery failures for the first four calls.. return a success on the following calls
		if (count >= 5) {
			return response;
		} else {
			// This fails while it is being read, which makes the caller wait one second and retry.
			return new ExceptionPump(new ByteArrayInputStream("".getBytes()));
		}
	}
	public long getPostCount() {
		return count;
	}
	private long count = 0l;
}
