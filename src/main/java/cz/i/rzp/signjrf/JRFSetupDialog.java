/*
 * Lets the user edit the application's signing, printing and network settings, which live in
 * static fields of Model as plain strings and "1"/"0" flags. The constructor builds the Swing form
 * and copies Model into the controls through load. refreshComponentsSign and
 * refreshComponentsPrint then enable, disable or clear controls by operating system and by which
 * key-store option is chosen. The three key-store radio buttons are kept mutually exclusive by
 * their own action handlers. The OK button, the key-check button and the load-certificates button
 * all push control values back into Model through saveKeyStore or save, but only save also
 * persists them with Model.saveProperty, and the dialog closes only when that succeeds.
 */
package cz.i.rzp.signjrf;

import cz.i.rzp.signjrf.util.ConnectCryptoAPI;
import cz.i.rzp.signjrf.util.ExtensionFileFilter;
import cz.i.rzp.signjrf.util.GUIUtil;
import cz.i.rzp.signjrf.util.JRFKeyStore;
import cz.i.rzp.signjrf.util.Log;
import cz.i.rzp.signjrf.util.Msg;
import cz.i.rzp.signjrf.util.OSUtils;
import cz.i.rzp.signjrf.util.PKCS11Token;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Dialogové okno pro nastavení vlastností aplikace.
 *
 */
public class JRFSetupDialog extends JDialog {

    /**
     * Owner frame, used to centre the dialog and handed to JRFKeyStore when aliases are read or
     * the key is opened for the SHA-2 check.
     */
    private final Frame parent;


    /**
     * Creates new form JRFSetupDialog
     *
     * @param parent
     * @param modal
     */
    public JRFSetupDialog(java.awt.Frame parent, boolean modal) {
        // load reads and writes every control, so it must run after initComponents has created
        // them.
        super(parent, modal);
        this.parent = parent;
        initComponents();
        // Load properties
        load();
        // Replaces the text that initComponents gave this label with the running Java version from
        // Model.
        javaVerLabel.setText(Model.JAVA_VERSION);
        // volba se zobrazí jen pro vybrané servery
        noSSLCertCheckBox.setVisible(Model.isNoSSLCertCheckOffered());
        // Pressing Enter anywhere in the dialog fires OK, which saves and closes the dialog.
        getRootPane().setDefaultButton(jButtonOK);
        // Runs after initComponents has called pack, so the dialog's final size is known when it
        // is centred.
        GUIUtil.centerOnParent(parent, this);
    }

    /**
     * Reakce na výběr způsobu uložení.
     */
    private void refreshComponentsSign() {
        // zablokování určitých voleb podle OS
        if(OSUtils.isMSWindows()) {
            // On Windows the card option is forced off. A card type read from Model therefore ends
            // up with none of the three options selected, and cards are reached through the
            // Windows option, as its new label says.
            jRadioButtonCard.setEnabled(false);
            jRadioButtonCard.setSelected(false);
            jRadioButtonWin.setText("ve Windows nebo na čipové kartě");
        } else if(OSUtils.isMacOS()) {
            jRadioButtonWin.setText("v MacOS - klíčence");
        } else { // linux
            // On systems other than Windows and macOS the system-store option is disabled and
            // cleared, so only the file and card options remain usable.
            jRadioButtonWin.setEnabled(false);
            jRadioButtonWin.setSelected(false);
        }
        // Tlačítko a field pro soubor s PKCS#11 modulem pro čipové karty
        jButtonCardFile.setEnabled(jRadioButtonCard.isSelected());
        // Combo s čtečkou pro čipové karty
        jComboBoxCardSlot.setEnabled(jRadioButtonCard.isSelected());
        // Field se souborem PKCS#11 modulu
        jTextFieldCardFile.setEnabled(jRadioButtonCard.isSelected());
        // Kryptosoubor
        jTextFieldCertFileName.setEnabled(jRadioButtonFile.isSelected());
        jButtonCertFileName.setEnabled(jRadioButtonFile.isSelected());
        // The certificate list is disabled after every refresh, even right after it was filled.
        // Only a successful load in jButtonLoadCertsActionPerformed enables it, and any later
        // radio-button click disables it again.
        jComboBoxCert.setEnabled(false);
    }

