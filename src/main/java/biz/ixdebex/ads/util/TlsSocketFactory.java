package biz.ixdebex.ads.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS SSL socket factory for use with the Apache HttpClient.
 */
public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

	/**
	 * Created on first use, then reused by every socket.
	 */
	private SSLContext sslContext = null;

	/**
	 * Create a TLS context, used to build SSL sockets.
	 * 
	 * @return A new SSL context.
	 * @throws IOException
	 */
	private static SSLContext createTlsContext() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// No key managers. Server trust goes through DefaultTrustManager, and a null random
			// source picks the default.
			context.init(null, new TrustManager[] { new DefaultTrustManager(null) }, null);
			return context;
		} catch (Exception e) {
			// Only the message of the cause survives.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Get a SSL context. Create a new one if necessary.
	 * 
	 * @return The current SSL context, or a newly created one if the current
	 *         one was null.
	 * @throws IOException
	 */
	private SSLContext getSslContext() throws IOException {
		if (sslContext == null) {
			sslContext = createTlsContext();
		}
		return sslContext;
	}

	private static void verifyHostname(SSLSocket socket, String host) throws IOException {
		// The handshake comes first so the session holds the peer certificate checked next.
		socket.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
			// Closed before throwing so a rejected socket is never returned or left open.
			socket.close();
			throw new SSLPeerUnverifiedException("Host name " + host + " not verified");
		}
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {

		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A supplied socket must be an SSLSocket, or the cast throws.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

		if ((localAddress != null) || (localPort > 0)) {
			// we need to bind explicitly
			if (localPort < 0) {
				// With an explicit local address, a negative port becomes 0, meaning any free
				// port.
				localPort = 0; // indicates "any"
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslsock.bind(isa);
		}

		// A connection timeout of 0 means wait without limit.
		sslsock.connect(remoteAddress, connTimeout);
		sslsock.setSoTimeout(soTimeout);
		// Only sockets whose certificate matches the host name are returned.
		verifyHostname(sslsock, host);

		return sslsock;

	}

	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHostname(sslsock, host);
		return sslsock;
	}

	public boolean isSecure(Socket socket) {
		return true;
	}

	/**
	 * Check to see if the given object is equal to this socket factory.
	 * 
	 * @param o
	 *            the object to compare.
	 * @return true if the object is a TlsSocketFactory object.
	 */
	public final boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Every instance equals every other, matching the class-wide hashCode below.
		return o.getClass().equals(TlsSocketFactory.class);
	}

	public final int hashCode() {
		return TlsSocketFactory.class.hashCode();
	}

}
