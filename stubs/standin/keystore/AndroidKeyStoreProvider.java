package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the device's "AndroidKeyStore" provider, which Robolectric lacks: a KeyStore of
 * that name holding RSA key pairs in memory (one process's life, as the keys of one install), and
 * the KeyPairGenerator "RSA" of that provider, which takes a KeyGenParameterSpec and stores the
 * pair under its alias. The host run and the tests install it; the app does not.
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Installs the provider once; a new install (a new process) starts with no keys. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** A certificate that carries the public key only. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair p = PAIRS.get(alias);
            return p == null ? null : p.getPrivate();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyPair p = PAIRS.get(alias);
            return p == null ? null : new Certificate[] {new KeyCertificate(p.getPublic())};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair p = PAIRS.get(alias);
            return p == null ? null : new KeyCertificate(p.getPublic());
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter prot) {
            KeyPair p = PAIRS.get(alias);
            return p == null ? null : new KeyStore.PrivateKeyEntry(p.getPrivate(), engineGetCertificateChain(alias));
        }

        @Override public Date engineGetCreationDate(String alias) { return PAIRS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            PAIRS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { PAIRS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(PAIRS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return PAIRS.containsKey(alias); }
        @Override public int engineSize() { return PAIRS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return PAIRS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int size = 2048;

        @Override public void initialize(int keysize, SecureRandom random) { size = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) size = spec.getKeySize();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(size);
                KeyPair p = g.generateKeyPair();
                if (alias != null) PAIRS.put(alias, p);
                return p;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
