package com.dorratra.pki;

/**
 * Platform facts that name the token's PKCS11 library file, such as mpki64.so.
 */
public final class PlatformUtil {

    private PlatformUtil() {
    }

    /**
     * The bitness of the running JVM, which must match that of the native library it loads.
     *
     * @return 64 on a 64-bit JVM, otherwise 32
     */
    public static int jvmBitness() {
        // HotSpot JVMs set sun.arch.data.model. When it is missing or has any value other than
        // "64", 32 is returned.
        return "64".equals(System.getProperty("sun.arch.data.model")) ? 64 : 32;
    }

    /**
     * The file name suffix of a native library on this platform.
     *
     * @return ".dll" on Windows, ".dylib" on macOS, otherwise ".so"
     */
    public static String librarySuffix() {
        // os.name is read on each call instead of cached, so a change to the property takes effect
        // at once. The prefixes are matched case-sensitively.
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            return ".dll";
        }
        if (os.startsWith("Mac")) {
            return ".dylib";
        }
        return ".so";
    }
}
