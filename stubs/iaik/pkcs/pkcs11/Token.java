package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: the token in a slot.
 */
public class Token {

    private final PKCS11 pkcs11;
    private final long slotId;

    Token(PKCS11 pkcs11, long slotId) {
        this.pkcs11 = pkcs11;
        this.slotId = slotId;
    }

    /**
     * Opens a session with C_OpenSession; the application and the notify callback are not passed
     * on.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application,
            Object notify) throws TokenException {
        long flags = (serialSession ? CKF_SERIAL_SESSION : 0) | (rwSession ? CKF_RW_SESSION : 0);
        try {
            return new Session(pkcs11, pkcs11.C_OpenSession(slotId, flags, null, null));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
            throw new PKCS11Exception(ex);
        }
    }
}
