/*
 * Test double whose post counts each call and always returns an ExceptionPump over empty input, so
 * getPostCount shows how many attempts the retry logic made.
 */
package com.milavel.himalaya.client;

import com.milavel.aqueduct.testhelper.ExceptionPump;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class SimFailHimalayaRipTideClient extends HimalayaRipTideClient {

	protected InputStream post(String resourceUrl, InputStream data) throws Exception {
		ByteArrayInputStream response = new ByteArrayInputStream("<service.response status=\"received\"/>".getBytes());
		count++;

		return new ExceptionPump(new ByteArrayInputStream("".getBytes()));
	}
	public long getPostCount() {
		return count;
	}
	private long count = 0l;
}
