package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: a slot of a PKCS#11 library.
 */
public class Slot {

    private final PKCS11 pkcs11;
    private final long slotId;

    Slot(PKCS11 pkcs11, long slotId) {
        this.pkcs11 = pkcs11;
        this.slotId = slotId;
    }

    public Token getToken() {
        return new Token(pkcs11, slotId);
    }
}
