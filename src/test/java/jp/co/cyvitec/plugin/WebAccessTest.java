/*
 * Tests WebAccess's certificate pinning against a loopback HTTPS server. startServer loads the
 * PKCS12 key store, keeps the encoded public key of its "localhost" certificate in serverKey, and
 * serves an empty 200 on a free port. answers() reports whether a request to that server succeeds.
 * pinnedHttps registers pins, applies them with setupFix and checks each outcome in turn.
 * stopServer puts back the default socket factory saved in original.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against a loopback HTTPS server whose self-signed certificate (test data) has CN=localhost. */
@RunWith(RobolectricTestRunner.class)
public class WebAccessTest {
	HttpsServer server;
	byte[] serverKey;
	/**
	 * Read when the test instance is built, before any pin is registered, so stopServer can
	 * restore it.
	 */
	SSLSocketFactory original = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Before
	public void startServer() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/localhost.p12"), password);
		serverKey = keyStore.getCertificate("localhost").getPublicKey().getEncoded();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, and answers() reads it back from getAddress().
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Without keep-alive each request opens a new connection and handshake, so a changed pin
		// setting cannot be bypassed by reusing an earlier connection.
		System.setProperty("http.keepAlive", "false");
	}

	@After
	public void stopServer() {
		server.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(original);
	}

	boolean answers() {
		try {
			URL url = new URL("https://localhost:" + server.getAddress().getPort() + "/");
			return ((HttpsURLConnection) url.openConnection()).getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void pinnedHttps() throws Exception {
		byte[] otherKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded();
		// Nothing is pinned yet, and the self-signed certificate fails the default trust check.
		assertFalse(answers());

		WebAccess.addVerifySSL("localhost", serverKey, true);
		WebAccess.setupFix();
		assertTrue(answers());

		WebAccess.addVerifySSL("localhost", otherKey, true);
		WebAccess.setupFix();
		assertFalse(answers());

		WebAccess.addVerifySSLKey_start();
		WebAccess.addVerifySSLKey_add(otherKey);
		// The key set holds serverKey alongside another key, so the host answers again.
		WebAccess.addVerifySSLKey_add(serverKey);
		WebAccess.addVerifySSLKey_fix("localhost", true);
		WebAccess.setupFix();
		assertTrue(answers());

		WebAccess.addVerifySSL("localhost", serverKey, false);
		WebAccess.setupFix();
		assertFalse(answers());

		WebAccess.addVerifySSL("localhost", null, true);
		WebAccess.setupFix();
		assertFalse(answers());

		// Resetting the default first lets the assertion show that setupFix_NoDefault leaves it
		// untouched.
		HttpsURLConnection.setDefaultSSLSocketFactory(original);
		WebAccess.setupFix_NoDefault();
		assertSame(original, HttpsURLConnection.getDefaultSSLSocketFactory());
	}
}
