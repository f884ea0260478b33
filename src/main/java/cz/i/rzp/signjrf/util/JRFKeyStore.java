/*
 * Loads the signing private key and its certificate from one of three stores chosen by
 * Model.keyStoreType: a smart card through PKCS#11, a PKCS#12 file, or the Windows store. It can
 * also list the certificate aliases those stores hold and test the loaded key with a trial SHA-256
 * with RSA signature. open and getAliases branch on the same store-type constants, prompting
 * through LoginDialog for a PIN or password where the store needs one, and hand the opening itself
 * to ConnectCryptoAPI. An instance keeps the handle it opened so that close can release it and
 * checkSHA2 can ask it for the key's provider.
 */
package cz.i.rzp.signjrf.util;

import cz.i.rzp.signjrf.Model;

import java.awt.Frame;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/*
 * Pristup k ulozisti podepisovaciho klice (karta, soubor, Windows)
*/

public class JRFKeyStore {
	
	public static final String STORETYPE_CARD      = "C";
	public static final String STORETYPE_FILE      = "F";
	public static final String STORETYPE_WIN       = "W";
	
	public static final String CARDTYPE_OTHER      = "jin\uFFFD";
	public static final String CARDTYPE_SS         = "SafeSign";
	
	public final static String p11CfgName = "P11signer.cfg";
    public final static String p11Name    = "P11signer";
    
	/**
	 * open fills the key, certificate and handle together; on an instance made with the implicit
	 * constructor all three stay null.
	 */
	private PrivateKey privKey = null;
	private X509Certificate cert = null;
	private ConnectCryptoAPI api = null;
	
	/*
	 * Otevre privatni klic a certifikat
	 */
	public static JRFKeyStore open(Frame parentComponent) throws Exception {
		char[] password;
		JRFKeyStore rv = new JRFKeyStore();
		ConnectCryptoAPI api;
		
		// Comparing from the constant side means a null Model.keyStoreType falls through to the
		// final else instead of throwing NullPointerException.
		if (STORETYPE_CARD.equals(Model.keyStoreType)) {
			// The PIN dialog keeps OK disabled until at least four characters are typed; if the
			// user cancels or closes it, password is null.
			LoginDialog dlg = new LoginDialog(parentComponent, "Zadejte PIN pro podpis : ", 4);
			password = dlg.getPin();
	    	
			api = ConnectCryptoAPI.openPKCS11(Model.getPkcsCfgName(), password, Model.isQcaOnly(), Model.keyStoreCertAlias);
			// The handle is closed before throwing so a failed lookup does not leave the card
			// store open.
			if(null == api.getKey() || null == api.getCert()) {
				api.close();
				throw new Exception("Certifikát a privátní klíč nebyl nalezen.");
			}
			rv.privKey = api.getKey();
			rv.cert    = api.getCert();
			rv.api = api;
	    		    	
		} else if (STORETYPE_FILE.equals(Model.keyStoreType)) {
			// Only the empty string is rejected here; any other value, null included, is passed on
			// to openFromP12.
			if ("".equals(Model.keyStoreKeyFile)) {
				throw new Exception("Musíte nastavit umístění podepisovacího certifikátu a privátního klíče");  
			}
			rv.openFromP12(parentComponent, Model.keyStoreKeyFile, "Zadejte heslo pro podpis : ", Model.keyStoreCertAlias);
			
		} else if (STORETYPE_WIN.equals(Model.keyStoreType)) {
			api = ConnectCryptoAPI.openMS( Model.keyStoreCertAlias, Model.isQcaOnly());
			if(null == api.getKey() || null == api.getCert()) {
				api.close();
				throw new Exception("Certifikát a privátní klíč pro " + Model.keyStoreCertAlias + " nebyl nalezen.");
			}
			rv.privKey = api.getKey();
			rv.cert    = api.getCert();
			rv.api = api;
		} else {
			throw new Exception("Musíte nastavit umístění podepisovacího certifikátu");  
		}
		return rv;
	}
	
	/*
  	 * Seznam aliasu certifikatu v ulozisti
  	 */ 
	public static String[] getAliases(Frame parentComponent) throws Exception {
		String[] rv;
		List<String> l = new ArrayList<String>();
		char[] password;
		KeyStore ks;
		LoginDialog dlg;
		// Switching on a String throws NullPointerException when Model.keyStoreType is null,
		// whereas open reports a missing store type.
		switch (Model.keyStoreType) {
		case STORETYPE_CARD :
			dlg = new LoginDialog(parentComponent, "Zadejte PIN pro podpis : ", 4);
			password = dlg.getPin();
			ks = ConnectCryptoAPI.getKsFromP11(Model.getPkcsCfgName(), password, 
					Model.isQcaOnly());
			rv = ConnectCryptoAPI.getCertList(new ConnectCryptoAPI.MyKeyStore(ks), Model.isQcaOnly());
	    	break;
	    	
		case STORETYPE_FILE :
			if ("".equals(Model.keyStoreKeyFile)) {
				throw new Exception("Musíte nastavit umístění podepisovacího certifikátu a privátního klíče");  
			}
			// Minimum length 0 leaves OK enabled from the start, so an empty file password can be
			// submitted.
			dlg = new LoginDialog(parentComponent, "Zadejte heslo pro podpis : ", 0);
			password = dlg.getPin();
			ks = ConnectCryptoAPI.getKsFromP12(Model.keyStoreKeyFile, password);
			rv = ConnectCryptoAPI.getCertList(new ConnectCryptoAPI.MyKeyStore(ks), Model.isQcaOnly());
			break;
			
		case STORETYPE_WIN :
			rv = ConnectCryptoAPI.getCertList_MS(Model.isQcaOnly());
			break;
			
		default :
			throw new Exception("Musíte nastavit umístění podepisovacího certifikátu");
		}	
		return rv;
	}
	
