package iaik.pkcs.pkcs11.objects;

/**
 * Stands in for the IAIK PKCS#11 Wrapper: an attribute of a token object, by its PKCS#11 type
 * (CKA_...). One that is never set is left out of the object.
 */
public class Attribute {

    final long type;
    Object value;

    Attribute(long type) {
        this.type = type;
    }

    public void setBooleanValue(Boolean value) {
        this.value = value;
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
    }
}
