/*
 * Loads an optional keystore file once, in the constructor, and keeps two things from it: a
 * delegate X509TrustManager and, when a file is given, the key managers built from the same store.
 * The three checks of the interface only forward to that delegate, and getKeyManagers hands the
 * key managers to whoever builds the client context.
 */
package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.constants.NioConstants;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of one domain's client context. With a keystore file, server chains are checked
 * against that keystore and its keys are offered to the server; without one, the JVM's default
 * trust store checks the chains and no keys are offered.
 */
public class SSLTrustManager implements X509TrustManager {
    private static final Logger LOGGER = Logger.getLogger(SSLTrustManager.class.getName());
    private X509TrustManager trustManager;
    /**
     * Stays null when no keystore file is given, so getKeyManagers then returns null.
     */
    private KeyManager[] keyManagers = null;

    public SSLTrustManager(String domain, String fileNameWithPath, String password, String keystoreType) throws Exception {
        KeyStore keyStore = null;
        if (fileNameWithPath != null) {
            // A null password is passed on as a null array, which KeyStore.load accepts without
            // checking the store's integrity.
            char[] pass = password == null ? null : password.toCharArray();
            keyStore = KeyStore.getInstance(keystoreType == null ? NioConstants.JKS : keystoreType);
            // The stream is closed even when load fails; any load error leaves the constructor as
            // an exception.
            try (FileInputStream in = new FileInputStream(fileNameWithPath)) {
                keyStore.load(in, pass);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, pass);
            keyManagers = keyManagerFactory.getKeyManagers();
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the JVM's default trust store; with a file, that
        // same store supplies both the client keys and the trusted certificates.
        trustManagerFactory.init(keyStore);
        // If the factory returns several X509 trust managers, the last one is kept.
        for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;
            }
        }
        LOGGER.log(Level.INFO, "SSL trust manager created :: domain:{0}, keystore:{1}", new Object[]{domain, fileNameWithPath});
    }

    public KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
