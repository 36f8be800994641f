package com.valvotor.epg.sfa.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts transactions to the payment gateway whose URL the system property
 * epg.gateway.url gives. Each transaction is one form-encoded HTTP POST of
 * its type and every field that is set of the objects given, each named
 * Class.field, for example Merchant.mstrTxnAmount.
 */
public class PostLib {

	/**
	 * The order of the parts sets the order of the body: bill-to, ship-to, merchant, MPI data,
	 * then card.
	 */
	public String postMOTO(BillToAddress oBTA, ShipToAddress oSTA,
			Merchant oMerchant, MPIData oMPI, CardInfo oCI) throws Exception {
		return post("MOTO", oBTA, oSTA, oMerchant, oMPI, oCI);
	}

	public String postSSL(BillToAddress oBTA, ShipToAddress oSTA,
			Merchant oMerchant, MPIData oMPI, CardInfo oCI) throws Exception {
		return post("SSL", oBTA, oSTA, oMerchant, oMPI, oCI);
	}

	/**
	 * @return the gateway's reply.
	 * @exception Exception when no gateway is set, it can't be reached or it
	 *                does not answer 200.
	 */
	private String post(String transactionType, Object... parts)
			throws Exception {
		String gateway = System.getProperty("epg.gateway.url");
		if (gateway == null) {
			throw new IOException("The system property epg.gateway.url is not set");
		}
		StringBuilder body = new StringBuilder("TransactionType=" + transactionType);
		for (Object part : parts) {
			// A null part is skipped, so a MOTO without MPI data sends none of its fields.
			if (part == null) {
				continue;
			}
			// getDeclaredFields includes private fields but not inherited ones, and setAccessible
			// opens the private ones. The language does not fix the order of the fields.
			for (Field field : part.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				Object value = field.get(part);
				if (value != null) {
					// Only values are URL-encoded, not names; for example, 12.50 goes out as
					// Merchant.mstrTxnAmount=12.50.
					body.append('&').append(part.getClass().getSimpleName())
							.append('.').append(field.getName()).append('=')
							.append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
				}
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(gateway).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Any other status, 201 included, throws without the body being read.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("The gateway answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			// The whole reply is read as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
