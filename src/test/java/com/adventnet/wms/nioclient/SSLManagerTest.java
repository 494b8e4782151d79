package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.http.InSecureCertValidator;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SSLManagerTest {
    static final String KEYSTORE = "src/test/resources/local.jks";
    static int port;

    /** A TLS server on 127.0.0.1 with the self-signed certificate of local.jks. */
    @BeforeAll
    static void server() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(KEYSTORE), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    ((SSLSocket) s).startHandshake();
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the client refused the certificate
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Drives a client handshake over a blocking channel; false when the engine refuses it. */
    static boolean handshake(SSLEngine engine) throws Exception {
        engine.setUseClientMode(true);
        try (SocketChannel ch = SocketChannel.open(new InetSocketAddress("127.0.0.1", port))) {
            ByteBuffer out = ByteBuffer.allocate(1 << 17), in = ByteBuffer.allocate(1 << 17), app = ByteBuffer.allocate(1 << 17);
            engine.beginHandshake();
            while (true) {
                switch (engine.getHandshakeStatus()) {
                    case NEED_WRAP:
                        out.clear();
                        engine.wrap(ByteBuffer.allocate(0), out);
                        out.flip();
                        while (out.hasRemaining()) {
                            ch.write(out);
                        }
                        break;
                    case NEED_UNWRAP:
                        in.flip();
                        SSLEngineResult r = engine.unwrap(in, app);
                        in.compact();
                        if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && ch.read(in) < 0) {
                            return false;
                        }
                        break;
                    case NEED_TASK:
                        engine.getDelegatedTask().run();
                        break;
                    default:
                        return true;
                }
            }
        } catch (javax.net.ssl.SSLException e) {
            return false;
        }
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
        SSLManager.initializeClientManager();
        SSLManager.initializeClientManager("local", KEYSTORE, "changeit");
        SSLManager.initializeMutualAuthentication("mutual", KEYSTORE, "changeit");
        assertTrue(handshake(SSLManager.getSSLEngine("local", null)));
        assertFalse(handshake(SSLManager.getSSLEngine("elsewhere", null)));
        assertFalse(handshake(SSLManager.getSSLEngine("mutual", null)));
        assertTrue(handshake(SSLManager.getSSLEngine("elsewhere", new InSecureCertValidator())));
        assertFalse(handshake(SSLManager.getSSLEngine("local", (chain, authType) -> false)));
    }
}
