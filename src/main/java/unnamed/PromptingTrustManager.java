/*
 * X.509 trust manager that defers to the platform's default SunX509 manager. When a server chain
 * fails its checks, it asks the user in a Yes/No dialog whether to continue. Client checks and
 * accepted issuers go straight to the default manager. Certificates the user accepts are kept in a
 * static set shared by all instances and keyed by the chain's first certificate. A kept
 * certificate does not prompt again while the class stays loaded.
 */
package unnamed;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

public final class PromptingTrustManager implements X509TrustManager {
    /**
     * Holds the answer to the most recent prompt.
     */
    private static boolean userAccepted;
    private static final Set<X509Certificate> acceptedCerts = new HashSet<X509Certificate>();
    private X509TrustManager delegate;

    /**
     * The factory is initialised with a null KeyStore, which makes it use the platform's default
     * trust store, and the first manager it returns becomes the delegate.
     */
    public PromptingTrustManager(final KeyStore ks) {
        this.delegate = null;
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance("SunX509");
            factory.init((KeyStore) null);
            final TrustManager[] managers = factory.getTrustManagers();
            if (managers.length == 0) {
                throw new NoSuchAlgorithmException("SunX509 trust manager not supported");
            }
            this.delegate = (X509TrustManager) managers[0];
        } catch (Throwable t) {
            // Any failure, checked or not, is thrown on unchanged, so a checked exception leaves
            // the constructor without being declared.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        this.delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (!this.isServerTrusted(chain, authType)) {
            throw new CertificateException("Certificate refused by the user");
        }
    }

    private boolean isServerTrusted(final X509Certificate[] chain, final String authType) {
        // A null chain, or a chain with more than one certificate, goes to the default manager
        // first and falls back to the prompt. A single certificate is first checked for its
        // validity dates; if it is expired or not yet valid it goes straight to the prompt without
        // asking the default manager.
        if (chain == null || chain.length != 1) {
            final boolean trusted = this.delegateTrusts(chain, authType);
            if (!trusted) {
                return isAccepted(chain);
            }
            return trusted;
        } else {
            final X509Certificate cert = chain[0];
            try {
                cert.checkValidity();
                if (this.delegateTrusts(chain, authType)) {
                    return true;
                }
                return isAccepted(chain);
            } catch (CertificateException ex) {
                return isAccepted(chain);
            }
        }
    }

    /**
     * Any exception from the delegate, including a runtime one, becomes false and so counts as
     * untrusted.
     */
    private boolean delegateTrusts(final X509Certificate[] chain, final String authType) {
        try {
            this.delegate.checkServerTrusted(chain, authType);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }

    /**
     * Static and synchronized, so concurrent handshakes prompt one at a time and a later one finds
     * a certificate an earlier one accepted. A refusal is not stored, so the same certificate
     * prompts again next time. With no certificate the user is still asked, but nothing is stored.
     */
    private static synchronized boolean isAccepted(final X509Certificate[] chain) {
        final X509Certificate cert = (chain != null && chain.length > 0) ? chain[0] : null;
        if (cert != null && acceptedCerts.contains(cert)) {
            return true;
        }
        final boolean accepted = checkCert();
        if (accepted && cert != null) {
            acceptedCerts.add(cert);
        }
        return accepted;
    }

    // Asks the user whether to continue despite an invalid certificate.
    private static boolean checkCert() {
        PromptingTrustManager.userAccepted = (JOptionPane.showConfirmDialog(null, "The security certificate on this server is not valid or has expired. Do you wish to continue?", "Invalid Certificate", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
        return PromptingTrustManager.userAccepted;
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown as if it were unchecked. The
     * method never returns; its return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}