	/*
	 * otevre klic ze souboru PFX a ziska prislusny certifikat
	 */
    private void openFromP12(Frame parentComponent, String fName, String label, String alias) throws Exception {
    	char[] password;
    	// label becomes the dialog prompt; the password may be empty, or null if the dialog is
    	// cancelled, and is passed on as is.
    	LoginDialog dlg = new LoginDialog(parentComponent, label, 0);
		password = dlg.getPin();
    	
		this.api   = ConnectCryptoAPI.openPKCS12(fName, password, Model.isQcaOnly(), alias);
		if (null == api.getKey() || null == api.getCert()) {
			throw new Exception("Certifikát a privátní klíč nebyl nalezen.");
		}
		privKey = api.getKey();
		cert    = api.getCert();
    }
	
	public static KeyStore openKSFromP12(String fName, char[] password) throws Exception {
		return ConnectCryptoAPI.getKsFromP12(fName, password);
	}
	
	/**
	 * Releases the store handle when one was opened; the key and certificate fields keep their
	 * values.
	 */
	public void close() {
		if (null != api) {
			api.close();
		}
	}
	
	public PrivateKey getPrivKey() {
		return privKey;
	}
	public X509Certificate getCert() {
		return cert;
	}
	
	
    
	/*
	 * Nahrada znaku win-1250 v textech z uloziste Windows
	 */
	public static String decodeFromMS(String s) {
		String rv;
		// Only text from the Windows store is changed: six characters in the U+0080 to U+009F
		// range are each replaced with U+FFFD, and for other store types s is returned unchanged.
		if (STORETYPE_WIN.equals(Model.keyStoreType)) {
			rv = s.replace("\u009E", "\uFFFD")
				  .replace("\u009A", "\uFFFD")
				  .replace("\u009D", "\uFFFD")
				  .replace("\u008E", "\uFFFD")
				  .replace("\u008A", "\uFFFD")
				  .replace("\u008D", "\uFFFD")
				  ;
		} else {
			rv = s;
		}
		return rv;
	}
	
	public boolean checkSHA2(boolean quiet) {
		Signature sig = null;
		boolean rc = false;
		// A fixed ten-byte sample is signed with the private key and, when the certificate allows
		// it, verified against the certificate's public key.
		byte[] b = {65,66,67,68,69,70,71,72,73,74};
		byte[] signature;
		Provider provider;
		try {
			Log.log.info("SHA-2 check **************************************");
	    	Log.log.info("Certificate : " + cert.getType());
	    	Log.log.info("PrivateKey algo : " + privKey.getAlgorithm());

	    	provider = this.api.getProvider();
	    	Log.log.info("Key provider " + provider.getName());
	    	Log.log.info("Provider services" + provider.getServices());
	
	    	// String.compareTo is lexicographic, so a runtime version string that sorts before the
	    	// constant shows the update error and returns false, even when quiet is true.
	    	if ("1.6.0_18".compareTo(System.getProperty("java.runtime.version")) > 0) {
	    		Msg.showError("Musíte provést aktualizaci Javy.");
	    	    return false;
	    	}
		    sig = Signature.getInstance("SHA256withRSA");
		    sig.initSign(privKey);
		    Log.log.info("sig.initSign OK");
		    sig.update(b);
		    Log.log.info("sig.update OK");
		    signature = sig.sign();
		    Log.log.info("sig.sign OK");
		    // Verification runs only when TestCert.isKeyUsageDigitalSignature accepts the
		    // certificate; otherwise the key is reported as usable without verifying.
		    if (TestCert.isKeyUsageDigitalSignature(cert)) {
		        sig = Signature.getInstance("SHA256withRSA");
		    	Log.log.info("Signature Ver provider " + sig.getProvider().getName());
		        sig.initVerify(cert);
		        Log.log.info("sig.initVerify OK");
		        sig.update(b);
		        Log.log.info("sig.update OK");
		        rc = sig.verify(signature);
		        Log.log.info("sig.verify " + rc);
		        if (!quiet) {
		        	if (rc) {
		        		Msg.showInfo("Podepisovací klíč je v pořádku.");
		        	} else {
		        		Msg.showError("Podepisovací klíč NENÍ v pořádku.\nVýsledný podpis je chybný.");
		        	}
		        }
		    } else {
		    	rc = true;
	        	Msg.showInfo("Podepisovací klíč je v pořádku.");
	        }
	    	
		} catch (Exception ex) {
			// Any failure while signing or verifying, including an unavailable algorithm, yields
			// false.
			if (!quiet) {
				Msg.showError("Podepisovací klíč NENÍ v pořádku." +
		    			"\nPři podepisování došlo k chybě", ex);
			}
			rc = false;
		} 
		return rc;
	}

}
