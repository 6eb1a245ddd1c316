/*
 * X509TrustManager that logs each trust check and then hands the decision to the platform's
 * default-algorithm trust manager built from a given KeyStore. Every check and issuer lookup is
 * delegated unchanged, so the verdict and any CertificateException come from the delegate.
 */
package com.zalmemex.ssl;

import com.zalmemex.lookietalkie.lsmp.client.old.util.LogWrapper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LoggingTrustManager implements X509TrustManager {
    private X509TrustManager delegate = null;

    /**
     * With a null KeyStore, TrustManagerFactory.init falls back to the system default trust store.
     */
    public LoggingTrustManager(KeyStore trustedKeyStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustedKeyStore);
        TrustManager[] tms = tmf.getTrustManagers();
        // An empty result is reported as NoSuchAlgorithmException, so callers need only the
        // exceptions this constructor already declares.
        if (tms.length == 0) throw new NoSuchAlgorithmException("no trust manager found");
        this.delegate = (X509TrustManager) tms[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        LogWrapper.debug(getClass().getSimpleName(), "checkClientTrusted authType=" + authType + ", certificates=" + certificates);
        delegate.checkClientTrusted(certificates, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        LogWrapper.debug(getClass().getSimpleName(), "checkServerTrusted authType=" + authType + ", certificates=" + certificates);
        // Each certificate's full toString is built only when debug logging is on, and a null
        // array is skipped.
        if (LogWrapper.isDebugEnabled() && certificates != null) {
            for (X509Certificate cert : certificates) {
                LogWrapper.debug(getClass().getSimpleName(), "checkServerTrusted cert.toString=" + cert.toString());
            }
        }
        // Logging happens before the check, so a rejected chain is still logged before the
        // exception propagates.
        delegate.checkServerTrusted(certificates, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
