/*
 * Supplies the TrustManager array used for SSL connections. When Model.isSSLCertCheck is on, it
 * returns a composite manager that accepts a server chain if any of several trust stores validates
 * it. When it is off, it returns a manager whose check methods do nothing, so no chain is
 * rejected. The composite is built once and kept in a static field, while the other manager is
 * created anew on each call.
 */
package cz.i.rzp.signjrf.util;

import cz.i.rzp.signjrf.Model;
import cz.i.rzp.signjrf.RZPsign;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JrfTrustManager {
	
	/**
	 * Set only while certificate checking is on, and reused on later calls for as long as checking
	 * stays on.
	 */
	private static TrustManager[] trustCerts = null;
	
	private static boolean isSSLCertCheck() {
		return Model.isSSLCertCheck();
	}
	
	public static TrustManager[] getTrustManager() throws IOException, GeneralSecurityException {
		if (null != trustCerts && isSSLCertCheck()) {
			return trustCerts;
		}
		// Stores are added in this order: the bundled cacerts.pem, the JRE default, then on
		// Windows the Windows-ROOT store. checkServerTrusted tries them in the same order.
		if (isSSLCertCheck()) {
			MyTrustManager myTM = new MyTrustManager();
			KeyStore ks = loadFixedCerts();
			if (null != ks) {
				myTM.addKeyStore(ks);
			}
			try {
				// A null KeyStore makes TrustManagerFactory use the JRE default trust store; a
				// failure here is only logged, so the other stores still apply.
				myTM.addKeyStore(null);
			} catch (Exception ex) {
				Log.log.error("Nacteni TrustManager s defaultnim keystore se nepodarilo", ex);
			}
			if (OSUtils.isMSWindows()) {
				// Errors opening the Windows root store are not caught; they reach the caller and
				// leave trustCerts unset.
				ks = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
				ks.load(null,  null);
				myTM.addKeyStore(ks);
			}
			trustCerts = new TrustManager[]{myTM};
			
		} else {
			return new TrustManager[]{ 
				new X509TrustManager() { 
					public X509Certificate[] getAcceptedIssuers() { 
						return null; 
					} 
					public void checkClientTrusted( X509Certificate[] certs, String authType) { } 
					public void checkServerTrusted( X509Certificate[] certs, String authType) { } 
				} 
			}; 
		}
		return trustCerts;
	}
	
	
	/**
	 * Reads every certificate in the bundled PEM resource into an in-memory keystore under the
	 * aliases cert0, cert1 and so on; any failure shows an error and returns null, which
	 * getTrustManager skips.
	 */
	private static KeyStore loadFixedCerts() {
		KeyStore rv;
		try {
			rv = KeyStore.getInstance(KeyStore.getDefaultType());
			rv.load(null,null);
		
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			try (InputStream is = RZPsign.class.getResource("resource/cacerts.pem").openStream()) {
				int i = 0;
				for (Certificate cert : cf.generateCertificates(is)) {
					rv.setCertificateEntry("cert" + (i++), cert);
				}
			}
		} catch (Exception ex) {
			Msg.showError("Chyba při načítání interního keystore cacerts.pem", ex);
			rv = null;
		}
		return rv;
	}
	
	private static KeyStore loadJavaCerts() {
		KeyStore rv;
		String path = null;
		try {
			// Uses the javax.net.ssl trust store properties when they are set, falling back to the
			// JRE cacerts file and its default password.
			path = System.getProperty("javax.net.ssl.trustStore", 
					System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
			String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
			
			rv = KeyStore.getInstance("JKS");
			rv.load(new FileInputStream(path), password.toCharArray());
		} catch (Exception ex) {
			Msg.showError("Chyba při načítání Java keystore " + path, ex);
			rv = null;
		}
		return rv;
	}
	
	private static class MyTrustManager implements X509TrustManager {

		private List<X509TrustManager> internalTM;
		
		public MyTrustManager() {
			this.internalTM = new ArrayList<X509TrustManager>();
		}

		/**
		 * Each store contributes the first trust manager its factory produces, cast to
		 * X509TrustManager.
		 */
		public void addKeyStore(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			internalTM.add((X509TrustManager) tmf.getTrustManagers()[0]);
		}
		
		public void checkClientTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
		}
		
		public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
			// make sure server certificate is first
			certChain = sortCerts(certChain);  
			// This exception is the one thrown only when the list is empty; otherwise it is
			// replaced by the failure from the last manager tried.
			CertificateException lastEx = new CertificateException("TrustManager not found");
			for (Iterator<X509TrustManager> iter = internalTM.iterator(); iter.hasNext();) {
				X509TrustManager tm =  iter.next();
				try {
					tm.checkServerTrusted(certChain, authType);
					return;  // cert chain validated
				} catch (CertificateException ex) {
					lastEx = ex;
				}
			}
			Msg.showError("Certifikát serveru " + certChain[0].getSubjectDN().getName() + " není důvěryhodný");
			throw lastEx; 
		}
		
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
		
		/**
		 * Rebuilds the chain from certChain[0] by repeatedly taking, from index 1 on, the first
		 * certificate that TestCert.isValid accepts whose subject equals the current issuer;
		 * certificates not linked this way are dropped. Example: [leaf issued by B, self-issued
		 * root R, B issued by R] gives leaf, B, R, and the next search finds R again, which is
		 * already present, so the loop stops. An empty chain throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private X509Certificate[] sortCerts(X509Certificate[] certChain ) {
			Vector v = new Vector();
			String subjectName = certChain[0].getIssuerDN().getName();
			boolean cont = true;
			int i;
			
			v.add(certChain[0]);
			do {
				for (i = 1; i < certChain.length; i++) {
					if (TestCert.isValid(certChain[i])) {
						if (subjectName.equals(certChain[i].getSubjectDN().getName())) {
							break;
						}
					}
				}
				if (i < certChain.length && !v.contains(certChain[i])) {
					v.add(certChain[i]);
					subjectName = certChain[i].getIssuerDN().getName();
				} else {
					cont = false;
				}
			} while (cont);
			return (X509Certificate[])v.toArray(new X509Certificate[v.size()]);
		}
	}
}
