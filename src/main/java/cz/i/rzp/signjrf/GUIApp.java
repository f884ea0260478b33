/*
 * Swing panel that runs one signing session: it loads a submission from a service, can render it
 * to a PDF for viewing, signs the XML and sends it, and reports progress to a status URL. Each
 * button handler or public entry point starts an AbstractTask subclass through execute(). The
 * task's doInBackground stores its service result in a field, and done() reads that field, sets
 * the message and re-enables buttons. The loaded bytes and session id live in static Model fields,
 * so the view and sign steps depend on LoadXml having stored them first. A successful load and
 * every send report a status, and each send ends with the sign button in close mode.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.json.DataDownload;
import cz.i.rzp.signjrf.json.EpoEditVystup;
import cz.i.rzp.signjrf.json.EpoPrijemVystup;
import cz.i.rzp.signjrf.util.AbstractTask;
import cz.i.rzp.signjrf.util.Log;
import cz.i.rzp.signjrf.util.Msg;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The three task classes below are inner classes because they toggle this panel's buttons and call
 * buttonsEnd and sendSetStatus directly.
 */
public class GUIApp extends javax.swing.JPanel {
    /**
     * Owner of the settings dialog, and the window disposed when the sign button is in close mode.
     */
    JFrame mainFrame;
    /**
     * Chooses between the two meanings of signBtn: false signs and sends, true disposes the frame
     * and exits. Only buttonsEnd sets it true, and only a successful LoadXml.done resets it.
     */
    boolean signBtnIsClose = false;
    /**
     * Caption and icon saved by buttonsEnd, so LoadXml.done can put them back; both stay null
     * until the first switch to close mode.
     */
    private Icon signIconButton;
    private String signTextButton;
    private JLabel headLbl;

    private JLabel infotextLbl;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JButton settingsBtn;
    private JButton signBtn;
    private JButton viewBtn;

    /**
     * The frame must be stored before initComponents runs, because the button listeners created
     * there reach it through settingsBtnActionPerformed and signBtnActionPerformed.
     */
    public GUIApp(JFrame mainFrame) {
        this.mainFrame = mainFrame;
        initComponents();         
    }

   public JButton getViewBtn() {
        return viewBtn;
    }

    public JButton getSignBtn() {
        return signBtn;
    }

    public JButton getSettingsBtn() {
        return settingsBtn;
    }

    
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every child is created first, because the GroupLayout code further down refers to all of
        // them.
        jPanel2 = new JPanel();
        viewBtn = new JButton();
        signBtn = new JButton();
        settingsBtn = new JButton();
        jPanel3 = new JPanel();
        infotextLbl = new JLabel();
        headLbl = new JLabel();

        // Default panel colour; setAppColor replaces it later.
        jPanel2.setBackground(new Color(195, 219, 241));

