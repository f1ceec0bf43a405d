/*
 * Socket factory for the Apache HTTP client that sets up a TLS connection with every protocol the
 * platform supports and the target hostname sent through SNI. It then checks the session against
 * the default HTTPS hostname verifier before returning the socket. The layered createSocket does
 * the work: it opens its own connection to the host and port instead of wrapping the plain socket
 * it receives. It closes that plain socket when autoClose is set.
 */
package ru.pelraro.my.util;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

public class TlsSniSocketFactory implements LayeredSocketFactory {
	private static final String TAG = "SNISocketFactory";

	/**
	 * A single verifier, taken from HttpsURLConnection's default, is shared by every connection
	 * this class makes.
	 */
	private static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	// Plain TCP/IP (layer below TLS)

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
								InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		return null;
	}

	@Override
	public Socket createSocket() throws IOException {
		return null;
	}

	@Override
	public boolean isSecure(Socket s) throws IllegalArgumentException {
		// A socket counts as secure only while it is a connected SSLSocket. Any other socket gives
		// false.
		if (s instanceof SSLSocket) return ((SSLSocket) s).isConnected();
		return false;
	}

	@Override
	public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {

		if (autoClose) {
			// we don't need the plainSocket
			plainSocket.close();
		}

		// create and connect SSL socket, but don't do hostname/certificate verification yet
		SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
		// The host name is resolved here, so an unknown host surfaces as UnknownHostException
		// before any TLS work starts. The factory is created with a handshake timeout of 0.
		SSLSocket ssl = (SSLSocket) sslSocketFactory.createSocket(InetAddress.getByName(host), port);
		
		// enable TLSv1.1/1.2 if available
		ssl.setEnabledProtocols(ssl.getSupportedProtocols());

		// set up SNI before the handshake
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The hostname has to be set before getSession below, because getSession starts the
			// handshake and SNI travels in its first message.
			Log.i(TAG, "Setting SNI hostname");
			sslSocketFactory.setHostname(ssl, host);	
		} else {
			Log.d(TAG, "No documented SNI support on Android <4.2, trying with reflection");
			try {
				// Older platform sockets may still offer a public setHostname(String). If they do
				// not, the exception is logged and the connection goes on without SNI.
				java.lang.reflect.Method setHostnameMethod = ssl.getClass().getMethod("setHostname", String.class);
				setHostnameMethod.invoke(ssl, host);			
			} catch (Exception e) {
				Log.w(TAG, "SNI not useable", e);
			}	
		}

		// verify hostname and certificate
		SSLSession session = ssl.getSession();
		// On a hostname mismatch the socket is closed before throwing, so the caller never
		// receives it.
		if (!hostnameVerifier.verify(host, session)) {
			ssl.close();
			throw new SSLPeerUnverifiedException("SNI Cannot verify hostname: " + host);
		}
		
		Log.i(TAG, "Established " + session.getProtocol() + " connection with " + session.getPeerHost() +
		      " using " + session.getCipherSuite());
		
		return ssl;
	}
}
