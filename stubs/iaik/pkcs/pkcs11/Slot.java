package iaik.pkcs.pkcs11;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: a slot of a PKCS#11 library.
 */
public class Slot {

    private final Token token;

    Slot(Token token) {
        this.token = token;
    }

    public Token getToken() {
        // Never null here, unlike IAIK when no token is present.
        return token;
    }
}
