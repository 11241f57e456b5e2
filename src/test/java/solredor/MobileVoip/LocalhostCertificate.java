/*
 * Builds two TLS contexts for tests from one RSA key pair, made by running the JDK's keytool in a
 * child process. The server context presents the self-signed localhost certificate. The trusting
 * context uses that same keystore as its only trust store, so it accepts that certificate alone.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A self-signed certificate for localhost, made by the JDK's keytool: a server's TLS context that
 * shows it, and a client's that trusts it (and nothing else).
 */
public final class LocalhostCertificate
{
    public final SSLContext server = SSLContext.getInstance("TLS");
    public final SSLContext trusting = SSLContext.getInstance("TLS");

    public LocalhostCertificate() throws Exception
    {
        File keyStoreFile = File.createTempFile("test", ".p12");
        // The empty temp file is deleted so that keytool creates a fresh keystore at that path,
        // instead of finding an existing empty file it cannot load.
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret").inheritIO().start();
        // A non-zero keytool exit fails the test here, before loading a missing keystore would
        // fail with a less clear error.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStoreFile), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        server.init(keys.getKeyManagers(), null, null);
        trusting.init(null, trust.getTrustManagers(), null);
    }
}
