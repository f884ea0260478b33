/*
 * Opens a signing key and its certificate from the operating system store (Windows-MY or the Apple
 * KeychainStore), a PKCS#11 token or a PKCS#12 file. Every source is wrapped in MyKeyStore, which
 * hides aliases whose certificate is out of date, lacks a signing key usage or, with qcaOnly, has
 * an issuer not listed in qca.pem. The private constructor then takes key, certificate and
 * provider for one alias. On Windows a store with duplicate aliases is read by reflection so each
 * entry stays reachable. A PKCS#11 provider is registered globally and tracked in a static field
 * until close removes it.
 */
package cz.i.rzp.signjrf.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

/**
 * Connect to MS CAPI and PKCS11
 */
public class ConnectCryptoAPI
{
    /**
     * Name of the SunPKCS11 provider last registered here; it is shared by all instances, so a new
     * token open removes the previous provider, and close on any instance removes whichever is
     * recorded.
     */
    private static String providerName;
    
    private Provider provider=null;
    private PrivateKey privKey = null;
    private X509Certificate cert = null;
    
    /**
     * Issuer names accepted when qcaOnly is set, read once when the class loads; null if qca.pem
     * could not be read.
     */
    private static final Collection<X500Principal> caCerts = loadQCA();
    
    /**
     * Lists usable aliases of the operating system store; on failure the error is logged and shown
     * to the user, and null is returned instead of throwing.
     */
    public static String[] getCertList_MS (boolean qcaOnly) {
        try {
            MyKeyStore ks;
            if (OSUtils.isMSWindows()) {
                // keyStoreWin.getInstance decides whether the plain or the reflective wrapper is
                // used for this store.
                ks = keyStoreWin.getInstance("Windows-MY");
            } else if (OSUtils.isMacOS()) {
                KeyStore tmp = KeyStore.getInstance("KeychainStore", "Apple");
                tmp.load(null, null);
                ks = new MyKeyStore(tmp);
            } else {
                throw new Exception("Neznámy typ operačního systému");
            }//if (OSUtils.isMSWindows()) ; else
            return getCertList(ks, qcaOnly);
        } catch (Exception e) {
            Log.log.error("Načítání certifikátů z operačního systému",e);
            Msg.showError("Načítání certifikátů z operačního systému", e);
        }//catch            
        return null;        
    }
    
    /**
     * Each alias the wrapper yields is checked once more, and only those whose certificate passes
     * isValid are kept; an alias that fails or throws is logged and skipped.
     */
    public static String[] getCertList(MyKeyStore ks, boolean qcaOnly) throws KeyStoreException
    {
        Log.log.info("getCertList START");
        String duplicity = null;
        Enumeration<String> aliases = ks.aliases(qcaOnly);
        List<String> certsList = new ArrayList<>();
        while (aliases.hasMoreElements()) {
            String certName = aliases.nextElement();
            Log.log.info("certName = "+certName);
            // A repeated alias is remembered but still added. For aliases A, B, A that all pass,
            // the result is [A, B, A] and one warning names A; with several repeated names only
            // the last is named.
            if (certsList.contains(certName)) duplicity = certName;
            try {
              X509Certificate cert = (X509Certificate) ks.getCertificate(certName,qcaOnly);
              if (!ks.isValid(cert,qcaOnly)) {
                Log.log.info("Nelze pouzit certifikat CERTNAME="+certName+"<");
                continue;
              } else {
                certsList.add(certName);
                Log.log.info("checkValidity OK");
              }              
            }
            catch (Exception ex) {
                Log.log.error("Nelze pouzit certifikat CERTNAME="+certName+"<", ex);
            }
        }
        if (null!=duplicity) {
            Msg.showError("Duplicitní název certifikátu \""+duplicity+"\". " +
                    "Některé certifikáty nebude možno použít.\n" +
                    "Doporučujeme nastavit rozdílné popisné název certifikátů.");
        }

        String[] certsArray = certsList.toArray(new String[certsList.size()]);
        Log.log.info("pocet certifikatu = "+certsList.size());        
        Log.log.info("Certifikaty = "+certsList.toString());        
        Log.log.info("getCertList END");
        return certsArray;  
    }

