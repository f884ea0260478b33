/*
 * A stand-in for the submission service: the real one can't be had here. A small HTTPS server on
 * the JDK's HttpsServer that answers the protocol the program's client (Sluzby) speaks, with the
 * program's own json classes and Gson: download, print, send and status. It serves the
 * submissions in a folder, each under its file's name (without .xml) as the session id, formats
 * them into PDFs with PDFBox, checks every XML signature of a sent submission and keeps the
 * status reports. Not part of the program.
 *
 * Run: java servicestub.ServiceStub PORT FOLDER KEYSTORE.p12 PASSWORD
 */
package servicestub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import cz.i.rzp.signjrf.json.DataDownload;
import cz.i.rzp.signjrf.json.EpoEditVystup;
import cz.i.rzp.signjrf.json.EpoEditVystup.KontrolaMessage;
import cz.i.rzp.signjrf.json.EpoPrijemVystup;
import cz.i.rzp.signjrf.json.ErrMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceStub {

    /** Every status report received, as "SESID STATUS MESSAGE". */
    public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());

    /** The key of a signature is the one of the certificate in its X509Data. */
    private static final KeySelector X509_KEY = new KeySelector() {
        @Override
        public KeySelectorResult select(KeyInfo ki, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws KeySelectorException {
            X509Certificate cert = certificate(ki);
            if (null == cert) {
                throw new KeySelectorException("Podpis neobsahuje certifikát");
            }
            PublicKey key = cert.getPublicKey();
            return () -> key;
        }
    };

    private final HttpsServer server;
    private final File folder;
    private final Gson gson = new Gson();

    public ServiceStub(int port, File folder, File keyStore, char[] password) throws Exception {
        this.folder = folder;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keyStore)) {
            ks.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ServiceStub stub = new ServiceStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                args[3].toCharArray());
        System.out.println("Submission service stand-in on https://localhost:" + stub.getPort() + "/, serving " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = new HashMap<>();
        if (null != ex.getRequestURI().getRawQuery()) {
            for (String param : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = param.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String sesid = query.get("sesid");
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (null == sesid || sesid.isEmpty()) {
                reply(ex, 400, new ErrMsg(400, "Chybí identifikátor relace (sesid).", "about:blank", path));
            } else if ("download".equals(op)) {
                reply(ex, 200, download(sesid));
            } else if ("print".equals(op)) {
                reply(ex, 200, print(body, "1".equals(query.get("printNoBack"))));
            } else if ("send".equals(op)) {
                reply(ex, 200, send(sesid, query.get("urad"), body));
            } else if ("status".equals(op)) {
                String report = sesid + " " + query.get("status") + " " + new String(body, StandardCharsets.UTF_8);
                statuses.add(report);
                System.out.println("STATUS " + report);
                reply(ex, 200, null);
            } else {
                reply(ex, 404, new ErrMsg(404, "Neznámá služba " + op, "about:blank", path));
            }
        } catch (Exception e) {
            reply(ex, 500, new ErrMsg(500, e.toString(), "about:blank", path));
        }
    }

    private void reply(HttpExchange ex, int code, Object json) throws IOException {
        byte[] out = null == json ? new byte[0] : gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private DataDownload download(String sesid) throws IOException {
        DataDownload rv = new DataDownload();
        rv.setSesid(sesid);
        File file = new File(folder, sesid + ".xml");
        if (folder.equals(file.getParentFile()) && file.isFile()) {
            rv.setData(Files.readAllBytes(file.toPath()));
        } else {
            rv.setStatus(1);
        }
        return rv;
    }

    private EpoEditVystup print(byte[] xml, boolean noBack) throws IOException {
        EpoEditVystup rv = new EpoEditVystup();
        try {
            List<String> lines = new ArrayList<>();
            lines.add("Podání");
            texts(parse(xml).getDocumentElement(), lines);
            rv.setPdf(pdf(lines, !noBack));
        } catch (Exception e) {
            rv.setErrors(List.of(new KontrolaMessage(null, null, "XML", "Podání nelze načíst", e.getMessage())));
        }
        return rv;
    }

    private EpoPrijemVystup send(String sesid, String urad, byte[] xml) throws IOException {
        EpoPrijemVystup rv = new EpoPrijemVystup();
        List<KontrolaMessage> errors = new ArrayList<>();
        List<String> signers = new ArrayList<>();
        try {
            NodeList sigs = parse(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (0 == sigs.getLength()) {
                errors.add(new KontrolaMessage(null, null, "SIG", "Podání není podepsáno", null));
            }
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            for (int i = 0; i < sigs.getLength(); i++) {
                Element sig = (Element) sigs.item(i);
                String part = sig.getParentNode().getLocalName();
                DOMValidateContext ctx = new DOMValidateContext(X509_KEY, sig);
                XMLSignature signature = fac.unmarshalXMLSignature(ctx);
                if (signature.validate(ctx)) {
                    String signer = certificate(signature.getKeyInfo()).getSubjectX500Principal().getName();
                    if (!signers.contains(signer)) {
                        signers.add(signer);
                    }
                } else {
                    errors.add(new KontrolaMessage(null, i + 1, "SIG", "Neplatný podpis", "podpis " + (i + 1) + " části " + part));
                }
            }
        } catch (Exception e) {
            errors.add(new KontrolaMessage(null, null, "XML", "Podání nelze ověřit", e.getMessage()));
        }
        if (errors.isEmpty()) {
            rv.setPdf(pdf(List.of("Potvrzení o přijetí podání", "Relace: " + sesid, "Úřad: " + urad,
                    "Podepsal: " + String.join("; ", signers)), true));
            rv.setOpisXml(xml);
        } else {
            rv.setErrors(errors);
        }
        return rv;
    }

    private static X509Certificate certificate(KeyInfo ki) {
        for (Object o : null == ki ? List.of() : ki.getContent()) {
            if (o instanceof X509Data) {
                for (Object c : ((X509Data) o).getContent()) {
                    if (c instanceof X509Certificate) {
                        return (X509Certificate) c;
                    }
                }
            }
        }
        return null;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Each element's own text as a "name: text" line. */
    private static void texts(Element el, List<String> lines) {
        for (Node n = el.getFirstChild(); null != n; n = n.getNextSibling()) {
            if (Node.TEXT_NODE == n.getNodeType() && !n.getNodeValue().isBlank()) {
                lines.add(el.getLocalName() + ": " + n.getNodeValue().trim());
            } else if (Node.ELEMENT_NODE == n.getNodeType()) {
                texts((Element) n, lines);
            }
        }
    }

    /** A plain A4 PDF of the lines; the standard font has no Czech letters, so accents are dropped. */
    private static byte[] pdf(List<String> lines, boolean background) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPageContentStream cs = null;
            float y = 0;
            for (String line : lines) {
                if (y < 50) {
                    if (null != cs) {
                        cs.endText();
                        cs.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    if (background) {
                        cs.setNonStrokingColor(0.88f, 0.93f, 1f);
                        cs.addRect(20, 20, page.getMediaBox().getWidth() - 40, page.getMediaBox().getHeight() - 40);
                        cs.fill();
                        cs.setNonStrokingColor(0f, 0f, 0f);
                    }
                    cs.beginText();
                    cs.setFont(font, 10);
                    y = page.getMediaBox().getHeight() - 50;
                    cs.newLineAtOffset(50, y);
                }
                String text = Normalizer.normalize(line, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                        .replaceAll("[^\\x20-\\x7E]", "?");
                cs.showText(text.length() > 95 ? text.substring(0, 95) : text);
                cs.newLineAtOffset(0, -14);
                y -= 14;
            }
            if (null != cs) {
                cs.endText();
                cs.close();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
