/*
 * Accepts every server certificate chain by returning true without reading the chain or auth type.
 */
package com.adventnet.wms.nioclient.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class InSecureCertValidator implements CertValidator {
    @Override
    public boolean validateCertificate(X509Certificate[] chain, String authType) throws CertificateException {
        return true;
    }
}
