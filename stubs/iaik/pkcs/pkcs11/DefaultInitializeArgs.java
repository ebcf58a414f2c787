package iaik.pkcs.pkcs11;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: the default arguments of C_Initialize, which the JDK's
 * wrapper passes as none.
 */
public class DefaultInitializeArgs {
}
