/*
 * Builds and caches client TLS contexts per domain, using either a JDK TLSv1.2 SSLContext or a
 * Conscrypt OpenSSLContextImpl depending on the conscrypt flag, and hands out SSLEngines from
 * them. Contexts are created by initializeClientManager or initializeMutualAuthentication and
 * stored in one of two maps keyed by domain; a host with no entry falls back to the "default"
 * entry. The flag is read both when contexts are built and when engines are requested, so
 * setConscrypt has to be called before initialization and left unchanged, or getSSLEngine looks in
 * a map that was never filled. Separate lists hold hosts and versions exempt from SSL version
 * checks, plus the external domains to initialize.
 */
package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.http.CertValidator;
import com.adventnet.wms.nioclient.http.SSLCustomTrustManager;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLContextImpl;

public class SSLManager {

    private static final Logger LOGGER = Logger.getLogger(SSLManager.class.getName());
    /**
     * Filled only while conscrypt is false; conscryptCntxMap is filled instead when it is true.
     */
    private static Hashtable<String, SSLContext> sslClientCntxMap = new Hashtable<String, SSLContext>();
    private static Hashtable<String, OpenSSLContextImpl> conscryptCntxMap = new Hashtable<String, OpenSSLContextImpl>();
    /**
     * Raw lists whose entries are compared with equals, so host matching in ignoreSSLVersion is
     * exact.
     */
    private static ArrayList ignoreSSLVerDomains = new ArrayList();
    private static ArrayList sslVersionIgnoreList = new ArrayList();
    // Could be multiple domains comma seperated
    private static ArrayList<String> validDomains = new ArrayList<String>();

    private static boolean conscrypt = false;
    private static boolean conscryptticketresumption = false;
    private static boolean allowAllDomains = false;

    /**
     * Creates a context for each external domain and then one for "default", the fallback used by
     * getSSLClientContext and getConscryptContext, each with null file, password and keystore
     * type.
     */
    public static void initializeClientManager() throws Exception {
    	ArrayList<String> domains = getExternalDomains();
    	Iterator<String> itr = domains.iterator();
    	while(itr.hasNext()) {
    		String domain = itr.next();
    		initClientCntx(domain, null, null, null);
    	}
    	initClientCntx("default", null, null, null);
    }

    public static void initializeClientManager(String domain, String fileNameWithPath, String password) throws Exception {
        initClientCntx(domain, fileNameWithPath, password, null);
    }

    public static void initializeClientManager(String domain, String fileNameWithPath, String password, String keystoreType) throws Exception {
        initClientCntx(domain, fileNameWithPath, password, keystoreType);
    }

    /**
     * The same SSLTrustManager supplies the key managers and is the sole trust manager, so both
     * the client identity and the server-certificate checks come from it.
     */
    private static void initClientCntx(String domain, String fileNameWithPath, String password, String keystoreType) throws Exception {
        if (!conscrypt) {
            // Using TLSv1.2 protocol
            SSLContext sslClientCntx = SSLContext.getInstance("TLSv1.2");
            SSLTrustManager tm = new SSLTrustManager(domain, fileNameWithPath, password, keystoreType);

            // Here we can update/pass OTHER TRUST MANAGERS, to support the
            // incoming certificates
            sslClientCntx.init(tm.getKeyManagers(), new TrustManager[]{tm}, null);
            // A cache size of 1 keeps at most one client session for resumption per context.
            sslClientCntx.getClientSessionContext().setSessionCacheSize(1);
            // An existing entry wins: re-initializing a domain builds a new context and then
            // discards it, so this method cannot replace one, while initializeMutualAuthentication
            // can because it puts unconditionally.
            if (!sslClientCntxMap.containsKey(domain)) {
                sslClientCntxMap.put(domain, sslClientCntx);
            }
        } else {
            OpenSSLContextImpl sslClientCntx = (OpenSSLContextImpl) Conscrypt.newPreferredSSLContextSpi();

            SSLTrustManager tm = new SSLTrustManager(domain, fileNameWithPath, password, keystoreType);

            // Here we can update/pass OTHER TRUST MANAGERS, to support the
            // incoming certificates
            sslClientCntx.engineInit(tm.getKeyManagers(), new TrustManager[]{tm}, null);
            sslClientCntx.engineGetClientSessionContext().setSessionCacheSize(1);

            if (!conscryptCntxMap.containsKey(domain)) {
                conscryptCntxMap.put(domain, sslClientCntx);
            }
        }

    }

    /**
     * Adds every element as given, without the duplicate check the String overload makes; null or
     * empty input is ignored.
     */
    public static void addToIgnoreSSLVerDomainList(ArrayList domainList) {
        if (domainList != null && domainList.size() > 0) {
            ignoreSSLVerDomains.addAll(domainList);
        }
    }

    public static void addToIgnoreSSLVerDomainList(String domain) {
        if (domain != null && !ignoreSSLVerDomains.contains(domain)) {
            ignoreSSLVerDomains.add(domain);
        }
    }

    public static void addSSLVersionIgnoreList(ArrayList sslverignoreList) {
        if (sslverignoreList != null && sslverignoreList.size() > 0) {
            sslVersionIgnoreList.addAll(sslverignoreList);
        }
    }

