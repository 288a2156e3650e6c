/*
 * SSL socket factory whose TLS context checks server chains first against the system trust store
 * and then against the given key store. The constructor builds one X509 trust manager from each
 * source, combines them in an anonymous trust manager, and keeps the socket factory of that
 * context. Every createSocket and cipher-suite method forwards to that factory unchanged, so only
 * the trust decision differs from a plain TLS factory.
 */
package com.mibebex.ovbtools.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts plus the certificates of the given key store.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws GeneralSecurityException {
        // TrustManagerFactory.init with a null key store uses the system's default trust store.
        final X509TrustManager systemTrust = trustManager(null);
        final X509TrustManager additionalTrust = trustManager(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client chains are checked against the system store only.
                systemTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The second store is consulted only when the system store rejects the chain. If
                // both reject it, the exception from the second store is the one thrown.
                try {
                    systemTrust.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    additionalTrust.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports only the system issuers, not those of the extra key store.
                return systemTrust.getAcceptedIssuers();
            }
        }}, null);
        // Every socket comes from this context, so it always uses the combined trust manager.
        delegate = context.getSocketFactory();
    }

    private static X509TrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The factory may return several kinds of trust manager; the first X509 one is used.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Thrown when the provider offers no X509 trust manager, which makes the constructor fail.
        throw new GeneralSecurityException("no X509TrustManager");
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
