package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest extends AppTest {
	@Test
	public void billing() {
		launch();
		activity.setBillingState(true, b64("[{\"editionId\":5}]"));
		idle();
		System.out.println(WebCalls.calls);
		assertEquals(Boolean.TRUE, activity.billingReady);
	}
}
