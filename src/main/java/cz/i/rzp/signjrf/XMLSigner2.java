/*
 * Signs chosen parts of a DOM document with enveloped XML signatures, using SHA-256 digests and
 * RSA-SHA256. sign opens the key store, inserts an empty PodepsanePodani element as the root's
 * first child, and passes the key and certificate to signSHA2. signSHA2 picks elements with an
 * XPath in the root's namespace, marks each with signed="true" and appends a signature inside it.
 * Each signature's XPath filter limits its digest to the subtree of that marked element. The key
 * store is closed in a finally block, even when signing fails.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.util.JRFKeyStore;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLSigner2 {
    /**
     * A shared factory; each signSHA2 call builds its own XPath from it.
     */
    protected static XPathFactory factory = XPathFactory.newInstance();

    static void sign(final Document document) throws Exception {

        JRFKeyStore ks = JRFKeyStore.open(RZPsign.mainFrame);
        try {
            final Element rootEl = document.getDocumentElement();
            // If the root has no children, getFirstChild is null and insertBefore appends instead.
            rootEl.insertBefore(document.createElement("PodepsanePodani"), rootEl.getFirstChild());

            signSHA2(document, ks.getPrivKey(), ks.getCert());
        } finally {
            ks.close();
        }
    }

    private static void signSHA2(Document document,PrivateKey privK, X509Certificate cert ) throws Exception {
        // A union of the children of three containers under a Podani root, or a VypisZadost root;
        // each matched element gets its own signature.
        String partsToSign = "/jrf:Podani/jrf:NovaOpravneniFO/jrf:* | "+
                "/jrf:Podani/jrf:NovaOpravneniPO/jrf:* | "+
                "/jrf:Podani/jrf:ZmenoveListy/jrf:*| /jrf:VypisZadost";
        String dgstMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
        String signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

        // Binds jrf to whatever namespace the root has, so the query matches the document's own
        // namespace.
        final HashMap<String, String> prefMap = new HashMap<String, String>() {{
            put("jrf", document.getDocumentElement().getNamespaceURI());
        }};
        XPath xpath = factory.newXPath();
        xpath.setNamespaceContext(new SimpleNamespaceContext(prefMap));


        XPathExpression expr = xpath.compile(partsToSign);
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        String defaultNS = document.getDocumentElement().getNamespaceURI();
        NodeList objsToSign =  (NodeList)expr.evaluate(document, XPathConstants.NODESET);
        // The root: prefix is put into the filter only when the root has a non-empty namespace;
        // otherwise it matches unprefixed elements.
        boolean useNS = defaultNS!=null && defaultNS.length()>0;

        // selects the signed element's own subtree, excluding nested signed elements and signatures
        String query = "*[@signed='true']";
        // The first test holds only when the nearest signed ancestor of here() (the filter's own
        // node) is this node or one of its ancestors. The second holds only when the node is
        // outside the ds:Signature that encloses here(), so a signature never digests itself.
        String xpathQuery = 
                "count(ancestor-or-self::"+(useNS ? "root:" : "")+query+" | "+
                        "here()/ancestor::"+(useNS ? "root:" : "")+query+"[1]) <= "+
                        "count(ancestor-or-self::"+(useNS ? "root:" : "")+query+
                        ")and "+
                        "count(ancestor-or-self::ds:Signature | here()/ancestor::"+
                        "ds:Signature[1]) > count(ancestor-or-self::ds:Signature)";


        // These prefixes must match those used in xpathQuery; root is bound only when useNS is
        // true.
        Map<String, String> prefs = new HashMap<>();
        prefs.put("ds", "http://www.w3.org/2000/09/xmldsig#");
        if (useNS) prefs.put("root", defaultNS);


        // iterate over all objects to sign and sign them
        for (int j=0; j < objsToSign.getLength(); j++) {
            Element objEl = (Element)objsToSign.item(j);
            // Must be set before sign(), since here()'s nearest signed ancestor must be objEl. The
            // attribute lies in the digested subtree, so removing it afterwards changes the
            // canonical form.
            objEl.setAttribute("signed", "true");
            // An empty URI references the whole document, and the XPath transform narrows it to
            // objEl's part.
            Reference ref = fac.newReference
                    // (URI, DigestMethod)
                    ("", fac.newDigestMethod(dgstMethod, null),
                            // Transform
                            Collections.singletonList(fac.newTransform
                                            (Transform.XPATH, new XPathFilterParameterSpec(xpathQuery, prefs))),
                            null, null);

            // Create the SignatureMethod
            SignatureMethod signatureMethod = fac.newSignatureMethod(signMethod, null);

            // Inclusive C14N without comments.
            SignedInfo si = fac.newSignedInfo(
                    fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                            (C14NMethodParameterSpec) null),
                    signatureMethod,
                    Collections.singletonList(ref));

            // Create a KeyInfo factory
            final KeyInfoFactory kif = fac.getKeyInfoFactory();

            // KeyInfo carries only the signing certificate.
            List x509Content = new ArrayList<Object>();
            if (x509Content.add(cert)) {
                X509Data xd = kif.newX509Data(x509Content);
                KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
                // The signature element is appended as objEl's last child, which makes it
                // enveloped.
                DOMSignContext dsc = new DOMSignContext(privK, objEl);
                XMLSignature signature = fac.newXMLSignature(si, ki);
                signature.sign(dsc);
            }
        }
    }

    /**
     * Resolves prefixes from a copy of the given map; reverse lookups throw.
     */
    public static class SimpleNamespaceContext implements NamespaceContext {

        private final Map<String, String> prefMap = new HashMap<String, String>();

        public SimpleNamespaceContext(final Map<String, String> prefMap) {
            this.prefMap.putAll(prefMap);
        }

        public String getNamespaceURI(String prefix) {
            // Returns null for an unknown prefix.
            return prefMap.get(prefix);
        }

        public String getPrefix(String namespaceURI) {
            throw new UnsupportedOperationException();
        }

        public Iterator getPrefixes(String namespaceURI) {
            throw new UnsupportedOperationException();
        }

    }
}