    /**
     * Opens one alias of the operating system store; these stores are loaded without a password,
     * so null goes on to getKey.
     */
    public static ConnectCryptoAPI openMS(String alias, boolean qcaOnly) throws Exception {
        if (OSUtils.isMSWindows()) {
            return new ConnectCryptoAPI(keyStoreWin.getInstance("Windows-MY"), alias, qcaOnly, null);
        } else if (OSUtils.isMacOS()) {
            KeyStore tmp = KeyStore.getInstance("KeychainStore", "Apple");
            tmp.load(null, null);
            return new ConnectCryptoAPI(new MyKeyStore(tmp), alias, qcaOnly, null);
        } else {
            throw new Exception("Neznámy typ operačního systému");
        }        
    }
    
    /**
     * Uses the keystore supplied by the token with an empty alias, so key and certificate are
     * fetched under "" from the loaded store.
     */
    public static ConnectCryptoAPI openPKCS11(PKCS11Token token, boolean qcaOnly) throws Exception {
        KeyStore ks = token.getKeyStore();        
        ks.load(null, null);
        return new ConnectCryptoAPI(new MyKeyStore(ks), "", qcaOnly, null);
    }
    
    /**
     * Inicializace karty
     * 
     * @param configFile
     * @param password
     * @return
     * @throws Exception 
     */
    public static ConnectCryptoAPI openPKCS11(String configFile, char[] password, boolean qcaOnly, String alias) throws Exception
    {
        // A provider left from an earlier token is removed first, so at most one provider
        // registered by this class is recorded at a time.
        if (providerName !=null) {
            Security.removeProvider(providerName);
            providerName =null;
        }
        // configure returns a SunPKCS11 provider set up from the configuration file. It must be
        // added to Security before KeyStore.getInstance can find it by name.
        Provider p = Security.getProvider("SunPKCS11").configure(configFile);
        providerName=p.getName();        
        Security.addProvider(p);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", providerName);        
        keyStore.load(null, password);        // Inicializace karty PIN
      return new ConnectCryptoAPI(new MyKeyStore(keyStore), alias, qcaOnly, null);
    }
    
    /**
     * Same registration as openPKCS11, but it returns the loaded keystore and leaves the provider
     * registered and recorded in providerName.
     */
    static KeyStore getKsFromP11(String configFile, char[] password, boolean qcaOnly) throws Exception
    {
      if (providerName !=null) {
            Security.removeProvider(providerName);
            providerName =null;
        }
        Provider p = Security.getProvider("SunPKCS11").configure(configFile);
        providerName=p.getName();
        Security.addProvider(p);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", providerName);        
        keyStore.load(null, password);        
      return keyStore;
    }
    
    public static ConnectCryptoAPI openPKCS12(String fileP12, char[] password, boolean qcaOnly, String alias) throws Exception {
        // A null password is refused because both the PKCS#12 file and its key are opened with it.
        if (null==password) {
            throw new Exception("Nebylo zadáno heslo.");
        }
        KeyStore ks = getKsFromP12(fileP12, password);
        return new ConnectCryptoAPI(new MyKeyStore(ks), alias, qcaOnly, password);
    }
    
