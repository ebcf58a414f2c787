package iaik.pkcs.pkcs11;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: a failure of a token call.
 */
public class TokenException extends Exception {

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