    /**
     * Reakce na výběr způsobu tisku.
     */
    private void refreshComponentsPrint() {
        // zablokování určitých voleb podle OS
        if(!OSUtils.isMSWindows()) {
            // Off Windows the Windows printing option is locked and cleared, so save stores "0"
            // for printWin on those systems.
            jCheckBoxTiskWinOnly.setEnabled(false);
            jCheckBoxTiskWinOnly.setSelected(false);
        }
    }

    /**
     * Načtení nastavení aplikace z modelu do dialogu.
     */
    private void load() {
        // Any exception while filling the controls is only logged; controls set before the failure
        // keep their values and the dialog still opens.
        try {
            // Inicializace
            setWaitCursor();
            // One radio button ends up selected only when Model.keyStoreType equals one of the
            // three JRFKeyStore constants; an empty, null or unknown type leaves all three off.
            jRadioButtonCard.setSelected(JRFKeyStore.STORETYPE_CARD.equals(Model.keyStoreType));
            jRadioButtonFile.setSelected(JRFKeyStore.STORETYPE_FILE.equals(Model.keyStoreType));
            jRadioButtonWin.setSelected(JRFKeyStore.STORETYPE_WIN.equals(Model.keyStoreType));
            // Only the exact string "1" counts as on; null, "0" or any other value reads as off.
            // The same rule holds for the print and network flags below.
            jCheckBoxQcaOnly.setSelected("1".equals(Model.isQcaOnly));
            // Nacteme vsechny certifikaty
            if(jRadioButtonWin.isSelected()){
                // The Windows list is built before the stored alias is selected, so that the alias
                // can match one of its entries. The current QCA-only state filters it.
                setComboBoxCert(jComboBoxCert, jCheckBoxQcaOnly.isSelected());
            }
            jTextFieldCardFile.setText(Model.keyStoreCardFile);
            // The entry is chosen by equality with the stored reader name. If the name is not in
            // the list, getSelectedIndex later returns -1, which saveKeyStore maps to any reader.
            jComboBoxCardSlot.getModel().setSelectedItem(Model.keyStoreCardReader);
            jTextFieldCertFileName.setText(Model.keyStoreKeyFile);
            // DefaultComboBoxModel keeps a selected item even when it is not in its list. For file
            // and card stores the stored alias therefore survives to saveKeyStore without the list
            // ever being loaded.
            jComboBoxCert.getModel().setSelectedItem(Model.keyStoreCertAlias);
            // tisk
            jCheckBoxTiskBez.setSelected("1".equals(Model.printNoBack));
            jCheckBoxTiskWinOnly.setSelected("1".equals(Model.printWin));
            // síť
            logNetworkCheckBox.setSelected("1".equals(Model.isLogNetwork));
            noSSLCertCheckBox.setSelected("1".equals(Model.noSSLCertCheck));
            // Refreshing last lets the OS rules override what was just loaded, for example
            // clearing a stored card choice on Windows.
            refreshComponentsSign();
            refreshComponentsPrint();
        } catch (Exception ex) {
            Logger.getLogger(JRFSetupDialog.class.getName()).log(Level.SEVERE, "load", ex);
        } finally {
            // Reset in finally so that a failure while loading does not leave the wait cursor
            // showing.
            setDefaultCursor();
        }
    }