        // Font style 1 is Font.BOLD.
        viewBtn.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        viewBtn.setIcon(new ImageIcon(getClass().getResource("/cz/i/rzp/signjrf/resource/open.png"))); // NOI18N
        viewBtn.setText("Zobrazení");
        viewBtn.setBorder(javax.swing.BorderFactory.createBevelBorder(0));
        // Disabled until a LoadXml.done finds loaded data; the same holds for signBtn below.
        viewBtn.setEnabled(false);
        viewBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                viewBtnActionPerformed(evt);
            }
        });

        signBtn.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        signBtn.setIcon(new ImageIcon(getClass().getResource("/cz/i/rzp/signjrf/resource/tuzka.png"))); // NOI18N
        signBtn.setText("<html>Podpis a<br>odeslání</html>");
        signBtn.setBorder(javax.swing.BorderFactory.createBevelBorder(0));
        signBtn.setEnabled(false);
        signBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                signBtnActionPerformed(evt);
            }
        });

        settingsBtn.setFont(new Font("Tahoma", 1, 14));
        settingsBtn.setIcon(new ImageIcon(getClass().getResource("/cz/i/rzp/signjrf/resource/setup.png"))); // NOI18N
        settingsBtn.setText("<html>Nastavení a<br>výběr certifikátu</html>");
        settingsBtn.setBorder(javax.swing.BorderFactory.createBevelBorder(0));
        // Even settings stays disabled until the first task's done(), which re-enables it in every
        // outcome.
        settingsBtn.setEnabled(false);
        settingsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingsBtnActionPerformed(evt);
            }
        });

        jPanel3.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanel3.setAutoscrolls(true);

        // Style 3 is bold plus italic, the message style for task progress.
        infotextLbl.setFont(new java.awt.Font("Tahoma", 3, 14)); // NOI18N
        infotextLbl.setHorizontalAlignment(SwingConstants.CENTER);
        // Spaces rather than an empty string give the label a non-zero preferred size before the
        // first message arrives.
        infotextLbl.setText("                             ");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
            .addContainerGap()
                    .addComponent(infotextLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap())
        );
        // The minimum height 43 reserves room for two-line html messages such as the ones set
        // after formatting or sending errors.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
            .addContainerGap()
                    .addComponent(infotextLbl, GroupLayout.DEFAULT_SIZE, 43, Short.MAX_VALUE)
            .addContainerGap())
        );

        headLbl.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        // The heading takes the panel's foreground colour, read once here, so a later setAppColor
        // does not change it.
        headLbl.setForeground(jPanel2.getForeground());
        headLbl.setHorizontalAlignment(SwingConstants.CENTER);
        headLbl.setText("Podpis a odeslání elektronického podání");
        // getBundle throws MissingResourceException when no "resource" bundle is on the classpath,
        // which would abort construction of the panel; the tooltip shows the BuildAppVersion
        // entry.
        ResourceBundle bundle = ResourceBundle.getBundle("resource");
        headLbl.setToolTipText(bundle.getString("BuildAppVersion"));
        headLbl.setHorizontalTextPosition(SwingConstants.CENTER);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Horizontally, the heading and the message box share a full-width column with a 12-pixel
        // right gap. Below them the buttons sit in one row at fixed widths 204, 215 and 215, and
        // only the gap before signBtn grows.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(headLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addGap(12, 12, 12))
                        .addGroup(jPanel2Layout.createSequentialGroup()
            .addComponent(settingsBtn, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(viewBtn, GroupLayout.PREFERRED_SIZE, 215, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 8, Short.MAX_VALUE)
                            .addComponent(signBtn, GroupLayout.PREFERRED_SIZE, 215, GroupLayout.PREFERRED_SIZE)
            .addGap(0, 10, Short.MAX_VALUE))))
        );
        // Vertically: heading, a fixed 22-pixel gap, the message box taking all spare height, then
        // the row of 73-pixel-high buttons.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(headLbl)
                    .addGap(22, 22, 22)
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(viewBtn, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
            .addComponent(settingsBtn, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
            .addComponent(signBtn, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE))
            .addContainerGap())
        );

        // The outer layout only holds jPanel2: at its preferred width, and stretched to the full
        // height.
        GroupLayout panelLayout = new GroupLayout(this);
        setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opened as modal, so setVisible returns only after the dialog closes; the following
     * setAlwaysOnTop then acts on a closed dialog.
     */
    private void settingsBtnActionPerformed(ActionEvent evt) {
        JDialog setup = new JRFSetupDialog(mainFrame, true);
        setup.setVisible(true);
        setup.setAlwaysOnTop(true);
    }

    /**
     * Runs on the button click. Parsing, signing and serialising happen synchronously here; only
     * the upload runs as a task.
     */
    private void signBtnActionPerformed(ActionEvent evt) {
        // Close mode is checked first, so after buttonsEnd the same button exits instead of
        // signing again.
        if (signBtnIsClose) {
            RZPsign.MsgLog("mainFrame.dispose()");
            mainFrame.dispose();
            System.exit(0);
        } else {
            // Model.xmlData is set only by LoadXml.done when the service returned status 0.
            if (null == Model.xmlData) {
                Msg.showError("Podání nebylo načteno");
            } else {
                try {
                    // The signature is made on a fresh parse of the stored bytes, so Model.xmlData
                    // itself stays unsigned and the view step prints the unsigned form.
                    Document doc = Model.db.parse(new ByteArrayInputStream(Model.xmlData));
                    XMLSigner2.sign(doc);
                    ByteArrayOutputStream xmlByteStream = new ByteArrayOutputStream();
                    Transformer xform = TransformerFactory.newInstance().newTransformer();
                    // Keeps the XML declaration and adds no indentation, so the serializer inserts
                    // no whitespace into the content that was just signed; output is UTF-8 bytes.
                    xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                    xform.setOutputProperty(OutputKeys.INDENT, "no");
                    xform.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                    xform.transform(new DOMSource(doc), new StreamResult(xmlByteStream));
                    // Test mode keeps a copy of the signed output as xs.xml in the user data
                    // folder, next to the x.xml saved on load.
                    if (Model.isTest()) {
                        FileOutputStream fos = new FileOutputStream(Model.getUserJrfData() + File.separator + "xs.xml");
                        fos.write(xmlByteStream.toByteArray());
                        fos.close();
                    }
                    infotextLbl.setText("Podani podepsáno OK");
                    // Sends the serialized bytes; SendXml disables all buttons at once, so a
                    // second click cannot start a parallel send.
                    sendXml(Model.getSendUrl(), Model.sesid, xmlByteStream.toByteArray(), Model.getGetStatusUrl());
                } catch (SAXException | IOException sxe) {
                    // Error generated during parsing
                    Msg.showError("Chyba při podepisování podání", sxe);
                } catch (Exception t) {
                    // Catches everything the multi-catch above does not, such as failures raised
                    // while signing or configuring the transformer.
                    Msg.showError("Chyba při podpisu podání", t);
                }
            }
        }
    }

    private void viewBtnActionPerformed(ActionEvent evt) {
        // Formats the unsigned loaded bytes; a null Model.xmlData is passed through to PrintXml
        // unchecked.
        printXml (Model.getPrintUrl(), Model.xmlData, Model.sesid);
    }

    /**
     * @return the infotext
     */
    public JLabel getInfoText() {
        return infotextLbl;
    }

    public JLabel getHeadText() {
        return headLbl;
    }
    
    /**
     * Recolours only the inner panel that holds all controls.
     */
    public void setAppColor(Color newColor) {
        jPanel2.setBackground(newColor);
    }

    /**
     * Saves the sign caption and icon before replacing them so LoadXml.done() can restore them,
     * then switches the button into close mode, which signBtnActionPerformed checks first. In close
     * mode already, the saved caption and icon are kept.
     */
    private void buttonsEnd() {
        if (!signBtnIsClose) {
            signTextButton = signBtn.getText();
            signIconButton = signBtn.getIcon();
        }
        signBtn.setText("Ukončit");
        signBtn.setIcon(null);
        signBtn.setEnabled(true);
        signBtnIsClose = true;
    }
    
    // --------------------  Úložky ------------------------------------------------------------
    
    public void loadXml(String url, String sesid, String statusUrl) {
        // Public entry point for a session: fetches the submission and, once it has loaded,
        // reports the downloaded status to statusUrl.
        new LoadXml(getInfoText(), url, sesid, statusUrl).execute();
    }
    
    public void printXml(String url, byte[] data2Print, String sesid) {
        // Every task shares the message label, so a later task's messages overwrite the earlier
        // one's.
        new PrintXml(getInfoText(), url, data2Print, sesid).execute();
    }
    
    public void sendXml(String url, String sesid, byte[] data2Send, String statusUrl) {
        new SendXml(getInfoText(), url, sesid, data2Send, statusUrl).execute();
    }
    
    public void sendSetStatus(String url, String sesid, short status, String statusMsg) {
        // Fire-and-forget: SendStatus has no done() and only logs failures.
        new SendStatus(getInfoText(), url, sesid, status, statusMsg).execute();
    }
    
    // ---------------------  Vlákna ------------------------------------------------------------
    
    public class LoadXml extends AbstractTask {

        /**
         * <b>msgL</b> ukazatel na label pro obsah hlášky o průběhu a ukončení vlákna.<br>
         * <b>retValJson</b> ukazatel na výstupní parametr (už rozparsovaný json )<br>
         * <b>url</b> url na download
         * <b>sesid</b> id relace 
         * <b>statusUrl</b> url pro hlášení stavu
         */
        String url,  sesid, statusUrl;
        protected DataDownload retValJson;

        /**
         * Buttons are disabled in the constructor, before execute() is called, so none can be
         * clicked while the load is pending.
         */
        public LoadXml(JLabel comp, String url, String sesid, String statusUrl) {
            super(comp);
            this.url = url;
            this.sesid = sesid;
            this.statusUrl = statusUrl;
            settingsBtn.setEnabled(false);
            signBtn.setEnabled(false);
            viewBtn.setEnabled(false);
            setMsg("Načítám podáni ...");
        }

        /**
         * On any exception retValJson stays null, which done() reads as a failed load; the return
         * value is unused because results travel through the field.
         */
        @Override
        public Object doInBackground() {
            try {
                retValJson = Sluzby.loadXml(url, sesid);
                if (Model.isLogNetwork()) RZPsign.MsgLog("LoadXml JSON="+retValJson.toString());

            } catch (Exception ex) {
                Log.log.error("Chyba při načítání podání k podpisu: ", ex);
                Msg.showError("Chyba při načítání podání k podpisu: "+ex.getMessage(), ex);
                // Clears the progress message so done() can set its own.
                setMsg(" ");
            }
            return null;
        }

        /**
         * Writes Model only for status 0, then decides the buttons from Model, not from
         * retValJson.
         */
        @Override
        public void done() {
            // Immediately overwritten below when nothing was returned.
            setMsg("Načteno");
            try {
                if (null == retValJson) {
                    setMsg("Podání k podpisu nebylo načteno");
                } else {
                    // A non-zero status leaves Model untouched, so any data stored by an earlier
                    // load still counts in finally.
                    if (0 == retValJson.getStatus()) {
                        Model.xmlData = retValJson.getData();
                        Model.sesid = retValJson.getSesid();
                        // Test mode saves the raw downloaded bytes as x.xml in the user data
                        // folder.
                        if (Model.isTest()) {
                            FileOutputStream fos = new FileOutputStream(Model.getUserJrfData() + File.separator + "x.xml");
                            fos.write(Model.xmlData);
                            fos.close();
                        }
                    }
                }
            } catch (Exception ex) {
                Msg.showError("Chyba při načítání podání: "+ex.getLocalizedMessage());
            } finally {
                // Both the bytes and the session id must be present. For example, bytes with a
                // null sesid fall to the else branch and end in close mode.
                if ((null != Model.xmlData) && (null != Model.sesid)) {
                    signBtn.setEnabled(true);
                    viewBtn.setEnabled(true);
                    // Restores the sign caption and icon saved by buttonsEnd and leaves close
                    // mode, so a reload after a failure makes signing possible again.
                    if (null != signTextButton) signBtn.setText(signTextButton);
                    if (null != signIconButton) signBtn.setIcon(signIconButton);
                    signBtnIsClose = false;
                    // Reports the downloaded state with the message "Podání nebylo podepsáno" and
                    // Model.sesid, which may come from this load or an earlier one.
                    sendSetStatus(statusUrl, Model.sesid, Sluzby.SENDSTATUSDOWNLOADED,
                            "Podání nebylo podepsáno");
                } else {
                    setMsg("Podání k podpisu nebylo načteno");
                    // Without loaded data the only useful action is closing, so the sign button
                    // becomes the exit button.
                    buttonsEnd();
                }
                // Settings is re-enabled whatever happened, so a certificate can still be chosen
                // after a failed load.
                settingsBtn.setEnabled(true);
            }
        }
    }

    /**
     * Sends the loaded XML to a formatting service and opens the returned PDF; it never changes
     * Model.
     */
    public class PrintXml extends AbstractTask {

        /**
         * <b>msgL</b> ukazatel na label pro obsah hlášky o průběhu a ukončení vlákna.<br>
         * <b>retValXml</b> ukazatel na výstupní parametr (už rozparsovaný xml)<br>
         * <b>url</b> url na formátování do tisku
         */
        String url;
        byte[] data2Print;
        
        protected EpoEditVystup retValXml;
        private final String sesid;

        /**
         * sesid is assigned after setMsg, but every path still sets it before execute() can run
         * the task.
         */
        public PrintXml(JLabel comp, String url, byte[] data2Print, String sesid) {
            super(comp);
            this.url = url;
            this.data2Print = data2Print;
            settingsBtn.setEnabled(false);
            signBtn.setEnabled(false);
            viewBtn.setEnabled(false);
            setMsg("Formátuju podání ...");
            this.sesid = sesid;
        }

        @Override
        public Object doInBackground() {
            try {
                // A thrown error leaves retValXml null, which done() reads as formatting failure.
                retValXml = Sluzby.printXml2(url, sesid, data2Print);
            } catch (Exception ex) {
                Log.log.error("Chyba při formátování podání: ", ex);
                Msg.showError("Chyba při formátování podání: "+ex.getMessage(), ex);
            }
            return null;
        }

        @Override
        public void done() {
            // Becomes true only when a PDF file was obtained; any other outcome sends finally to
            // buttonsEnd.
            boolean next = false;
            setMsg("Formátování ukončeno ...");
            try {
                if (null == retValXml) {
                    setMsg("Formátování podání se nepodařilo (1).");
                    // finally calls buttonsEnd() again because next is still false; the second
                    // call keeps the caption and icon saved by the first.
                    buttonsEnd();
                } else {
                    // A non-null list means the service reported errors; only the first entry is
                    // shown.
                    List chyby = Sluzby.getChybyFromXml(retValXml);
                    if (null != chyby) {
                        Msg.showError("Formátování podání skončilo chybou: "+chyby.get(0));
                        setMsg("<html>Formátování dokumentu skončilo chybou.<br>Proveďte kontrolu a tisk podání před jeho odesláním.</html>");
                    } else {
                        // vybere z xml a uloží pdf
                        File pdf = Sluzby.getPdfFromXml(retValXml);
                        // A PDF counts as success even if the desktop cannot open it, since next
                        // is set after the open attempt regardless.
                        if (null != pdf) {
                            // Zobrazí PDF.
                            if (!Desktop.isDesktopSupported()) {
                                Msg.showError("Pdf dokument nelze zobrazit. Desktop není podporován.");
                            } else {
                                Desktop desktop = Desktop.getDesktop();
                                try {
                                    desktop.open(pdf.getAbsoluteFile());
                                } catch (IOException ex) {
                                    Msg.showError("Soubor "+pdf.getAbsoluteFile()+" nelze zobrazit");
                                }
                            }
                            next = true;
                        } else {
                            setMsg("Formátování dokumentu se nepodařilo (2).");
                        }
                    }
                }
            } catch (Exception ex) {
                Msg.showError("Chyba při čtení výsledku formátování: "+ex.getLocalizedMessage());
            } finally {
                // On success sign and view are re-enabled for another round; otherwise close mode
                // is entered.
                if (next) {
                    signBtn.setEnabled(true);
                    viewBtn.setEnabled(true);
                    setMsg("Podání zobrazeno.");
                } else {
                    buttonsEnd();
                }
                settingsBtn.setEnabled(true);
            }
        }
    }

    /**
     * Uploads the signed bytes, optionally opens the returned PDF, then reports the result to the
     * status URL.
     */
    public class SendXml extends AbstractTask {

        /**
         * <b>msgL</b> ukazatel na label pro obsah hlášky o průběhu a ukončení vlákna.<br>
         * <b>retValXml</b> ukazatel na výstupní parametr (už rozparsovaný xml)<br>
         *  data2Send byte[] dat k odeslání, <b>url</b> url na odesilaní dat
         * <b>Sesid</b> id relace dat. <b>urad</b> úřad
         */
        String url;
        String sesid;
        String urad, statusUrl;
        byte[] data2Send;
        protected EpoPrijemVystup retValXml;
        /**
         * Starts as the error status and is raised to SENDSTATUSOK only once a PDF has been
         * extracted, so any thrown exception or missing result reports an error.
         */
        short odeslaniOK = Sluzby.SENDSTATUSERR;
        /**
         * Set only on failure paths; when a PDF is found it stays null and null is sent as the
         * status message.
         */
        String statusMsg;

        public SendXml(JLabel comp, String url, String sesid, byte[] data2Send, String statusUrl) {
            super(comp);
            this.url = url;
            this.sesid = sesid;
            this.data2Send = data2Send;
            this.statusUrl = statusUrl;
            // The office value is read from Model when the task is created, so later changes to
            // Model.urad do not affect this send.
            this.urad = Model.urad;
            settingsBtn.setEnabled(false);
            signBtn.setEnabled(false);
            viewBtn.setEnabled(false);
            setMsg("Odesílám podání ...");
        }

        @Override
        public Object doInBackground() {
            try {
                // Any exception leaves retValXml null, so done() takes the first failure branch.
                retValXml = Sluzby.sendXml(url, sesid, data2Send, urad);
            } catch (Exception ex) {
                Log.log.error("Chyba při odesílání podání: ", ex);
                Msg.showError("Chyba při odesílání podání: "+ex.getMessage(), ex);
                setMsg(" ");
            }
            return null;
        }

        @Override
        public void done() {
            // This message is overwritten on every branch that follows.
            setMsg("Odesílání ukončeno ...");
            try {
                if (null == retValXml) {
                    setMsg("Odesílání podání se nepodařilo (1)."); 
                    // The status message is copied from the label text just set.
                    statusMsg = msgL.getText();
                    buttonsEnd();
                } else {
                    List chyby = Sluzby.getChybyFromXml(retValXml);
                    if (null != chyby) {
                        Msg.showError("Odesílání podání skončilo chybou: "+chyby.get(0));
                        statusMsg = "Odesílání podání skončilo chybou: "+chyby.get(0);
                        setMsg("<html>Odesílání dokumentu skončilo chybou.<br>Proveďte kontrolu a tisk podání před jeho odesláním.</html>");
                    } else {
                        // vybere z xml a uloží pdf
                        File pdf = Sluzby.getPdfFromXml(retValXml);
                        if (null != pdf) {
                            if (Model.zobrazPDF) {
                                // Zobrazí PDF.
                                if (!Desktop.isDesktopSupported()) {
                                    Msg.showError("Pdf dokument nelze zobrazit. Desktop není podporován.");
                                } else {
                                    Desktop desktop = Desktop.getDesktop();
                                    try {
                                        desktop.open(pdf.getAbsoluteFile());
                                    } catch (IOException ex) {
                                        Msg.showError("Soubor "+pdf.getAbsoluteFile()+" nelze zobrazit");
                                    }
                                }
                            }
                            // Success depends on the PDF alone; whether Model.zobrazPDF allowed it
                            // to be shown does not matter.
                            odeslaniOK = Sluzby.SENDSTATUSOK;
                        } else {
                            setMsg("Odesílání dokumentu se nepodařilo (2).");
                            statusMsg = this.msgL.getText();
                        }
                    }
                }
            } catch (Exception ex) {
                Msg.showError("Chyba při čtení výsledku odesílání: "+ex.getLocalizedMessage());
                statusMsg = "Chyba při čtení výsledku odesílání: "+ex.getLocalizedMessage();
            } finally {
                // The success message is set here, after all branches, so it replaces whatever the
                // body displayed.
                if (Sluzby.SENDSTATUSOK == odeslaniOK) setMsg("Podání odesláno.");
                // Status is reported on every outcome, including exceptions, because the call sits
                // in finally.
                sendSetStatus(statusUrl, sesid, getOdeslaniOK(), statusMsg);
                // After any send, success or not, the sign button becomes the close button and
                // view stays disabled.
                buttonsEnd();
                settingsBtn.setEnabled(true);
            }
        }

        /**
         * Returns the current status, SENDSTATUSERR unless done() raised it.
         */
        private short getOdeslaniOK() {
            return odeslaniOK;
        }
    }

     /**
      * Writes a submission's status and message to the status URL; it has no done() and changes no
      * buttons or messages itself.
      */
     public class SendStatus extends AbstractTask {

        /**
         * <b>msgL</b> ukazatel na label pro obsah hlášky o průběhu a ukončení vlákna.<br>
         *  url url na zapis statusu podání, <b>Sesid</b> id relace dat. <b>status</b> stav odeslání
         */
        String url;
        String sesid;
        String statusMsg;
        /**
         * The initial value is always replaced by the constructor argument.
         */
        short status = Sluzby.SENDSTATUSNULL;

        public SendStatus(JLabel comp, String url, String sesid, short status, String statusMsg) {
            super(comp);
            this.url = url;
            this.sesid = sesid;
            this.status = status;
            this.statusMsg = statusMsg;
        }

        @Override
        public Object doInBackground() {
            try {
                    // Called with whatever message the caller passed; null is forwarded as-is.
                    Sluzby.sendStatus(url, sesid, status, statusMsg);
            } catch (Exception ex) {
                // Failure is only logged, not shown, so a failed status write does not interrupt
                // the user.
                Log.log.error("Chyba při zapisu statusu odeslani: ", ex);
            }
            return null;
        }
    }
 }
