package com.dorratra.pki;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Basic key generation program, allowing the user to create a new key on a USB PKI token.
 *
 * The user may specify an ID for the key, as well as its key size (1024 or 2048 bits),
 * along with the PIN for the token.
 */
public class KeyGen {

    /** The PKCS11 library name. */
    private static final String LIBRARY_NAME = "mpki";
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /** The key alias. */
    private static final String KEY_ALIAS = "com.dorratra.pki.PKISample.key";
    private static int KEY_SIZE_BITS = 2048;

    private Provider pkcs11Provider;
    private KeyStore keyStore;
    private BouncyCastleProvider bcProvider;

    /**
     * Package-private constructor.
     */
    KeyGen() {
    }

    /**
     * Initialization method.
     */
    private void init() {
        this.pkcs11Provider = createPKCS11Provider();
        this.bcProvider = new BouncyCastleProvider();
    }

    /**
     * Create the {@link Provider} that will talk to the PKI token. The proper PKCS11 library is
     * dynamically loaded, and a {@link Provider} is created.
     *
     * @return the {@link Provider} for communication with the token
     */
    private static Provider createPKCS11Provider() {
        String userDir = System.getProperty("user.dir");
        // The file name is the base name, then the JVM bitness, then the platform suffix, so a
        // 32-bit JVM and a 64-bit JVM each load their own build of the library.
        String libraryFileName = LIBRARY_NAME + PlatformUtil.jvmBitness()
                + PlatformUtil.librarySuffix();
        System.out.println("Using: " + libraryFileName);
        String p11Config = "name = Dorratra-USB-PKI-Token\n"
                + "library = " + userDir + FILE_SEPARATOR + libraryFileName + "\n"
                + "slot = 1 \n"
                + "attributes = compatibility \n"
                + "attributes(*,*,*)=\n"
                + "{\n"
                + "CKA_TOKEN=true\n"
                + "}\n";
        // The configuration is passed as text instead of a file: the leading "--" tells the
        // provider that the argument is the configuration itself. The attributes block marks every
        // object created through this provider as a persistent token object (CKA_TOKEN); whether it
        // was generated on the device (CKA_LOCAL) is read-only, set by the token itself.
        return Security.getProvider("SunPKCS11").configure("--" + p11Config);
    }

