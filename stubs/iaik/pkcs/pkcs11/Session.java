package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: a session with a token.
 */
public class Session {

    /** The users that may log in. */
    public interface UserType {
        /** The normal user, whose PIN unlocks the token's objects. */
        long USER = PKCS11Constants.CKU_USER;
    }

    private final PKCS11 pkcs11;
    private final long sessionHandle;

    Session(PKCS11 pkcs11, long sessionHandle) {
        this.pkcs11 = pkcs11;
        this.sessionHandle = sessionHandle;
    }

    public void login(long userType, char[] pin) throws TokenException {
        try {
            pkcs11.C_Login(sessionHandle, userType, pin);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
            throw new PKCS11Exception(ex);
        }
    }

    /**
     * Creates the certificate as an object on the token.
     */
    public void createObject(X509PublicKeyCertificate certificate) throws TokenException {
        try {
            // Returns nothing in this stub, unlike IAIK, which returns the created object.
            pkcs11.C_CreateObject(sessionHandle, certificate.getTemplate());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
            throw new PKCS11Exception(ex);
        }
    }
}