    /**
     * Copies the key-store controls into Model without persisting them. Both save and the
     * load-certificates button rely on this, so that JRFKeyStore sees the user's current choice.
     */
    private void saveKeyStore() {
        // The type is cleared first, so it stays empty when no option is selected. Each selected
        // option's branch then sets it; the handlers keep at most one option selected.
        Model.keyStoreType = "";
        // Umísteni na kartě
        if(jRadioButtonCard.isSelected()) {
            Model.keyStoreType = JRFKeyStore.STORETYPE_CARD;
            Model.keyStoreCardFile = jTextFieldCardFile.getText();
            // Stores the visible reader name for load to reselect, then writes the PKCS#11
            // configuration file named by Model.getPkcsCfgName. The slot comes from the combo
            // position: index 0 (any reader) or -1 (no match) gives null, otherwise the index
            // minus one, so "2. čtečka" at index 2 becomes slot "1".
            Model.keyStoreCardReader = jComboBoxCardSlot.getModel().getSelectedItem().toString();
            // vytvořit konfigurační soubor pro PKCS11 
            PKCS11Token.createConfigStatic(Model.getPkcsCfgName(), "PKCS11", Model.keyStoreCardFile,
                "Kryptomodul pro podepisovani podani",
                 (jComboBoxCardSlot.getSelectedIndex() < 1) ? null : "" + (jComboBoxCardSlot.getSelectedIndex() - 1));
        }
        // Umísteni v souboru
        if(jRadioButtonFile.isSelected()) {
            Model.keyStoreType = JRFKeyStore.STORETYPE_FILE;
            // Only the path text is stored; the file is not opened or checked here.
            Model.keyStoreKeyFile = jTextFieldCertFileName.getText();
        }
        // Umístění ve Windows
        if(jRadioButtonWin.isSelected()) {
            // The Windows store needs no path; the certificate alias chosen below identifies the
            // key.
            Model.keyStoreType = JRFKeyStore.STORETYPE_WIN;
        }
        // Jméno certifikátu (pro všechny)
        if(null != jComboBoxCert.getModel().getSelectedItem()) {
            // This applies to every store type. The value may be one that load selected without it
            // being in the list; toString keeps it as it is.
            Model.keyStoreCertAlias = jComboBoxCert.getModel().getSelectedItem().toString();
        } else {
            // With no selection the alias is stored as an empty string rather than null.
            Model.keyStoreCertAlias = "";
        }
        // jen tuzemské certifikáty
        Model.isQcaOnly = jCheckBoxQcaOnly.isSelected() ? "1" : "0";
    }

