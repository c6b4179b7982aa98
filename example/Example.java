/*
 * Builds an SSL context from a platform number, the CA, certificate and key PEM files and a
 * password. It then opens a TLS socket to the given host and port and asks the handshake to check
 * the host name. It prints the server's subject and cipher suite, sends one line from standard
 * input and prints one line of reply.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import com.renralin.ssl.SSLContextCreator;

/**
 * Connects with a client certificate and echoes one line from standard input.
 * Arguments: platform ca.pem cert.pem key.pem password host port
 */
public class Example {
	public static void main(String[] args) throws Exception {
		SSLContext context = SSLContextCreator.create(Integer.parseInt(args[0]), read(args[1]), read(args[2]), read(args[3]), args[4]);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(args[5], Integer.parseInt(args[6]))) {
			SSLParameters parameters = socket.getSSLParameters();
			// With HTTPS endpoint identification, the server certificate is checked against the
			// host name in args[5] during the handshake.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
			socket.startHandshake();
			// Index 0 is the server's own certificate, ahead of any chain certificates.
			X509Certificate server = (X509Certificate) socket.getSession().getPeerCertificates()[0];
			System.out.println("server: " + server.getSubjectX500Principal().getName());
			System.out.println("cipher suite: " + socket.getSession().getCipherSuite());
			// Autoflush is on so that println sends the line before the blocking read of the
			// reply.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println(new BufferedReader(new InputStreamReader(System.in)).readLine());
			System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
	}

	private static byte[] read(String file) throws Exception {
		return Files.readAllBytes(Paths.get(file));
	}
}
