/*
 * Tests SSLContextCreator with one context that serves both ends of a loopback TLS exchange and
 * requires client authentication. Platform 1 runs on the default providers. Platform 0 runs with
 * Conscrypt inserted first. Platform 2 and a wrong password must both throw.
 */
package com.renralin.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;
import org.junit.Test;

public class SSLContextCreatorTest {
	@Test
	public void sunPlatformCompletesMutualHandshake() throws Exception {
		handshake(1);
	}

	@Test
	public void androidPlatformCompletesMutualHandshakeOnConscrypt() throws Exception {
		// Position 1 makes Conscrypt the preferred provider, and the finally block removes it so
		// later tests use the default providers.
		Security.insertProviderAt(Conscrypt.newProvider(), 1);
		try {
			handshake(0);
		} finally {
			Security.removeProvider("Conscrypt");
		}
	}

	@Test
	public void unknownPlatformAndWrongPasswordFail() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> create(2, "secret"));
		// The platform error message comes as the cause of the thrown RuntimeException.
		assertEquals("platfrom error:2", e.getCause().getMessage());
		assertThrows(RuntimeException.class, () -> create(1, "wrong"));
	}

	private static void handshake(int platform) throws Exception {
		SSLContext context = create(platform, "secret");
		// Port 0 picks a free port, with a backlog of 1, bound to loopback only.
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Requiring client auth means the exchange succeeds only if the client also presents its
		// certificate.
		server.setNeedClientAuth(true);
		// The server runs on its own thread because accept would otherwise block the client below.
		new Thread(() -> echo(server)).start();
		try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(server.getInetAddress(), server.getLocalPort())) {
			client.getOutputStream().write(42);
			// Getting 42 back shows that the handshake completed and data crossed both ways.
			assertEquals(42, client.getInputStream().read());
			X509Certificate peer = (X509Certificate) client.getSession().getPeerCertificates()[0];
			assertEquals("CN=localhost", peer.getSubjectX500Principal().getName());
		}
	}

	private static void echo(SSLServerSocket server) {
		// Putting the server socket in the try closes it after its single connection.
		try (SSLServerSocket listening = server; Socket socket = listening.accept()) {
			socket.getOutputStream().write(socket.getInputStream().read());
		} catch (IOException e) {
			// the client's assertions report a failed handshake
		}
	}

	private static SSLContext create(int platform, String password) throws IOException {
		byte[] cert = Files.readAllBytes(Paths.get("src/test/resources/cert.pem"));
		byte[] key = Files.readAllBytes(Paths.get("src/test/resources/key.pem"));
		// The same cert bytes are passed both as the CA argument and as the certificate argument.
		return SSLContextCreator.create(platform, cert, cert, key, password);
	}
}
