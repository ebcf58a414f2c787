package iaik.pkcs.pkcs11.wrapper;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: the PKCS#11 constants, those of the JDK's own wrapper
 * and the return value that it does not name as a constant.
 */
public interface PKCS11Constants extends sun.security.pkcs11.wrapper.PKCS11Constants {

    long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;
}
