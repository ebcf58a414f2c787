package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: a PKCS#11 call that returned an error code (CKR_...).
 */
public class PKCS11Exception extends TokenException {

    private final long errorCode;

    /**
     * Carries the error code of the JDK's own PKCS#11 exception.
     */
    public PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause.getErrorCode();
    }

    public long getErrorCode() {
        return errorCode;
    }
}
