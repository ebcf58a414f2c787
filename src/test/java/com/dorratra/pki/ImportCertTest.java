/*
 * Tests ImportCert end to end. Each test writes a fresh self-signed certificate as PEM, runs the
 * import with the console replaced by scripted lines, then searches the token through a separate
 * session and compares the stored DER. That session is opened once for the class. Names carry
 * System.nanoTime, so objects left on the token by earlier runs don't match. The help path runs in
 * a child JVM because it exits.
 */
package com.dorratra.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * ImportCert on the stand-in token (stubs/soft-token.sh), read back through the JDK's own
 * PKCS#11 wrapper in a session of the test's own.
 */
class ImportCertTest {

    private static final String PIN = KeyGenTest.PIN;

    private static PKCS11 pkcs11;
    private static long session;

    @TempDir
    Path dir;

    @BeforeAll
    static void openSession() throws Exception {
        pkcs11 = PKCS11.getInstance(new File("mpki64.dll").getAbsolutePath(),
                "C_GetFunctionList", null, false);
        // Takes the first slot with a token present and opens a serial session without the
        // read-write flag, which is enough for searching and reading attribute values.
        session = pkcs11.C_OpenSession(pkcs11.C_GetSlotList(true)[0], CKF_SERIAL_SESSION, null,
                null);
    }

    /** A login holds for every session of the JVM: each test starts logged out. */
    @BeforeEach
    void logout() {
        // C_Logout throws when nobody is logged in, which is the usual state here, so that error
        // is dropped.
        try {
            pkcs11.C_Logout(session);
        } catch (PKCS11Exception notLoggedIn) {
        }
    }

    /** Writes a self-signed certificate to cert.pem and returns its DER encoding. */
    private byte[] certificateFile(String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        // Subject and issuer are the same name, the serial is 1, and the certificate is valid from
        // now for one day (86400000 ms).
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))
                .getEncoded();
        // The MIME encoder wraps the Base64 text at 76 characters a line, giving the usual
        // multi-line PEM body.
        Files.writeString(dir.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n");
        return der;
    }

    /** Runs importCert with the lines typed on the console, handed over one line a read. */
    private static boolean importCert(String filename, String... lines) {
        // Each array read hands back exactly one scripted line plus a newline, so a reader that
        // buffers System.in gets no more than one line per fill.
        Iterator<String> typed = List.of(lines).iterator();
        InputStream in = System.in;
        System.setIn(new InputStream() {
            @Override
            public int read() {
                // The one-line-per-read behaviour lives only in the array read, so a single-byte
                // read throws instead.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (!typed.hasNext()) {
                    // Returning -1 once the lines run out reports end of stream, for example when
                    // importCert asks for more input than the test gave.
                    return -1;
                }
                byte[] line = (typed.next() + "\n").getBytes();
                // The caller's buffer must hold the whole line plus newline; a longer line makes
                // arraycopy throw IndexOutOfBoundsException.
                System.arraycopy(line, 0, buffer, offset, line.length);
                return line.length;
            }
        });
        try {
            return ImportCert.importCert(filename);
        } finally {
            // The original System.in is restored even if importCert throws, so later tests see the
            // real stream.
            System.setIn(in);
        }
    }

    /** The CKA_VALUE of each certificate object on the token with that CKA_ID and attributes. */
    private static byte[][] tokenCertificates(String id, CK_ATTRIBUTE... attributes)
            throws PKCS11Exception {
        // The list is copied because List.of is immutable. Class and ID are always added, so only
        // certificates with exactly this CKA_ID match, along with any extra attributes the caller
        // passed.
        List<CK_ATTRIBUTE> template = new ArrayList<>(List.of(attributes));
        template.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE));
        template.add(new CK_ATTRIBUTE(CKA_ID, id.getBytes()));
        pkcs11.C_FindObjectsInit(session, template.toArray(new CK_ATTRIBUTE[0]));
        long[] objects;
        try {
            // At most 2 handles are asked for: enough to tell one match from a duplicate, which
            // would make the comparison with a single DER fail.
            objects = pkcs11.C_FindObjects(session, 2);
        } finally {
            // FindObjectsFinal runs even if FindObjects throws, because a search left active would
            // make the next C_FindObjectsInit on this shared session fail.
            pkcs11.C_FindObjectsFinal(session);
        }
        byte[][] values = new byte[objects.length][];
        for (int i = 0; i < objects.length; i++) {
            // An attribute given only its type is filled in by C_GetAttributeValue; getByteArray
            // then yields the certificate's DER.
            CK_ATTRIBUTE[] value = { new CK_ATTRIBUTE(CKA_VALUE) };
            pkcs11.C_GetAttributeValue(session, objects[i], value);
            values[i] = value[0].getByteArray();
        }
        return values;
    }

    @Test
    void importsTheCertificateUnderItsCnAndDerNames() throws Exception {
        String cn = "import-" + System.nanoTime();
        byte[] der = certificateFile("O=Dorratra, CN=" + cn);
        assertTrue(importCert(dir.resolve("cert.pem").toString(), PIN));
        // The expected CKA_SUBJECT and CKA_ISSUER are both the DER of the same name, while the
        // lookup ID is the CN alone, such as "import-" followed by the nanoTime digits.
        byte[] name = new X500Name("O=Dorratra, CN=" + cn).getEncoded();
        assertArrayEquals(new byte[][] { der }, tokenCertificates(cn,
                new CK_ATTRIBUTE(CKA_SUBJECT, name), new CK_ATTRIBUTE(CKA_ISSUER, name)));
    }

    @Test
    void importsACertificateWithoutCnUnderTheWholeSubject() throws Exception {
        // With no CN in the subject, the whole subject string, such as "O=Dorratra " plus the
        // digits, is expected as the CKA_ID.
        String subject = "O=Dorratra " + System.nanoTime();
        byte[] der = certificateFile(subject);
        assertTrue(importCert(dir.resolve("cert.pem").toString(), PIN));
        assertArrayEquals(new byte[][] { der }, tokenCertificates(subject));
    }

    @Test
    void asksForTheFilenameAfterThePinWithoutF() throws Exception {
        String cn = "import-console-" + System.nanoTime();
        byte[] der = certificateFile("CN=" + cn);
        // An empty file name makes importCert read the PIN first and then the path, in that order,
        // from the scripted lines.
        assertTrue(importCert("", PIN, dir.resolve("cert.pem").toString()));
        assertArrayEquals(new byte[][] { der }, tokenCertificates(cn));
    }

    @Test
    void storesNothingWithAWrongPin() throws Exception {
        String cn = "import-wrong-pin-" + System.nanoTime();
        certificateFile("CN=" + cn);
        assertFalse(importCert(dir.resolve("cert.pem").toString(), "87654321"));
        // The test session logs in with the right PIN so that private objects are searched too;
        // zero matches shows nothing was created.
        pkcs11.C_Login(session, CKU_USER, PIN.toCharArray());
        assertEquals(0, tokenCertificates(cn).length);
    }

    @Test
    void helpPrintsTheUsageAndExits() throws Exception {
        ChildJvm run = ChildJvm.run(ImportCert.class, "", "-h");
        assertEquals(255, run.exitCode);
        // The output is passed as the failure message, so a wrong usage text shows up in the
        // report.
        assertTrue(run.output.contains("import-cert [-f FILENAME]"), run.output);
    }
}