    /**
     * The PKCS#12 keystore is returned only if it holds at least one alias. A failed open or load
     * is rethrown with a message for the user, and the original exception is kept in the log.
     */
    public static KeyStore getKsFromP12(String fileP12, char[] password) throws Exception {
        FileInputStream p12f = null;        
        KeyStore p12 = null;        
        Enumeration<String> aliases;  
        try {
          p12f = new FileInputStream(fileP12);
        }
        catch (Exception ex) {
          Log.log.error("Open keystore ", ex);
          throw new Exception("Soubor "+fileP12+" s certfikátem a privátním klíčem nelze otevřít.\n" +
                  "Zkontrolujte, prosím, nastavení názvu souboru.");              
        }                                
        try {
          p12 = KeyStore.getInstance("PKCS12");
          p12.load(p12f, password);                            
          aliases = p12.aliases();
        }
        catch (Exception ex) {
          Log.log.error("Load keystore", ex);
          throw new Exception("Soubor "+fileP12+" s certfikátem a privátním klíčem nelze načíst.\n" +
                  "Pravděpodobně bylo zadáno chybné heslo.");              
        } finally {
          // The stream is closed whether or not loading succeeded. It is never null here, because
          // a failed open has already thrown.
          p12f.close();
        }
        if (!aliases.hasMoreElements()) {
          throw new Exception("Soubor "+fileP12+" neobsahuje certifikát s klíčem." );                        
        }       
        return p12;        
    }        
    
    /**
     * Removes the PKCS#11 provider recorded in the static field, whichever instance registered it;
     * the operating system and PKCS#12 paths never set that field.
     */
    public void close() {
        if (providerName!=null) Security.removeProvider(providerName); 
        providerName=null;
    }
    
    /**
     * getKey and getCertificate both return null when the alias's certificate fails the check. For
     * an unusable alias the object is still built and holds null for both.
     */
    private ConnectCryptoAPI(MyKeyStore ks , String alias, boolean qcaOnly, char[] password) throws Exception {
        privKey = (PrivateKey) ks.getKey(alias, password, qcaOnly);
        cert = (X509Certificate) ks.getCertificate(alias, qcaOnly);
        provider = ks.getProvider();                
    } //ConnectCryptoAPI
    
    public PrivateKey getKey() {
        return privKey;
    }
    
    public X509Certificate getCert() {
        return cert;
    }    
    
    public Provider getProvider() {
        return provider;
    }
    
    /**
     * Wrapper for Windows-MY that reads the provider's internal entry list by reflection so
     * entries sharing one alias can each be listed. Each override falls back to the plain
     * MyKeyStore method when reflection fails.
     */
    private static class keyStoreWin extends MyKeyStore
    {
      KeyStoreSpi keyStoreSpi=null;

        /**
         * Vrati keyStore, v pripade duplicitnich aliasu keyStoreWin, jinak std.
         * @param typeName typ uloziste
         * @return
         * @throws Exception 
         */        
        public static MyKeyStore getInstance(String typeName) throws Exception {
            // Loads the store and compares aliases: a list [A, A, B] gives the set {A, B}, smaller
            // than the list, so the reflective wrapper is returned; otherwise the plain one.
            KeyStore k = KeyStore.getInstance(typeName);
            k.load(null, null);
            List<String> aliasList = Collections.list(k.aliases());     
            Set<String> aliasSet = new HashSet<>(aliasList);
            if (aliasSet.size() != aliasList.size()) {
                return new keyStoreWin(k);
            } 
            return new MyKeyStore(k);
        }              
        
        private keyStoreWin(KeyStore keyStoreParam) throws Exception {
            super(keyStoreParam);
            // Reads the private keyStoreSpi field of the KeyStore object, the provider
            // implementation holding the entries.
            this.keyStoreSpi = (KeyStoreSpi) getFieldObject(keyStore, "keyStoreSpi");
        }//konstruktor        
        
        private Object getFieldObject(Object myobj, String fld) 
                throws NoSuchFieldException, IllegalArgumentException, 
                IllegalAccessException {
            Field field = myobj.getClass().getDeclaredField(fld);            
            field.setAccessible(true);
            return field.get(myobj);
        }
        
        private String toIso(String orig) throws UnsupportedEncodingException {
            // Encodes the alias as ISO-8859-2 bytes and decodes them with the platform default
            // charset. aliases, getCertificate and getKey all apply it, so the names they compare
            // agree.
            return new String(orig.getBytes("ISO-8859-2"));
        }
        
