/*
 * Runs an HTTPS server and a WSS server with the self-signed key of local.jks, and checks which
 * client SSL setups of SSLManager accept them, once with the default provider and once with
 * Conscrypt. The default setup and a validator returning false refuse the certificate, while
 * InSecureCertValidator and a setup built on the key store accept it, for both HTTPS and WSS. The
 * mutual authentication setup is refused. Each run ends by reading the SSL connection counters,
 * which those getters reset.
 */
package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.http.CertValidator;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.http.InSecureCertValidator;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.tcp.NioSelectorFactory;
import com.adventnet.wms.nioclient.tcp.TCPEventDispatcher;
import com.adventnet.wms.nioclient.websocket.WSData;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SSLManagerTest {
    static final String KEYSTORE = "src/test/resources/local.jks";
    static String https, wss;

    /** An HTTPS and a WSS server on 127.0.0.1 with the self-signed certificate of local.jks. */
    @BeforeAll
    static void servers() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(KEYSTORE), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No trust managers are given, so the server does not check client certificates.
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("secure".getBytes());
            ex.close();
        });
        server.start();
        https = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        LocalWebSocketServer ws = new LocalWebSocketServer() {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("secure frame");
            }
        };
        ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));
        // begin returns a ws: address; the SSL factory makes the server speak TLS, hence wss:.
        wss = ws.begin().replace("ws:", "wss:");
        SelectorPoolFactory.initDefaultPool(1);
    }

    /** A GET to the HTTPS server; the data of the event expected. */
    static Object get(Events events, CertValidator validator, int event) throws Exception {
        HttpRequest req = new HttpRequest("tls", "GET", https, null);
        req.setCertValidator(validator);
        req.connect(2000);
        // Event -1 carries a boolean, and a refused certificate is expected as false; a success
        // comes as event 1 with the response.
        return events.take(event, 5000);
    }

    @Test
    void jsse() throws Exception {
        contexts(false);
    }

    @Test
    void conscrypt() throws Exception {
        contexts(true);
    }

    void contexts(boolean conscrypt) throws Exception {
        SSLManager.setConscrypt(conscrypt);
        Events events = new Events("tls");
        SSLManager.initializeClientManager();
        // The default client setup refuses the self-signed certificate.
        assertEquals(false, get(events, null, -1));
        assertEquals("secure", ((HttpResponse) get(events, new InSecureCertValidator(), 1)).getResponseString());
        assertEquals(false, get(events, (chain, authType) -> false, -1));

        SSLManager.initializeClientManager("127.0.0.1", KEYSTORE, "changeit");
        assertEquals("secure", ((HttpResponse) get(events, null, 1)).getResponseString());
        WebSocketRequest ws = new WebSocketRequest("tls", wss);
        ws.connect(2000);
        assertEquals(101, ((HttpResponse) events.take(1, 5000)).getResponseCode());
        assertEquals("secure frame", new String(((WSData) events.take(2, 5000)).getData()));
        ws.close();

        // With this setup the same server is refused.
        SSLManager.initializeMutualAuthentication("127.0.0.1", KEYSTORE, "changeit");
        assertEquals(false, get(events, null, -1));
        // six secure connections, each counted once under SSL
        assertEquals(6, NioSelectorFactory.getSSLConnectCount());
        assertEquals(6, TCPEventDispatcher.getSSLNewConnection());
        assertEquals(6, TCPEventDispatcher.getSSLClosedConnection());
        assertEquals(0, NioSelectorFactory.getPlainConnectCount());
    }
}
