/*
 * Checks how ChannelUrlProvider.prepareUrl resolves a channel address: a plain http address comes
 * back unchanged with no request, a wtfinfo address gets the cmd of the load.php reply, and a
 * reply without cmd or a 404 gives null.
 */
package com.calnetra.mytv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChannelUrlProviderTest extends ServedTest {

	private final List<String> received = new ArrayList<>();

	/**
	 * Waits for the first value handed to the callback, so a failure must still call it, with
	 * null.
	 */
	private String resolve(String channelUrl) throws Exception {
		received.clear();
		new ChannelUrlProvider().prepareUrl(channelUrl, received::add);
		runUntil(() -> !received.isEmpty());
		return received.get(0);
	}

	@Test
	public void plainAddressPassesUnchangedAndMiddlewareAnswersAreResolved() throws Exception {
		assertEquals("http://127.0.0.1:9/a.ts", resolve("http://127.0.0.1:9/a.ts"));
		assertTrue(requests.isEmpty());

		serve("/stalker_portal/server/load.php", "{\"js\":{\"cmd\":\"http://127.0.0.1:9/b.ts\"}}");
		assertEquals("http://127.0.0.1:9/b.ts", resolve("wtfinfo://b"));

		serve("/stalker_portal/server/load.php", "{\"js\":{}}");
		assertNull(resolve("wtfinfo://c"));
		answers.clear();
		assertNull(resolve("wtfinfo://d"));
	}
}