    /**
     * Zapsání nastavení aplikace
     */
    private boolean save() {
        // Any exception from saveKeyStore, from writing the PKCS#11 file or from
        // Model.saveProperty is logged and makes save return false. Fields already copied into
        // Model keep their new values in memory even then.
        try {
            setWaitCursor();
            saveKeyStore();
            // Jak tisknout
            Model.printNoBack = this.jCheckBoxTiskBez.isSelected() ? "1" : "0";
            Model.printWin = this.jCheckBoxTiskWinOnly.isSelected() ? "1" : "0";
            Model.isLogNetwork = logNetworkCheckBox.isSelected() ? "1" : "0";
            Model.noSSLCertCheck = noSSLCertCheckBox.isSelected() ? "1" : "0";
            // Uložíme properties
            Model.saveProperty();
            // Reached only after Model.saveProperty returned without throwing. Callers use the
            // result to decide whether to close the dialog or to go on with the key check.
            return true;
        } catch (Exception ex) {
            Logger.getLogger(JRFSetupDialog.class.getName()).log(Level.SEVERE, "save", ex);
            return false;
        } finally {
            setDefaultCursor();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     *
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Every control is created before any is configured, because the group layouts below refer
        // to controls that sit in several panels.
        jPanel1 = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanel4 = new JPanel();
        jLabel9 = new JLabel();
        jComboBoxCert = new JComboBox<>();
        jCheckBoxQcaOnly = new JCheckBox();
        jButtonSha2 = new JButton();
        jPanel2 = new JPanel();
        jRadioButtonCard = new JRadioButton();
        jLabel10 = new JLabel();
        jRadioButtonFile = new JRadioButton();
        jTextFieldCardFile = new JTextField();
        jLabel7 = new JLabel();
        jComboBoxCardSlot = new JComboBox<>();
        jButtonCardFile = new JButton();
        jLabel8 = new JLabel();
        jTextFieldCertFileName = new JTextField();
        jButtonCertFileName = new JButton();
        jRadioButtonWin = new JRadioButton();
        jLabel1 = new JLabel();
        jButtonLoadCerts = new JButton();
        jLabel2 = new JLabel();
        jPanel3 = new JPanel();
        logNetworkCheckBox = new JCheckBox();
        jCheckBoxTiskBez = new JCheckBox();
        jCheckBoxTiskWinOnly = new JCheckBox();
        noSSLCertCheckBox = new JCheckBox();
        jButtonOK = new JButton();
        jLabel13 = new JLabel();
        javaVerLabel = new JLabel();

        // Closing the window disposes it without calling save, so edits are dropped. Model may
        // still have changed in memory if certificates were loaded or the key check was run.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Nastavení aplikace");
        setResizable(false);

        jTabbedPane1.setFont(new Font("Tahoma", 0, 14)); // NOI18N

        jLabel9.setFont(new Font("Tahoma", 0, 14));
        jLabel9.setText("3. výběr certifikátu");

        jComboBoxCert.setFont(new Font("Tahoma", 0, 14));

        jCheckBoxQcaOnly.setFont(new Font("Tahoma", 0, 14));
        jCheckBoxQcaOnly.setText("používat pouze tuzemské kvalifikované certifikáty");
        jCheckBoxQcaOnly.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jCheckBoxQcaOnlyActionPerformed(evt);
            }
        });

        jButtonSha2.setFont(new Font("Tahoma", 0, 14));
        jButtonSha2.setText("Ověření podpisového klíče");
        jButtonSha2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jButtonSha2ActionPerformed(evt);
            }
        });

        jPanel2.setBorder(BorderFactory.createTitledBorder(null, "1. umístění podpisového certifikátu a klíče :", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14))); // NOI18N
        jPanel2.setFont(new Font("Tahoma", 0, 14));

        jRadioButtonCard.setFont(new Font("Tahoma", 0, 14));
        jRadioButtonCard.setText("na čipové kartě s rozhraním PKCS#11");
        jRadioButtonCard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jRadioButtonCardActionPerformed(evt);
            }
        });

        jLabel10.setFont(new Font("Tahoma", 0, 14));
        jLabel10.setText("PKCS#11 krypt. modul :");

        jRadioButtonFile.setFont(new Font("Tahoma", 0, 14));
        jRadioButtonFile.setText("v souboru");
        jRadioButtonFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jRadioButtonFileActionPerformed(evt);
            }
        });

        jTextFieldCardFile.setFont(new Font("Tahoma", 0, 14));

        jLabel7.setFont(new Font("Tahoma", 0, 14));
        jLabel7.setText("Používaná čtečka :");

        jComboBoxCardSlot.setFont(new Font("Tahoma", 0, 14));
        // Entry order matters: saveKeyStore turns the selected index into a PKCS#11 slot, with
        // index 0 meaning any reader and index n meaning slot n-1.
        jComboBoxCardSlot.setModel(new DefaultComboBoxModel<String>(new String[] { "Libovolná čtečka", "1. čtečka", "2. čtečka", "3. čtečka", "4. čtečka", "5. čtečka", "6. čtečka", "7. čtečka", "8. čtečka" }));

        jButtonCardFile.setFont(new Font("Tahoma", 0, 14));
        jButtonCardFile.setText("Vybrat soubor");
        jButtonCardFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jButtonCardFileActionPerformed(evt);
            }
        });

        jLabel8.setFont(new Font("Tahoma", 0, 14));
        jLabel8.setText("Název souboru :");

        jTextFieldCertFileName.setFont(new Font("Tahoma", 0, 14));

        jButtonCertFileName.setFont(new Font("Tahoma", 0, 14));
        jButtonCertFileName.setText("Vybrat soubor");
        jButtonCertFileName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jButtonCertFileNameActionPerformed(evt);
            }
        });

        jRadioButtonWin.setFont(new Font("Tahoma", 0, 14));
        // refreshComponentsSign replaces this label on macOS; on Windows it sets the same text
        // again.
        jRadioButtonWin.setText("ve Windows nebo na čipové kartě");
        jRadioButtonWin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jRadioButtonWinActionPerformed(evt);
            }
        });

        // Storage panel: the Windows and file options come first, then the card option with its
        // module-path and reader rows, and the two browse buttons sit at the right edge.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jRadioButtonCard, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 269, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel2Layout.createSequentialGroup()
                                    .addGap(34, 34, 34)
                                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                            .addComponent(jLabel8)
                                            .addPreferredGap(ComponentPlacement.RELATED)
                                            .addComponent(jTextFieldCertFileName, GroupLayout.PREFERRED_SIZE, 420, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(jPanel2Layout.createSequentialGroup()
                                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.TRAILING)
                                                .addComponent(jLabel7)
                                                .addComponent(jLabel10))
                                            .addPreferredGap(ComponentPlacement.RELATED)
                                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jTextFieldCardFile, GroupLayout.PREFERRED_SIZE, 420, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jComboBoxCardSlot, GroupLayout.PREFERRED_SIZE, 420, GroupLayout.PREFERRED_SIZE))))))
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jButtonCardFile, Alignment.TRAILING)
                                .addComponent(jButtonCertFileName, Alignment.TRAILING))
                            .addGap(21, 21, 21))
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jRadioButtonFile)
                                .addComponent(jRadioButtonWin, GroupLayout.PREFERRED_SIZE, 610, GroupLayout.PREFERRED_SIZE))
                            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jRadioButtonWin)
                    .addGap(18, 18, 18)
                    .addComponent(jRadioButtonFile)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel8)
                        .addComponent(jTextFieldCertFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonCertFileName))
                    .addGap(18, 18, 18)
                    .addComponent(jRadioButtonCard)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel10)
                        .addComponent(jTextFieldCardFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonCardFile, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jComboBoxCardSlot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel7))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel1.setFont(new Font("Tahoma", 0, 14));
        jLabel1.setText("2. načtení certifikátů");

        jButtonLoadCerts.setFont(new Font("Tahoma", 0, 14));
        jButtonLoadCerts.setText("Načíst certifikáty");
        jButtonLoadCerts.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jButtonLoadCertsActionPerformed(evt);
            }
        });

        jLabel2.setFont(new Font("Tahoma", 0, 14));
        jLabel2.setText("4. ověření podpisu");

        // The signing tab follows the numbered steps in its labels: choose the storage, load the
        // certificates, pick one, then verify the key.
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addGap(16, 16, 16)
                    .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jCheckBoxQcaOnly)
                            .addComponent(jPanel2, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel4Layout.createSequentialGroup()
                            .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabel1)
                                .addComponent(jLabel9)
                                .addComponent(jLabel2))
                            .addGap(18, 18, 18)
                            .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jComboBoxCert, GroupLayout.PREFERRED_SIZE, 452, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jButtonLoadCerts, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jButtonSha2, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))))
                    .addContainerGap(43, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jCheckBoxQcaOnly)
                    .addGap(18, 18, 18)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(jButtonLoadCerts))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel9)
                        .addComponent(jComboBoxCert, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel2)
                        .addComponent(jButtonSha2))
                    .addContainerGap(21, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Podpisy", jPanel4);

        // Saved to Model.isLogNetwork; the tooltip warns that logging slows communication and may
        // record personal data.
        logNetworkCheckBox.setText("logovat komunikaci");
        logNetworkCheckBox.setToolTipText("Zapnutím se prodlouží doba komunikace se servery (tisk, odeslání podání) a logy mohou obsahovat osobní údaje");

        jCheckBoxTiskBez.setText("tisk formulářů bez pozadí");

        // Saved to Model.printWin; refreshComponentsPrint locks it off outside Windows.
        jCheckBoxTiskWinOnly.setText("tisk s využitím v MS Windows");

        // Saved to Model.noSSLCertCheck; the constructor hides it unless Model offers the option.
        noSSLCertCheckBox.setText("Neověrovat certifikát serveru");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(logNetworkCheckBox)
                        .addComponent(jCheckBoxTiskBez)
                        .addComponent(jCheckBoxTiskWinOnly)
                        .addComponent(noSSLCertCheckBox))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                    .addGap(24, 24, 24)
                    .addComponent(jCheckBoxTiskBez)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jCheckBoxTiskWinOnly)
                    .addGap(18, 18, 18)
                    .addComponent(logNetworkCheckBox)
                    .addGap(18, 18, 18)
                    .addComponent(noSSLCertCheckBox)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab("Nastavení tisků a komunikace", jPanel3);

        jButtonOK.setFont(new Font("Tahoma", 0, 14));
        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JRFSetupDialog.this.jButtonOKActionPerformed(evt);
            }
        });

        jLabel13.setText("Prostředí Javy :");

        // Overwritten by the constructor with Model.JAVA_VERSION.
        javaVerLabel.setText("____");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addComponent(jLabel13)
                                    .addPreferredGap(ComponentPlacement.UNRELATED)
                                    .addComponent(javaVerLabel, GroupLayout.PREFERRED_SIZE, 301, GroupLayout.PREFERRED_SIZE)))
                            .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, 470, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                        .addComponent(javaVerLabel))
                    .addGap(18, 18, 18)
                    .addComponent(jButtonOK)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Only jPanel1 goes into the content pane; it holds the tabs, the Java version row and the
        // OK button.
        getContentPane().add(jPanel1, BorderLayout.PAGE_END);

        // pack sizes the non-resizable dialog to the layouts' preferred sizes, including the tab
        // pane's fixed height of 470.
        pack();
    }// </editor-fold>//GEN-END:initComponents

  private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
    // Logs the dialog's bounds through RZPsign.MsgLog before saving.
    RZPsign.MsgLog("JRFSetupDIalog " + getBounds());
    // When save fails the dialog stays open with the user's values; save only logs the error and
    // shows no message.
    if (save()) {
      this.dispose();
    }
}//GEN-LAST:event_jButtonOKActionPerformed

  /**
   * Výběr souboru s podpisovým certifikátem
   *
   * @param evt
   */
  private void jButtonCertFileNameActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCertFileNameActionPerformed
    // When the chooser is cancelled, browseP12File returns the current text, so the field is left
    // unchanged.
    jTextFieldCertFileName.setText(browseP12File(jTextFieldCertFileName.getText(), "Nastavení souboru s podepisovacím certifikátem a privátním klíčem"));
}//GEN-LAST:event_jButtonCertFileNameActionPerformed

  /**
   * Výběr souboru s PKCS#11 driverem pro applety SmartCard
   *
   * @param evt
   */
  private void jButtonCardFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCardFileActionPerformed
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
    chooser.setApproveButtonText("Vybrat");
    chooser.setDialogTitle("Nastavení kryptografického modulu pro čipové karty");
    ExtensionFileFilter filter;
    // On Windows only .dll files can be chosen, and browsing starts in the directory from
    // Model.getSystemRoot. Elsewhere .so is the default filter, but the all-files filter stays
    // available.
    if(OSUtils.isMSWindows()) {
      filter = new ExtensionFileFilter("dll", new String[]{"dll"});
      chooser.setCurrentDirectory(new File(Model.getSystemRoot()));
      chooser.setAcceptAllFileFilterUsed(false);
    } else { // ostatní systémy
      filter = new ExtensionFileFilter("so", new String[]{"so"});
      chooser.setAcceptAllFileFilterUsed(true);
    }
    chooser.setFileFilter(filter);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      // The absolute path goes only into the text field; it reaches Model when saveKeyStore runs.
      this.jTextFieldCardFile.setText(chooser.getSelectedFile().getAbsolutePath());
    }
}//GEN-LAST:event_jButtonCardFileActionPerformed

  /**
   * Při výběru zobrazíme všechny certifikáty ve Windows.
   *
   * @param evt
   */
  private void jRadioButtonWinActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonWinActionPerformed
    // No ButtonGroup links the three radio buttons, so each handler clears the other two itself.
    // Clicking an option that is already selected deselects it and leaves none selected.
    if (jRadioButtonWin.isSelected()) {
      // Vždy jich v jednu chvíli může být jen jeden
      jRadioButtonCard.setSelected(false);
      jRadioButtonFile.setSelected(false);
      // Nacteme vsechny certifikaty (pouze tehdy kdyz zakliknul, proto je to tady)
      try {
        setWaitCursor();
          // The Windows list is rebuilt on each selection, filtered by the current QCA-only
          // checkbox. A failure is only logged and the previous list stays.
          setComboBoxCert(jComboBoxCert, jCheckBoxQcaOnly.isSelected());
      } catch (Exception ex) {
        Logger.getLogger(JRFSetupDialog.class.getName()).log(Level.SEVERE, "jRadioButtonWinActionPerformed", ex);
      } finally {
        setDefaultCursor();
      }
    } // (jRadioButtonWin.isSelected())
    // Runs whether or not the option ended up selected, so deselecting it also updates which
    // related controls are enabled.
    refreshComponentsSign();
}//GEN-LAST:event_jRadioButtonWinActionPerformed

  private void jRadioButtonFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonFileActionPerformed
    if (jRadioButtonFile.isSelected()) {
      // Vždy jich v jednu chvíli může být jen jeden
      jRadioButtonCard.setSelected(false);
      jRadioButtonWin.setSelected(false);
    }
    // The file field and its browse button become enabled only while this option is selected.
    refreshComponentsSign();
}//GEN-LAST:event_jRadioButtonFileActionPerformed

  /**
   * Při výběru čipové karty zrušíme ostatní volby.
   *
   * @param evt
   */
  private void jRadioButtonCardActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonCardActionPerformed
    if (jRadioButtonCard.isSelected()) {
      // Vždy jich v jednu chvíli může být jen jeden
      jRadioButtonFile.setSelected(false);
      jRadioButtonWin.setSelected(false);
    }
    // The module path, its browse button and the reader combo become enabled only while this
    // option is selected.
    refreshComponentsSign();
}//GEN-LAST:event_jRadioButtonCardActionPerformed

  /**
   * Kontrola kvality klíče - typicky se zkontroluje použití SHA2.
   *
   * @param evt
   */
  private void jButtonSha2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSha2ActionPerformed
    // Settings are saved first because JRFKeyStore.open reads the key-store choice from Model. If
    // saving fails, the check is skipped and the user is told.
    if (save()) {
      try {
        // provede kontrolu
        JRFKeyStore.open(parent).checkSHA2(false);
      } catch (Exception ex) {
        // Errors from opening the store and from checkSHA2 are both shown with their localized
        // message and logged with the stack trace.
        Msg.showError("Došlo k chybě při přístupu k privátnímu klíči \n" + ex.getLocalizedMessage());
        Log.log.error("Došlo k chybě při přístupu k privátnímu klíči", ex);
      }
    } else {
        Msg.showError("Nastavení se nepodařilo uložit.\n Kontrola klíče nebyla provedena.");
    }
}//GEN-LAST:event_jButtonSha2ActionPerformed

    /**
     * The QCA-only state is read when the Windows list is built and when the settings are saved;
     * this handler does nothing itself.
     */
    private void jCheckBoxQcaOnlyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxQcaOnlyActionPerformed
    }//GEN-LAST:event_jCheckBoxQcaOnlyActionPerformed

    private void jButtonLoadCertsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonLoadCertsActionPerformed
        try {
            // Puts the current choice into Model, and for cards also writes the PKCS#11 file, so
            // that getAliases reads the store the user selected; properties are not persisted
            // here.
            saveKeyStore();
            // The list is replaced and enabled only if getAliases returns. On an exception the old
            // list and its disabled state remain and the error is shown.
            jComboBoxCert.setModel(new DefaultComboBoxModel<>(JRFKeyStore.getAliases(parent)));
            jComboBoxCert.setEnabled(true);
        } catch (Exception ex) {
            Msg.showError("Nelze načíst seznam klíčů.", ex);
        }
    }//GEN-LAST:event_jButtonLoadCertsActionPerformed

  /**
   * Repaints at once after setting the wait cursor, since each caller then does blocking work on
   * the same thread that would otherwise delay the repaint.
   */
  public void setWaitCursor() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    this.update(this.getGraphics());
  }

  /**
   * Called from finally blocks, so the cursor is reset even after an exception.
   */
  public void setDefaultCursor() {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Výběr souboru s privátním klíčem
   *
   * @param filename
   * @param dialogTitle
   * @return selected file
   */
  private String browseP12File(String filename, String dialogTitle) {
    // Used only by the file-store browse button. It returns the chosen absolute path, or the
    // filename argument when the chooser is cancelled.
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
    chooser.setApproveButtonText("Vybrat");
    chooser.setDialogTitle(dialogTitle);
    // .pfx and .p12 form the default filter, and the all-files filter stays available so that
    // other names can be chosen.
    ExtensionFileFilter filter = new ExtensionFileFilter("pfx, p12", new String[]{"pfx", "p12"});
    chooser.setAcceptAllFileFilterUsed(true);
    chooser.setFileFilter(filter);
    // Browsing starts in the parent of the text field's current path. For an empty field or a bare
    // file name getParentFile returns null, and JFileChooser then uses its default directory.
    chooser.setCurrentDirectory(new File(jTextFieldCertFileName.getText()).getParentFile());
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      return chooser.getSelectedFile().getAbsolutePath();
    }
    // On cancel the filename argument comes back unchanged, so the caller can assign the result
    // without checking it.
    return filename;
  } // private String browseP12File(String filename, String dialogTitle)

    /**
     * Naplnění list certifikátu do dialogu
     *
     * @param comboBoxCert
     * @param qcaOnly pouze kvalifikované certifikáty do CZ CA
     */
    private void setComboBoxCert(JComboBox comboBoxCert, boolean qcaOnly) {
            // qcaOnly is passed through to limit the Windows list to qualified certificates.
            // Changing the checkbox alone does not rebuild the list. It is rebuilt when the
            // Windows option is selected again.
            comboBoxCert.setModel(new DefaultComboBoxModel<>(ConnectCryptoAPI.getCertList_MS(qcaOnly)));
    }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton jButtonCardFile;
  private JButton jButtonCertFileName;
  private JButton jButtonLoadCerts;
  private JButton jButtonOK;
  private JButton jButtonSha2;
  private JCheckBox jCheckBoxQcaOnly;
  private JCheckBox jCheckBoxTiskBez;
  private JCheckBox jCheckBoxTiskWinOnly;
  /**
   * Reader choices; saveKeyStore maps the selected index to a PKCS#11 slot, and the selected name
   * is stored as Model.keyStoreCardReader.
   */
  private JComboBox jComboBoxCardSlot;
  /**
   * Certificate aliases, filled from ConnectCryptoAPI for the Windows store or from
   * JRFKeyStore.getAliases for the current store; the selection becomes Model.keyStoreCertAlias.
   */
  private JComboBox jComboBoxCert;
  private JLabel jLabel1;
  private JLabel jLabel10;
  private JLabel jLabel13;
  private JLabel jLabel2;
  private JLabel jLabel7;
  private JLabel jLabel8;
  private JLabel jLabel9;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JPanel jPanel4;
  /**
   * The three storage options are kept exclusive by their action handlers, and
   * refreshComponentsSign may clear or disable them by operating system.
   */
  private JRadioButton jRadioButtonCard;
  private JRadioButton jRadioButtonFile;
  private JRadioButton jRadioButtonWin;
  private JTabbedPane jTabbedPane1;
  private JTextField jTextFieldCardFile;
  private JTextField jTextFieldCertFileName;
  /**
   * Shows Model.JAVA_VERSION, set by the constructor.
   */
  private JLabel javaVerLabel;
  private JCheckBox logNetworkCheckBox;
  /**
   * Its visibility is decided once in the constructor, but its value is always loaded and saved.
   */
  private JCheckBox noSSLCertCheckBox;
  // End of variables declaration//GEN-END:variables

}
