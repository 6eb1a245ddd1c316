/*
 * Apache HttpClient SSLSocketFactory whose sockets come from its own TLS SSLContext, which trusts
 * servers through a LoggingTrustManager. The same KeyStore is given to the superclass and to that
 * trust manager. Layered sockets also get a hostname check from the superclass's verifier.
 */
package com.zalmemex.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustSocketFactory(KeyStore clientKeyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(clientKeyStore);
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        sslContext.init(null, new TrustManager[]{new LoggingTrustManager(clientKeyStore)}, null);
    }

    @Override
    public final Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // SSLContext sockets do not check the host name themselves, so it is verified here and a
        // mismatch throws before the socket is returned. The no-argument createSocket does no such
        // check of its own.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
