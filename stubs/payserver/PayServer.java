/*
 * Stand-in for the pay server, a billing service that is not rebuilt here: it
 * answers the dialog's confirm requests on loopback and always answers unpaid.
 * Tests start it in-process; stubs/hosts points api.pay.example at it.
 * Left out of the library's jar.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

public class PayServer {
	private final KeyPair keys;
	private final HttpServer server;

	public PayServer(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/payment/pass9/confirm", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = cipher(Cipher.ENCRYPT_MODE, reply(read(exchange.getRequestBody())).getBytes("utf-8"));
				body = Base64.getEncoder().encode(body);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
	}

	/** The public key the pay page hands to the dialog: Base64 of its X.509 encoding. */
	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public void stop() {
		server.stop(0);
	}

	/** The answer to valid validate data {"id":…,"price":…}: unpaid. */
	protected String answer(String data) {
		return "NOT_PAID";
	}

	private String reply(String form) {
		try {
			for (String pair : form.split("&")) {
				if (pair.startsWith("data=")) {
					byte[] data = Base64.getMimeDecoder().decode(URLDecoder.decode(pair.substring(5), "utf-8"));
					String text = new String(cipher(Cipher.DECRYPT_MODE, data), "utf-8");
					if (text.matches("\\{\"id\":\"[^\"]*\",\"price\":\"[^\"]*\"\\}")) {
						return answer(text);
					}
				}
			}
		} catch (Exception e) {
		}
		return "DATA_INVALID";
	}

	private byte[] cipher(int mode, byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, keys.getPrivate());
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("utf-8");
	}
}
