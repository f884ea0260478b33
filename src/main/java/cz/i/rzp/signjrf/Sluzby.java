/*
 * Talks to the submission service over HTTP(S). Each public operation builds a URL with the
 * session id and other query parameters, sends it through call, and turns the JSON reply into a
 * result class with one shared Gson. call sets up TLS with the trust managers from
 * JrfTrustManager, can log the request and reply, and turns any status of 400 or more into an
 * IOException. The helpers then take error texts or a PDF out of the parsed replies, writing the
 * PDF to a temporary file in the user data folder.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.json.DataDownload;
import cz.i.rzp.signjrf.json.EpoEditVystup;
import cz.i.rzp.signjrf.json.EpoPrijemVystup;
import cz.i.rzp.signjrf.json.ErrMsg;
import cz.i.rzp.signjrf.util.JrfTrustManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/*
 * Klient sluzby podani: stazeni, tisk, odeslani a hlaseni stavu (JSON Gson)
 */

public class Sluzby {

    /**
     * These are the status codes that sendStatus puts into the query as status=N.
     */
    public static final short SENDSTATUSNULL = 0;
    public static final short SENDSTATUSDOWNLOADED = 1;
    public static final short SENDSTATUSOK = 2;
    public static final short SENDSTATUSERR = 3;

    private static final Gson gson = new Gson();

    public static DataDownload loadXml(String url, String sesid) throws Exception {
        // RZPsign.loadLink passes a null url for a link it could not use, so that case ends here
        // with this message.
        if (null == url) {
            throw new IOException("Odkaz na podání chybí nebo je chybný.");
        }
        return gson.fromJson(call("GET", url + "?sesid=" + enc(sesid), null, null), DataDownload.class);
    }

    public static EpoEditVystup printXml2(String url, String sesid, byte[] data) throws Exception {
        // Any value other than "1" is sent as "0".
        String noBack = "1".equals(Model.printNoBack) ? "1" : "0";
        return gson.fromJson(call("POST", url + "?sesid=" + enc(sesid) + "&printNoBack=" + noBack, data, "application/xml"),
                EpoEditVystup.class);
    }

    public static EpoPrijemVystup sendXml(String url, String sesid, byte[] data, String urad) throws Exception {
        return gson.fromJson(call("POST", url + "?sesid=" + enc(sesid) + "&urad=" + enc(urad), data, "application/xml"),
                EpoPrijemVystup.class);
    }

    public static void sendStatus(String url, String sesid, short status, String msg) throws Exception {
        // A null message is sent as an empty body, so the request still goes out as a POST with
        // content.
        byte[] body = (null == msg ? "" : msg).getBytes(StandardCharsets.UTF_8);
        call("POST", url + "?sesid=" + enc(sesid) + "&status=" + status, body, "text/plain; charset=UTF-8");
    }

    public static List<String> getChybyFromXml(EpoEditVystup vystup) {
        return getChyby(vystup.getErrors());
    }

    public static List<String> getChybyFromXml(EpoPrijemVystup vystup) {
        return getChyby(vystup.getErrors());
    }

    public static File getPdfFromXml(EpoEditVystup vystup) throws IOException {
        return savePdf(vystup.getPdf(), "podani");
    }

    public static File getPdfFromXml(EpoPrijemVystup vystup) throws IOException {
        return savePdf(vystup.getPdf(), "potvrzeni");
    }

    private static List<String> getChyby(List<EpoEditVystup.KontrolaMessage> errors) {
        // Returns null, not an empty list, when the reply has no errors.
        if (null == errors || errors.isEmpty()) {
            return null;
        }
        List<String> rv = new ArrayList<>();
        for (EpoEditVystup.KontrolaMessage m : errors) {
            // Each entry is the header, plus ": " and the detail when there is one; for example
            // header "Neplatný podpis" with detail "podpis 1 části Osoba" gives "Neplatný podpis:
            // podpis 1 části Osoba".
            rv.add(m.getMsgHeader() + (null == m.getMsgDetail() ? "" : ": " + m.getMsgDetail()));
        }
        return rv;
    }

    private static File savePdf(byte[] pdf, String prefix) throws IOException {
        // A reply without a PDF gives null instead of a file. Otherwise the bytes go to a new,
        // uniquely named file such as podaniNNN.pdf, and creating it fails if the user data folder
        // does not exist.
        if (null == pdf || 0 == pdf.length) {
            return null;
        }
        File file = File.createTempFile(prefix, ".pdf", new File(Model.getUserJrfData()));
        Files.write(file.toPath(), pdf);
        return file;
    }

    private static String enc(String s) {
        // null is encoded as an empty value, and the form encoding turns a space into '+'.
        return URLEncoder.encode(null == s ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * HTTPS overuje JrfTrustManager; odmitnuty pozadavek (4xx, 5xx) vyhodi vyjimku se zpravou z ErrMsg.
     */
    private static String call(String method, String url, byte[] body, String contentType) throws Exception {
        if (Model.isLogNetwork()) {
            RZPsign.MsgLog(method + " " + url + (null == body ? "" : " data=" + new String(body, StandardCharsets.UTF_8)));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (con instanceof HttpsURLConnection) {
            // Each request gets a new TLS context without client keys, so server certificates are
            // judged only by the trust managers that JrfTrustManager returns.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, JrfTrustManager.getTrustManager(), null);
            ((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
        }
        con.setRequestMethod(method);
        if (null != body) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
        }
        int code = con.getResponseCode();
        // Error statuses are read from the error stream, which can be null when the reply has no
        // body; the reply is then empty.
        InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
        String reply = null == is ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        con.disconnect();
        if (Model.isLogNetwork()) {
            RZPsign.MsgLog("HTTP " + code + " " + reply);
        }
        if (code >= 400) {
            ErrMsg err = null;
            try {
                // A body that is not JSON is caught and ignored; for an empty body Gson returns
                // null, so the fallback text is used.
                err = gson.fromJson(reply, ErrMsg.class);
            } catch (JsonParseException ex) {
                // odpoved neni ErrMsg
            }
            // For example, a 400 whose body holds a message gives that message; otherwise the text
            // is "HTTP 400" followed by the URL.
            throw new IOException(null != err && null != err.getMessage() ? err.getMessage() : "HTTP " + code + " " + url);
        }
        return reply;
    }
}
