/*
 * Tests that run LoadTester against an in-process GatewayStub and check the form fields of each
 * post it receives. Before each test, a stub starts on a free port and the epg.gateway.url
 * property is pointed at it. After each test, the stub is stopped. One test instead points the
 * property at a port with nothing listening.
 */
package com.valvotor.epg.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.GatewayStub;

/** LoadTester's runs against the payment gateway stand-in. */
public class LoadTesterTest {

	GatewayStub gateway;

	@Before
	public void start() throws Exception {
		gateway = new GatewayStub(0);
		System.setProperty("epg.gateway.url", "http://localhost:" + gateway.port() + "/");
	}

	@After
	public void stop() {
		// Stopping the stub after each test frees its port, so every test gets its own gateway and
		// its own list of posts.
		gateway.close();
	}

	@Test
	public void motoRunPostsEachTransactionWithItsCard() {
		// The test expects a first argument of 1 to give MOTO posts and a second argument of 2 to
		// give exactly two posts.
		new LoadTester(new String[] { "1", "2" }).writeMessage();
		List<Map<String, String>> posts = gateway.posts();
		assertEquals(2, posts.size());
		// The second post is checked so that card fields are shown to be sent for each
		// transaction, not just the first.
		Map<String, String> post = posts.get(1);
		assertEquals("MOTO", post.get("TransactionType"));
		assertEquals("00001743", post.get("Merchant.mstrMerchantId"));
		assertEquals("50", post.get("Merchant.mstrTxnAmount"));
		assertEquals("GMT+05:30", post.get("Merchant.mstrGMTTimeOffset"));
		assertEquals("4012888888881881", post.get("CardInfo.mstrCardNo"));
		assertEquals("Jane Sample", post.get("CardInfo.mstrNameOnCard"));
		assertEquals("05", post.get("MPIData.mstrECI"));
		assertEquals("523466", post.get("BillToAddress.mstrZip"));
		assertNull(post.get("Merchant.mstrVendor"));
	}

	@Test
	public void sslRunPostsNoCard() {
		new LoadTester(new String[] { "2", "1" }).writeMessage();
		Map<String, String> post = gateway.posts().get(0);
		assertEquals("SSL", post.get("TransactionType"));
		assertEquals("POST", post.get("Merchant.mstrResponseMethod"));
		assertEquals("INR", post.get("Merchant.mstrTxnCurrency"));
		assertEquals("INV123", post.get("Merchant.mstrInvoiceNo"));
		assertEquals("req.Preauthorization", post.get("Merchant.mstrMessageType"));
		assertEquals("500", post.get("Merchant.mstrTxnAmount"));
		assertEquals("$12.45", post.get("MPIData.mstrDisplayAmount"));
		// An SSL post must carry no field at all under the CardInfo prefix.
		assertFalse(post.keySet().stream().anyMatch(field -> field.startsWith("CardInfo.")));
	}

	@Test
	public void unreachableGatewayMakesThePostThrow() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port with no listener, so a
		// connection there is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("epg.gateway.url", "http://localhost:" + closedPort + "/");
		try {
			// The test expects TestMoto to let the ConnectException escape rather than catch it.
			new LoadTester(new String[] { "1", "1" }).TestMoto();
			fail("a post to no gateway went through");
		} catch (ConnectException expected) {
		}
	}
}