    /**
     * Log in to the token by creating and initializing a {@link KeyStore} object; use the given PIN
     * if provided, otherwise pull it from the standard input.
     *
     * @param pin the PIN code of the token
     * @return the initialized {@link KeyStore} object
     * @throws IOException if there is a problem reading from standard input
     * @throws KeyStoreException if there is a problem with the key store
     * @throws NoSuchAlgorithmException if there is a problem with the required algorithm
     * @throws CertificateException if there is a problem with the certificate
     */
    private KeyStore login(String pin)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        char[] c = null;
        // An empty PIN, which is also the default when -p is not given, means the PIN is prompted
        // for on standard input. If the input has already ended, readLine returns null and
        // toCharArray throws.
        if (pin.equals(""))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.print("Please give the user PIN for the token: ");
            c = in.readLine().toCharArray();
        }
        else
        {
            c = pin.toCharArray();
        }
        KeyStore ks = KeyStore.getInstance("PKCS11", this.pkcs11Provider);
        // Loading with a null stream is how the PKCS11 KeyStore logs in to the token with the PIN.
        // A wrong PIN surfaces here as an IOException.
        ks.load(null, c);
        return ks;
    }

    /**
     * Convenience method to perform initialization and login.
     *
     * @param pin the PIN code for the token
     * @throws IOException if there is a problem reading from standard input
     * @throws KeyStoreException if there is a problem with the key store
     * @throws NoSuchAlgorithmException if there is a problem with the required algorithm
     * @throws CertificateException if there is a problem with the certificate
     */
    private void initAndLogin(String pin)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
                    CertificateException {
        init();
        // init has to run first, because login needs the PKCS11 provider that init creates.
        this.keyStore = login(pin);
    }

    /**
     * Generate a new RSA key with the given alias.
     *
     * @param alias the alias for the key
     * @param keySize the size of the key in bits
     * @throws NoSuchAlgorithmException if there is a problem with the required algorithm
     * @throws InvalidAlgorithmParameterException if there is a problem with the required algorithm
     * @throws OperatorCreationException if there is a problem generating the key
     * @throws CertificateException if there is a problem with the certificate
     * @throws InvalidKeyException if there is a problem with the key
     * @throws NoSuchProviderException if the provider was not found
     * @throws KeyStoreException if there is a problem with the key store
     * @throws SignatureException if there is a problem with the certificate signature
     */
    private void generateKey(String alias, int keySize)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
                    OperatorCreationException, CertificateException, InvalidKeyException,
                    NoSuchProviderException, KeyStoreException, SignatureException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", this.pkcs11Provider);
        // F4 is the public exponent 65537. keySize has already been limited to 1024 or 2048 by
        // run.
        keyGen.initialize(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4));
        KeyPair keyPair = keyGen.generateKeyPair();
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

        X500Name subjectName = new X500Name("CN=" + alias);
        X500Name issuerName = subjectName;
        Date notBefore = new Date(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTime(notBefore);
        // The validity runs 99 calendar years from now, so a key made in year Y expires in year
        // Y+99.
        cal.add(Calendar.YEAR, 99);
        Date notAfter = cal.getTime();

        // The serial is a random non-negative 64-bit value from 0 to 2^64-1, so it can be zero.
        // The issuer equals the subject, which makes the certificate self-signed.
        X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(subjectName,
                new BigInteger(64, new SecureRandom()), notBefore, notAfter, issuerName,
                publicKey);
        // Signing goes through the PKCS11 provider because the generated private key is a token
        // handle that the software BouncyCastle signer could not use.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA")
                .setProvider(this.pkcs11Provider).build(privateKey);
        X509CertificateHolder certHolder = certificateBuilder.build(contentSigner);
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(this.bcProvider)
                .getCertificate(certHolder);
        // The signature was made by the token provider but is checked here in software against the
        // public key, so a wrong signature fails before anything is written to the token.
        cert.verify(publicKey);
        // The private key stays on the token, and storing it under the alias with its self-signed
        // certificate is what makes containsAlias find it on a later run. The empty password works
        // because the token session is already authenticated by the PIN given at load.
        this.keyStore.setKeyEntry(alias, privateKey, new char[0], new Certificate[] { cert });
    }

    /**
     * Utility to convert a hexstring to a byte array.
     *
     * @param s the string to convert
     * @return the byte array representing the hexstring
     */
    public static byte[] hexStringToByteArray(String s) {
        // Two hex digits make one byte, so the output has half as many bytes as the input has
        // characters; a trailing odd character is dropped. For example, "0aFf" gives { 0x0A,
        // (byte) 0xFF }, which is -1 as a signed byte.
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            // Integer.parseInt throws NumberFormatException on any pair that is not valid hex. A
            // pair such as "-1" parses to a negative int, which the cast then wraps into a byte.
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public void run(String[] args) throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, InvalidAlgorithmParameterException, OperatorCreationException,
                    InvalidKeyException, NoSuchProviderException, SignatureException {

        boolean printHelp = false;
        String id = "";
        int keySize = 0;
        String pin = "";

        // Check for command line args.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-h") || arg.equals("--help")) {
                printHelp = true;
                break;
            } else if (arg.equals("-i")) { // need alias
                if (KeyGen.moreArgs(args, i, 1)) {
                    i++;
                    id = args[i];
                } else {
                    break;
                }
            } else if (arg.equals("-n")) { // need key size
                if (KeyGen.moreArgs(args, i, 1)) {
                    i++;
                    try {
                        keySize = Integer.parseInt(args[i]);
                    } catch(Exception e) {
                        break;
                    }
                } else {
                    break;
                }
            } else if (arg.equals("-p")) { // optional pin
                if (KeyGen.moreArgs(args, i, 1)) {
                    i++;
                    pin = args[i];
                } else {
                    break;
                }
            }
        }
        // An ID is required and only 1024 or 2048 bits are accepted. A missing value or a parse
        // failure breaks out of the loop with the defaults still set, so the check here rejects
        // it. Arguments that are not recognized are silently skipped.
        boolean paramsOk = (!id.equals("") && (keySize == 1024 || keySize == 2048));
        if (!paramsOk || printHelp) {
            System.out.println("Usage:");
            System.out.println("\tkeygen -i ID -n KEYSIZE [-p PIN]");
            System.out.println("where...");
            System.out.println("    ID is the ID/ALIAS of the new key");
            System.out.println("    KEYSIZE is the required size (in bits) of the RSA key");
            System.out.println("    Optional args:");
            System.out.println("    PIN is the PIN of the PKI token");
            System.out.println("");
            // The usage text is printed and the program exits with -1 even when only help was
            // asked for.
            System.exit(-1);
        }

        initAndLogin(pin);

        // Generate a key.
        if (!this.keyStore.containsAlias(id)) {
            generateKey(id, keySize);
        } else {
            System.out.println("A key with that ID already exists in the token.");
        }
    }

    public static boolean moreArgs(String[] args, int i, int howMany) {
        // True when at least howMany arguments remain after index i. For example, with args.length
        // 3 and i 1, one more argument remains, so the result is true.
        return ((i + howMany) < args.length);
    }

    public static void main(String[] args) {
        try {
            new KeyGen().run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
        // The explicit exit lets the JVM stop even if the PKCS11 provider left native or
        // non-daemon threads running.
        System.exit(0);
    }
}
