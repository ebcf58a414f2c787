/*
 * Tests KeyGen in process and, for the paths that read standard input or exit, in a child JVM,
 * checking each result through the JDK's SunPKCS11 keystore. IDs carry System.nanoTime, so each
 * run makes fresh entries on the same token. It also covers the argument helpers shared with
 * ImportCert and PlatformUtil's library naming.
 */
package com.dorratra.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

/**
 * KeyGen on the stand-in token (stubs/soft-token.sh), whose user PIN is 12345678.
 */
class KeyGenTest {

    static final String PIN = "12345678";

    private static KeyStore tokenKeyStore() throws Exception {
        // The leading "--" makes configure read its argument as inline configuration rather than a
        // file name. Each call builds a new provider on slot 1 and logs in through load, so the
        // keystore reflects the token's current contents.
        KeyStore keyStore = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11")
                .configure("--name = test\nlibrary = " + System.getProperty("user.dir")
                        + "/mpki64.so\nslot = 1\n"));
        keyStore.load(null, PIN.toCharArray());
        return keyStore;
    }

    @Test
    void makesAKeyWithASelfSignedCertificateOnceForAnId() throws Exception {
        String id = "keygen-" + System.nanoTime();
        // The PIN is given with -p, so nothing is read from standard input.
        new KeyGen().run(new String[] { "-i", id, "-n", "1024", "-p", PIN });

        KeyStore keyStore = tokenKeyStore();
        assertTrue(keyStore.isKeyEntry(id));
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(id);
        assertEquals("CN=" + id, cert.getSubjectX500Principal().getName());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        cert.verify(cert.getPublicKey());
        assertEquals(1024, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the second run prints; autoflush pushes each println through at once.
        System.setOut(new PrintStream(printed, true));
        try {
            new KeyGen().run(new String[] { "-i", id, "-n", "2048", "-p", PIN });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("A key with that ID already exists in the token."));
        // An unchanged certificate shows the refused 2048-bit request replaced nothing.
        assertEquals(cert, tokenKeyStore().getCertificate(id));
    }

    @Test
    void asksForThePinOnStandardInputWithoutP() throws Exception {
        String id = "keygen-stdin-" + System.nanoTime();
        // Without -p, the PIN comes from the child's standard input as the PIN followed by a
        // newline.
        ChildJvm run = ChildJvm.run(KeyGen.class, PIN + "\n", "-i", id, "-n", "1024");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Please give the user PIN for the token: "));
        assertTrue(tokenKeyStore().isKeyEntry(id));
    }

    @Test
    void printsTheUsageForAKeySizeOtherThan1024Or2048() throws Exception {
        // 4096 is neither 1024 nor 2048, so usage is printed and the parent sees exit status 255.
        ChildJvm run = ChildJvm.run(KeyGen.class, "", "-i", "usage", "-n", "4096", "-p", PIN);
        assertEquals(255, run.exitCode);
        assertTrue(run.output.contains("keygen -i ID -n KEYSIZE [-p PIN]"), run.output);
    }

    @Test
    void hexStringToByteArrayTakesTwoDigitsAByteAndDropsAnOddLastOne() {
        // "0a" gives 0x0A, "Ff" gives 0xFF regardless of case, and the odd trailing "7" is
        // dropped.
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, KeyGen.hexStringToByteArray("0aFf7"));
    }

    @Test
    void moreArgsCountsOnlyTheArgumentsAfterTheIndex() {
        String[] args = { "-i", "alice" };
        // Two arguments: from index 0 one argument follows, so asking for 1 is true; from index 1
        // none follows, so it is false.
        assertTrue(KeyGen.moreArgs(args, 0, 1));
        assertFalse(KeyGen.moreArgs(args, 1, 1));
        assertTrue(ImportCert.moreArgs(args, 0, 1));
        assertFalse(ImportCert.moreArgs(args, 1, 1));
    }

    @Test
    void theDriverFileIsNamedAfterTheJvmAndThePlatform() {
        // The test JVM itself must be 64-bit.
        assertEquals(64, PlatformUtil.jvmBitness());
        String os = System.getProperty("os.name");
        try {
            // librarySuffix reads os.name on every call, so setting the property switches its
            // result; the finally block restores the property.
            System.setProperty("os.name", "Windows 10");
            assertEquals(".dll", PlatformUtil.librarySuffix());
            System.setProperty("os.name", "Mac OS X");
            assertEquals(".dylib", PlatformUtil.librarySuffix());
            System.setProperty("os.name", "Linux");
            assertEquals(".so", PlatformUtil.librarySuffix());
        } finally {
            System.setProperty("os.name", os);
        }
    }
}
