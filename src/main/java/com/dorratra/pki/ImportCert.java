package com.dorratra.pki;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Import certificates into the token
 */
public class ImportCert {

	// The PKCS11 library
	private static final String LIBRARY_NAME = "mpki";

	private static final String FILE_SEPARATOR = System.getProperty("file.separator");

	// The name of the RSA key
	private static final String KEY_ALIAS = "com.dorratra.pki.PKISample.key";

	// The size of the key in RSA
	private static int KEY_SIZE_BITS = 2048;
	
	ImportCert() {
	}

    /**
     * Import the certificate into the token.
     * 
     * @param filename the certificate filename to import; asked for on the console when empty
     */
	public static boolean importCert(String filename)
	{
		try {
			// Initialise the PKCS11 module
			Module module = Module.getInstance(
				LIBRARY_NAME + PlatformUtil.jvmBitness() + ".dll",
				"iaik-pkcs11-wrapper" + PlatformUtil.jvmBitness() + ".dll");
			// The module must be initialized before any slot or token call.
			module.initialize(new DefaultInitializeArgs());

			// Slot with token plugged in
			Slot[] slots = module.getSlotList(Module.SlotRequirement.TOKEN_PRESENT);
			// Only slots that have a token present are listed, so an empty list means no token is
			// plugged in.
			if(slots.length == 0) {
				System.out.println("No slot with present token found!");
				return false;
			}

			// Token in the first such slot
			Token token = slots[0].getToken();

			// Now we have to open a session
			Session session = null;
		    try {
		        // This opens a serial read-write session. The object created below is a token
		        // object, and PKCS#11 allows those only in a read-write session.
		        session = token.openSession(true, true, null, null);
		        
		        // Get the user pin
		        System.out.println("Please input user pin:");
	            // Scanner.next() reads one whitespace-delimited word, so a PIN that contains
	            // spaces is cut short.
	            session.login(Session.UserType.USER, (new Scanner(System.in)).next().toCharArray());
		    } catch(PKCS11Exception ex) {
		    	// An already-logged-in user still ends the import with false.
		    	if(ex.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
		    		System.out.println("User already logged in");
		    	}
		    	ex.printStackTrace();
		        return false;
		    } catch(TokenException ex) {
		        ex.printStackTrace();
		        return false;
		    }

		    // main passes an empty string when -f is not given, so the filename is then read from
		    // the console.
		    if(filename.length()==0) {
		        // Get the filename of the certificate to import
		        System.out.println("Please give the filename of the certificate to import:");
		        BufferedReader breader = new BufferedReader(new InputStreamReader(System.in));
	
		        filename = breader.readLine(); 
		    }

		    // Import filename into the token
		    System.out.println("Importing " + filename);
            X509Certificate x509;
            try (FileInputStream fin = new FileInputStream(new File(filename))) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // Only the first certificate in the file is read.
                x509 = (X509Certificate) factory.generateCertificate(fin);
            }
		    
		    // Default to the full subject DN
		    String cn = x509.getSubjectDN().getName();
		    
		    // Parse the DN, looking for the CN
		    String DN = x509.getSubjectX500Principal().getName();
			LdapName ldapDN = new LdapName(DN);
        	// RFC 2253 names use short attribute types such as "CN". If there are several CN
        	// values, the last one wins. If there is none, the full subject DN is kept.
        	for (Rdn rdn : ldapDN.getRdns()) {
        		if(rdn.getType().equals("CN")) {
					cn = rdn.getValue().toString();
        		}
        	}
        	
        	// Now, create a PKCS11 certificate
		    X509PublicKeyCertificate cert = new X509PublicKeyCertificate();
	        // A token object persists on the token after the session closes.
	        cert.getToken().setBooleanValue(Boolean.TRUE);
	        cert.getSubject().setByteArrayValue(x509.getSubjectX500Principal().getEncoded());
	        // The ID is the CN encoded in the platform default charset.
	        cert.getId().setByteArrayValue(cn.getBytes());
	        cert.getIssuer().setByteArrayValue(x509.getIssuerX500Principal().getEncoded());
	        // toByteArray gives big-endian two's complement, so serial 128 becomes the two bytes
	        // 0x00 0x80.
	        cert.getSerialNumber().setByteArrayValue(x509.getSerialNumber().toByteArray());
	        cert.getValue().setByteArrayValue(x509.getEncoded());
			
		    // Now store the cert
	        session.createObject(cert);

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

    public static void main(String[] args) {
    	
    	boolean printHelp = false;
    	
    	// The default filename to import
    	String filename = "";
    	
    	// Parse the arguments
    	for(int i=0; i<args.length; i++) {
    		String argi = args[i];
    		
    		if(argi.equals("-h") || argi.equals("--help")) {
    			printHelp = true;
    			break;
    		} else if(argi.equals("-f")) {
    			// A trailing -f with no value stops parsing, and the filename stays empty.
    			if(!moreArgs(args, i, 1)) {
    				break;
    			}
    			
    			filename = args[++i];
    		}
    	}
    	
    	if(printHelp) {
			System.out.println("Usage:");
			System.out.println("import-cert [-f FILENAME]");
			System.out.println("where...");
			System.out.println("    FILENAME is the filename of the certificate to import");
			System.out.println("");

   			// Help exits without importing anything.
   			System.exit(-1);
    	}
    	
    	importCert(filename);    		
    }
    
	/**
	 * Returns true when at least numMore arguments follow index i. For example, with two args, i=0
	 * and numMore=1, 1 < 2 is true.
	 */
	public static boolean moreArgs(String[] args, int i, int numMore) {
		if((i + numMore) < args.length) {
			return true;
		}
		
		return false;
	}
}