    public static void initializeMutualAuthentication(String domain, String keystorePath, String keyStorePassword) throws Exception {
        // Uses the keystore password for the private key too and assumes a JKS keystore.
        initializeMutualAuthentication(domain, keystorePath, keyStorePassword, keyStorePassword, "JKS");
    }

    /**
     * Key managers come from the keystore file, while the SSLTrustManager is built with no file,
     * so the client certificate and the trust checks have different sources. The put overwrites
     * any context already stored for the domain, including one from initializeClientManager.
     */
    public static void initializeMutualAuthentication(String domain, String keystorePath, String keyStorePassword, String privateKeyPassword, String keystoreType) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        keyStore.load(new FileInputStream(keystorePath), keyStorePassword.toCharArray());
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, privateKeyPassword.toCharArray());
        if (!conscrypt) {
            SSLContext sslClientCntx = SSLContext.getInstance("TLSv1.2");
            SSLTrustManager tm = new SSLTrustManager(domain, null, null, null);
            sslClientCntx.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{tm}, null);
            sslClientCntxMap.put(domain, sslClientCntx);
        } else {
            OpenSSLContextImpl sslClientCntx = (OpenSSLContextImpl) Conscrypt.newPreferredSSLContextSpi();
            SSLTrustManager tm = new SSLTrustManager(domain, null, null, null);
            sslClientCntx.engineInit(keyManagerFactory.getKeyManagers(), new TrustManager[]{tm}, null);
            conscryptCntxMap.put(domain, sslClientCntx);
        }
    }

    /**
     * For example, with only "default" initialized, getSSLClientContext("some.host") returns the
     * default context; if "default" is missing too, the result is null.
     */
    public static SSLContext getSSLClientContext(String indomain) {
        if (sslClientCntxMap.get(indomain) != null) {

            return sslClientCntxMap.get(indomain);
        } else{
            return sslClientCntxMap.get("default");
        }
    }

    public static OpenSSLContextImpl getConscryptContext(String indomain) {
        if (conscryptCntxMap.get(indomain) != null) {

            return conscryptCntxMap.get(indomain);
        } else{
            return conscryptCntxMap.get("default");
        }
    }

    /**
     * With a CertValidator, a new context is built on every call rather than cached, with no key
     * managers, so no client certificate is offered. Without one, the cached context for the host
     * or for "default" is used. Failures in the first path are logged and rethrown unchecked.
     */
    public static SSLEngine getSSLEngine(String host, CertValidator certValidator) {
        if(certValidator != null) {
            try {
                TrustManager trustManager = new SSLCustomTrustManager(certValidator);
                if (!conscrypt) {
                    SSLContext sslClientCntx = SSLContext.getInstance("TLSv1.2");
                    sslClientCntx.init(null, new TrustManager[]{trustManager}, null);
                    sslClientCntx.getClientSessionContext().setSessionCacheSize(1);
                    return sslClientCntx.createSSLEngine();
                } else {
                    OpenSSLContextImpl sslClientCntx = (OpenSSLContextImpl) Conscrypt.newPreferredSSLContextSpi();
                    sslClientCntx.engineInit(null, new TrustManager[]{trustManager}, null);
                    sslClientCntx.engineGetClientSessionContext().setSessionCacheSize(1);
                    return sslClientCntx.engineCreateSSLEngine();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while creating custom trustmanager", e);
                throw new RuntimeException(e);
            }
        } else {
            if (!conscrypt) {
                return getSSLClientContext(host).createSSLEngine();
            } else {
                SSLEngine eng = getConscryptContext(host).engineCreateSSLEngine();
                // Session tickets are turned on per engine, and only on this cached Conscrypt
                // path; the validator path never sets them.
                if(conscryptticketresumption) {
                    Conscrypt.setUseSessionTickets(eng, true);
                }
                return eng;
            }
        }
    }

    public static boolean isConscryptEnabled() {
        return conscrypt;
    }

    public static void setConscrypt(boolean status) {
        conscrypt = status;
    }

    public static void setConscryptTicketResumption(boolean status) {
        conscryptticketresumption = status;
    }

    public static void setValidDomains(String domains) {
    	validDomains = NIOCommonUtil.getList(domains);
    }
    
    public static ArrayList<String> getExternalDomains() {
    	return validDomains;
    }
    
    /**
     * Puts the new domain in front of the current list by joining the list into a string and
     * parsing it back through setValidDomains. No context exists for it until
     * initializeClientManager runs again.
     */
    public static void updateExternalDomains(String domain) {
    	String orgvaliddomains =  NIOCommonUtil.getString(getExternalDomains());
    	setValidDomains(domain +","+orgvaliddomains) ;
    }

    public static boolean ignoreSSLVersion(String host) {
        return ignoreSSLVerDomains.contains(host);
    }

    public static ArrayList getSSLVersionIgnoreList() {
        return sslVersionIgnoreList;
    }

    public static void setAllowAllDomains(boolean status) {
        allowAllDomains = status;
    }

    public static boolean allowAllDomains() {
        return allowAllDomains;
    }
}
