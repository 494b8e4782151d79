/*
 * X509TrustManager that hands server-certificate decisions to a supplied CertValidator and
 * performs no client-certificate checks.
 */
package com.adventnet.wms.nioclient.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

public class SSLCustomTrustManager implements X509TrustManager {
    private static final Logger LOGGER = Logger.getLogger(SSLCustomTrustManager.class.getName());
    private final CertValidator certValidator;

    public SSLCustomTrustManager(CertValidator certValidator) {
        this.certValidator = certValidator;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // No client validation as we are dealing with client role
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Delegate to the supplied CertValidator, which holds the certificate validation logic
            if (!certValidator.validateCertificate(chain, authType)) {
                throw new CertificateException("Certificate validation failed via custom trust manager");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Certificate validation failed via custom trust manager", e);
            throw new CertificateException("Certificate validation failed via custom trust manager", e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, so no acceptable issuers are advertised.
        return new X509Certificate[0];
    }
}