        private Collection getEntries() throws Exception {
            // The entries field is looked up on the class enclosing the SPI's runtime class. It
            // may be a map, whose values are the entries, or a collection; any other type aborts
            // direct access.
            Field fldEntries = keyStoreSpi.getClass().getEnclosingClass().getDeclaredField("entries");            
            fldEntries.setAccessible(true);
            Collection entries;
            if (fldEntries.get(keyStoreSpi) instanceof HashMap) {
                entries = ((HashMap) fldEntries.get(keyStoreSpi)).values();                
            } else if (fldEntries.get(keyStoreSpi) instanceof Collection) {
                entries = (Collection) fldEntries.get(keyStoreSpi);                                
            } else {
                throw new Exception("Neznamy typ mscapi");
            }//else ne SunMSCAPI
            return  entries;
        }
        
        @Override
        protected Enumeration<String> aliases(boolean qcaOnly) throws KeyStoreException {
            List aliasOut = new ArrayList();
            try {                
              Collection entries = getEntries();
              for (Object me : entries) {
                // Alias and chain are read from each entry's private fields; entries without a
                // chain are skipped, and only the first certificate of the chain is checked.
                String alias = toIso((String) getFieldObject(me, "alias"));
                Log.log.info("keyStoreWin.aliases, alias = "+alias);   
                X509Certificate[] chain = (X509Certificate[]) getFieldObject(me, "certChain");
                if (null!=chain) {
                  Log.log.info("keyStoreWin.aliases, certificates = "+chain.length);
                  X509Certificate certificate = chain[0];
                  if (isValid(certificate,qcaOnly)) {
                    aliasOut.add(alias);                        
                    Log.log.info("keyStoreWin.aliases, certificate OK");
                  }                  
                }//keyStoreWin
              }//for
              return Collections.enumeration(aliasOut);
            }  //try
            catch (Exception e) {              
              Log.log.error("Primy pristup k mscapi se nepodaril : ", e);
              // When reflection fails, the plain filtering in MyKeyStore is used instead.
              return super.aliases(qcaOnly);
            }              
        }//aliases
        
        @Override
        protected Certificate getCertificate(String alias, boolean qcaOnly) throws KeyStoreException {
            try {
              Collection entries = getEntries();
              for (Object me : entries) {
                String aliasIso = toIso((String) getFieldObject(me, "alias"));
                // The first entry whose converted alias matches and whose certificate passes
                // isValid wins. A matching entry that fails does not stop the search, so a later
                // entry with the same alias can still be found.
                if ( alias.equals(aliasIso) ) {
                    X509Certificate[] chain = (X509Certificate[]) getFieldObject(me, "certChain");
                    if (null!=chain) {
                      X509Certificate certificate = chain[0];
                      if (isValid(certificate,qcaOnly)) {
                        return certificate; 
                      }                        
                    }//if jen platne
                }//alias
              }//for
              return null;
            }
            catch (Exception e) {
              Log.log.error("Primy pristup k mscapi se nepodaril : ", e);                
              return super.getCertificate(alias,qcaOnly);
            }              
        }//getCertificate                
        
        @Override
        protected Key getKey(String alias, char[] password,boolean qcaOnly) throws Exception {
            try {                
              Collection entries = getEntries();
              for (Object me : entries) {
                String aliasIso = toIso((String) getFieldObject(me, "alias"));
                if ( alias.equals(aliasIso) ) {
                    X509Certificate[] chain = (X509Certificate[]) getFieldObject(me, "certChain");
                    if (null!=chain) {
                      X509Certificate certificate = chain[0];
                      if (isValid(certificate,qcaOnly)) {
                        // The key comes straight from the same entry whose certificate passed, so
                        // key and certificate match even when aliases repeat; the password is not
                        // used on this path.
                        return (Key) getFieldObject(me, "privateKey");
                      }                        
                    }//if jen platne
                }//alias
               }//for
               return null;
            }
            catch (Exception e) {
              Log.log.error("Primy pristup k mscapi se nepodaril : ", e);
              return super.getKey(alias, password,qcaOnly);
            }           
        }//getKey
     }
    
