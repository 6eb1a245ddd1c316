/*
 * An Apache HttpClient SSLSocketFactory that makes its sockets from its own SSLContext, not the
 * superclass's. That context is either built from a truststore through PTTX509TrustManager or
 * passed in ready-made. Layered sockets go through the superclass hostname verifier before they
 * are returned.
 */
package com.zalmemex.airptt.util.ssl;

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

public class PTTSSLProtocolSocketFactory extends SSLSocketFactory {

    /**
     * Starts as a fresh TLS context; the truststore constructor initialises it, and the SSLContext
     * constructor replaces it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public PTTSSLProtocolSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        super(truststore);

        PTTX509TrustManager tm = new PTTX509TrustManager(truststore);

        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    public PTTSSLProtocolSocketFactory(final SSLContext sslContext)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
                port, autoClose);
        // verify throws an IOException on a hostname mismatch, so a socket for the wrong host is
        // never handed back.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    public SSLContext getSSLContext() {
        return this.sslContext;
    }
}
