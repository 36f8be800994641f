/*
 * A STAND-IN for the payment gateway that LoadTester posts to through PostLib; not the real
 * gateway. It serves http on this machine's loopback address, takes each form-encoded POST,
 * answers with a transaction id of its own and the merchant transaction id and amount that it
 * received, approves nothing (as a stand-in for a billing service), and prints one line for each
 * post. The response URLs that the posts carry are data and are never called.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayStub {

	private final HttpServer mServer;

	private final List<Map<String, String>> mPosts = new ArrayList<>();

	/** Starts serving; a port of 0 takes any free one. */
	public GatewayStub(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String args[]) throws IOException {
		GatewayStub gateway = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Payment gateway stand-in on http://localhost:" + gateway.port() + "/");
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** The fields of each post taken so far, in order. */
	public synchronized List<Map<String, String>> posts() {
		return new ArrayList<>(mPosts);
	}

	public void close() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> post = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				post.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int txnId;
		synchronized (this) {
			mPosts.add(post);
			txnId = mPosts.size();
		}
		String merchantTxnId = post.getOrDefault("Merchant.mstrMerchantTxnId", "");
		String amount = post.getOrDefault("Merchant.mstrTxnAmount", "");
		System.out.println("Post " + txnId + ": " + post.get("TransactionType") + " for merchant "
				+ post.get("Merchant.mstrMerchantId") + ", merchant txn " + merchantTxnId
				+ ", amount " + amount + ": not approved");
		byte[] reply = ("TxnId=" + txnId
				+ "&MerchantTxnId=" + URLEncoder.encode(merchantTxnId, StandardCharsets.UTF_8)
				+ "&Amount=" + URLEncoder.encode(amount, StandardCharsets.UTF_8)
				+ "&RespCode=1&RespMessage=Not+approved").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}
}