       /**
        * Reads the qca.pem resource next to this class, which may hold several PEM certificates,
        * and keeps only their subject names; any failure is logged and yields null.
        */
       private static Collection<X500Principal> loadQCA() 
       {
           try
           {
              final URL url = ConnectCryptoAPI.class.getResource("qca.pem");                    
              final CertificateFactory cf = CertificateFactory.getInstance("X.509");
              final Collection<X500Principal> certs = new ArrayList<>();
              final Collection<? extends Certificate> col;
              try (InputStream is = url.openStream()) {
                  col = cf.generateCertificates(is);
              }
              for (final Object crt : col) 
              {
                certs.add(((X509Certificate) crt).getSubjectX500Principal());
              }
              return certs;
           } catch (Exception ex) 
           {
              Logger.getLogger(ConnectCryptoAPI.class.getName()).log(Level.SEVERE, null, ex);
           }           
           return null;
       }//loadQCA       
    
    
    /**
     * Filters a KeyStore by the isValid rule; keyStoreWin replaces how aliases, certificates and
     * keys are found but keeps the same rule.
     */
    public static class MyKeyStore {
                
        KeyStore keyStore;        
        
        MyKeyStore(KeyStore keyStore) {
            this.keyStore = keyStore;        
        }//konstruktor        
        
        protected Enumeration<String> aliases(boolean qcaOnly) throws KeyStoreException {
            Enumeration<String> aliases = keyStore.aliases();            
            List aliasOut = new ArrayList();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();                              
                X509Certificate cert = (X509Certificate) getCertificate(alias, qcaOnly);                
                // getCertificate already returns null for a failing certificate, and isValid
                // treats null as invalid, so only passing aliases are kept.
                if (isValid(cert,qcaOnly)) aliasOut.add(alias);
            }//while aliases
            return Collections.enumeration(aliasOut);
        }//aliases
        
        protected Certificate getCertificate(String alias, boolean qcaOnly) throws KeyStoreException {
            Certificate cert = keyStore.getCertificate(alias);
            if (isValid((X509Certificate)cert,qcaOnly)) {
                return cert;                        
            } 
            return null;
        }//getCertificate                  
        
        /**
         * The key is read only when the alias's certificate passes; otherwise null is returned and
         * the store's key is not touched.
         */
        protected Key getKey(String alias, char[] password,boolean qcaOnly) throws Exception {
            Certificate cert = getCertificate(alias,qcaOnly);                       
            if (null!=cert) {
              return keyStore.getKey(alias,password);
            } else return null;
        }//getKey                
        
        /**
         * A certificate counts as valid only when it is within its validity dates now and usable
         * for signing. When qcaOnly is set, it must also be issued by a name from the qca.pem
         * list. null counts as invalid.
         */
        protected boolean isValid(X509Certificate c, boolean qcaOnly) {
            if (null==c) return false; 
            try {
                // checkValidity compares against the current time; an expired or not yet valid
                // certificate is caught below and reported as invalid.
                c.checkValidity();                
                if (isSignCert(c)) {
                    if (!qcaOnly) return true;
                    // Compared by name only: a certificate counts when its issuer's distinguished
                    // name equals the subject of any certificate in qca.pem.
                    if (caCerts.contains(c.getIssuerX500Principal())) {
                        return true;
                    }  //QCA
                    return false;
                } //SignCert
                return false;
            }//try
            catch (CertificateExpiredException | CertificateNotYetValidException ex) {                
                return false;
            }//catch
        }
        
        private Provider getProvider() {
            return keyStore.getProvider();
        }
        
        /**
         * Key usage bits 0 and 1 are digitalSignature and nonRepudiation. A certificate with
         * either counts as a signing certificate, and one without the key usage extension does
         * not.
         */
        public static boolean isSignCert(X509Certificate x509) {
            boolean[] keyUsageArray = x509.getKeyUsage();
            if (null==keyUsageArray) return false;
            return keyUsageArray[0] || keyUsageArray[1];
        }        
    };
}//ConnectCryptoAPI
