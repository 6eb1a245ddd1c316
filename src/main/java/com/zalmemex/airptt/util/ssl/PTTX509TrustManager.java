/*
 * An X509TrustManager that passes every check to the platform trust manager for the default
 * algorithm, built from the given truststore. It adds debug logging of the auth type and, when
 * debug logging is on, of each server certificate. Trust decisions are left entirely to that
 * delegate. PTTSSLProtocolSocketFactory installs it as the only trust manager of its SSLContext.
 */
package com.zalmemex.airptt.util.ssl;

import com.zalmemex.tblock.android.util.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PTTX509TrustManager implements X509TrustManager {

    private X509TrustManager delegate = null;

    public PTTX509TrustManager(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        // A null truststore makes the factory use the platform's default trust store.
        factory.init(truststore);

        TrustManager[] trustmanagers = factory.getTrustManagers();

        // Throwing here means a constructed instance always has a delegate.
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        // Only the first trust manager the factory returns is used, and it is cast to
        // X509TrustManager.
        this.delegate = (X509TrustManager) trustmanagers[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        Logger.debug(getClass().getSimpleName(), "checkClientTrusted authType=" + authType + ", certificates=" + certificates);

        this.delegate.checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        Logger.debug(getClass().getSimpleName(), "checkServerTrusted authType=" + authType + ", certificates=" + certificates);

        // The guard means certificate toString output is only built when debug logging is enabled.
        if (Logger.isDebugEnabled()) {
            for (X509Certificate cert : certificates) {
                Logger.debug(getClass().getSimpleName(), "checkServerTrusted cert.toString=" + cert.toString());
            }
        }

        // Rejection comes from the delegate throwing CertificateException; returning normally
        // accepts the chain.
        this.delegate.checkServerTrusted(certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }

}
