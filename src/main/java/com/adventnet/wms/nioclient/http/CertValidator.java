/*
 * Contract for deciding whether a server certificate chain is accepted, returning a boolean or
 * throwing CertificateException.
 */
package com.adventnet.wms.nioclient.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface CertValidator {
    boolean validateCertificate(X509Certificate[] chain , String authType) throws CertificateException;
}
