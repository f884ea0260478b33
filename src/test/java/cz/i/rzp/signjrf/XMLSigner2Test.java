/*
 * Signs the sample submission with the PKCS#12 key, answering its password dialog, and checks
 * which parts get a signature. It then changes one signed value and sends the document to the
 * stub, which must report only that part's signature as invalid.
 */
package cz.i.rzp.signjrf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.i.rzp.signjrf.json.EpoPrijemVystup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import servicestub.ServiceStub;

class XMLSigner2Test {

    @Test
    void signsEachSelectedPartAndAChangedPartBreaksOnlyItsSignature() throws Exception {
        ServiceStub stub = Fixture.stub();
        Model.keyStoreType = "F";
        Model.keyStoreKeyFile = new File(Fixture.DIR, "signer.p12").getPath();
        Model.keyStoreCertAlias = "signer";
        Model.isQcaOnly = "0";
        Document doc = Model.db.parse(new File("stubs/podani/vzor.xml"));
        Fixture.answerLogin(Fixture.PASS);
        XMLSigner2.sign(doc);

        // After signing, the root's first child is a PodepsanePodani element.
        assertEquals("PodepsanePodani", doc.getDocumentElement().getFirstChild().getNodeName());
        List<String> signed = new ArrayList<>();
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < sigs.getLength(); i++) {
            signed.add(sigs.item(i).getParentNode().getLocalName());
        }
        // Each signature sits inside the part it signs; the parts are listed here in document
        // order.
        assertEquals(List.of("Osoba", "Zivnost", "ZmenaAdresy", "Prohlaseni"), signed);

        // Changes the text of the first Jmeno element; the expected error below shows that it lies
        // in the Osoba part.
        doc.getElementsByTagNameNS("*", "Jmeno").item(0).setTextContent("Petr");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Serialized with an identity transform, because the service receives bytes.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        EpoPrijemVystup rv = Sluzby.sendXml("https://localhost:" + stub.getPort() + "/podani/send", "vzor",
                xml.toByteArray(), "OFFICE");
        assertEquals(List.of("Neplatný podpis: podpis 1 části Osoba"), Sluzby.getChybyFromXml(rv));
    }
}
