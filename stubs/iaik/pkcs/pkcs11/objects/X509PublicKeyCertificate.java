/*
 * Holds six attributes, and getTemplate turns them into the JDK wrapper's CK_ATTRIBUTE array,
 * which goes straight to C_CreateObject.
 */
package iaik.pkcs.pkcs11.objects;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: an X.509 certificate object to create on a token.
 */
public class X509PublicKeyCertificate {

    private final Attribute token = new Attribute(CKA_TOKEN);
    private final Attribute subject = new Attribute(CKA_SUBJECT);
    private final Attribute id = new Attribute(CKA_ID);
    private final Attribute issuer = new Attribute(CKA_ISSUER);
    private final Attribute serialNumber = new Attribute(CKA_SERIAL_NUMBER);
    private final Attribute value = new Attribute(CKA_VALUE);

    public Attribute getToken() {
        return token;
    }

    public Attribute getSubject() {
        return subject;
    }

    public Attribute getId() {
        return id;
    }

    public Attribute getIssuer() {
        return issuer;
    }

    public Attribute getSerialNumber() {
        return serialNumber;
    }

    public Attribute getValue() {
        return value;
    }

    /**
     * The template for C_CreateObject: the object class, the certificate type and every attribute
     * that was set.
     */
    public CK_ATTRIBUTE[] getTemplate() {
        List<CK_ATTRIBUTE> template = new ArrayList<>();
        template.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE));
        template.add(new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509));
        for (Attribute attribute : new Attribute[] { token, subject, id, issuer, serialNumber,
                value }) {
            if (attribute.value != null) {
                template.add(new CK_ATTRIBUTE(attribute.type, attribute.value));
            }
        }
        return template.toArray(new CK_ATTRIBUTE[0]);
    }
}
