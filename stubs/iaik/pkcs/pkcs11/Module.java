package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: a PKCS#11 library, reached through the JDK's own native
 * PKCS#11 wrapper. The IAIK wrapper's native library, named by the wrapper path, has no part here.
 */
public class Module {

    /** Which slots {@link Module#getSlotList(boolean)} lists. */
    public interface SlotRequirement {
        /** Only the slots that have a token present. */
        boolean TOKEN_PRESENT = true;
    }

    private final String pkcs11ModulePath;
    private PKCS11 pkcs11;

    private Module(String pkcs11ModulePath) {
        this.pkcs11ModulePath = pkcs11ModulePath;
    }

    /**
     * @param pkcs11ModuleName the PKCS#11 library; a bare file name is found in the working
     *        directory, as Windows finds it
     * @param pkcs11WrapperPath the IAIK wrapper's native library, which is not used
     */
    public static Module getInstance(String pkcs11ModuleName, String pkcs11WrapperPath) {
        // Nothing is loaded here, unlike IAIK, which loads libraries in getInstance.
        return new Module(new File(pkcs11ModuleName).getAbsolutePath());
    }

    /**
     * Loads the library and calls C_Initialize; a library that is already initialized is
     * accepted.
     */
    public void initialize(DefaultInitializeArgs initArgs) throws IOException, TokenException {
        try {
            // initArgs is ignored in this stub; IAIK passes them to C_Initialize.
            pkcs11 = PKCS11.getInstance(pkcs11ModulePath, "C_GetFunctionList", null, false);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
            throw new PKCS11Exception(ex);
        }
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] slotIds;
        try {
            slotIds = pkcs11.C_GetSlotList(tokenPresent);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
            throw new PKCS11Exception(ex);
        }
        Slot[] slots = new Slot[slotIds.length];
        for (int i = 0; i < slotIds.length; i++) {
            slots[i] = new Slot(new Token(pkcs11, slotIds[i]));
        }
        return slots;
    }
}
