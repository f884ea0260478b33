/*
 * Swing dialog that asks for a password or PIN and hands it back through getPin, which shows the
 * dialog and, when it is modal, returns once it is hidden. OK is enabled only when the typed
 * length reaches a minimum, checked again on every key release, and Escape and the cancel button
 * share one handler. The two constructors differ in what cancel does: the label-and-length form
 * only hides the dialog, leaving the returned PIN null, while the modal-flag form exits the
 * application.
 */
package cz.i.rzp.signjrf.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

public class LoginDialog extends javax.swing.JDialog {
	
    /**
     * Set only by OK; stays null when the dialog is cancelled, left by Escape or closed from its
     * title bar.
     */
    protected char[] pin = null; 
    private int minPwdLen = 4;
    /**
     * True for the label-and-length constructor; decides whether cancel hides the dialog or ends
     * the process.
     */
    private boolean isGetPwd = false;

    public LoginDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Places the dialog's top-left corner 200 pixels left of and 50 pixels above the screen
        // centre; for example, a 1920x1080 screen gives (760, 490).
        setLocation(screenSize.width / 2 - 200, screenSize.height / 2 - 50);
        getRootPane().setDefaultButton(okJButton);
        setAlwaysOnTop(true);
    }
    
    public LoginDialog(java.awt.Frame parent, String label, int minLen) {
        super(parent, true);
        isGetPwd = true;
        minPwdLen = minLen;
        initComponents();
        jLabel1.setText(label);
        getRootPane().setDefaultButton(okJButton);
        // initComponents leaves OK disabled and the field starts empty, so this turns OK on at
        // once only when minLen is 0 or less.
        okJButton.setEnabled(this.passwordJPasswordField.getPassword().length >= minLen);
        GUIUtil.centerOnParent(parent, this);
    }

    private void initComponents() {

        cancelJButton = new javax.swing.JButton();
        okJButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        passwordJPasswordField = new javax.swing.JPasswordField();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The title comes from the AppTitle key of the resource bundle; a missing bundle or key
        // makes ResourceBundle throw MissingResourceException out of the constructor.
        setTitle(ResourceBundle.getBundle("resource").getString("AppTitle"));
        setIconImage(null);

        cancelJButton.setMnemonic('Z');
        cancelJButton.setText("Zrušit");
        cancelJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelJButtonActionPerformed(evt);
            }
        });

        okJButton.setMnemonic('O');
        okJButton.setText("Ok");
        okJButton.setEnabled(false);
        okJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okJButtonActionPerformed(evt);
            }
        });

        jLabel1.setText("Zadejte heslo (PIN) přístupové karty : ");

        passwordJPasswordField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                passwordJPasswordFieldKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(passwordJPasswordField, javax.swing.GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(116, 116, 116)
                        .addComponent(okJButton, javax.swing.GroupLayout.PREFERRED_SIZE, 55, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelJButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(passwordJPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelJButton)
                    .addComponent(okJButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    } 

    private void cancelJButtonActionPerformed(ActionEvent evt) {                                              
        if (isGetPwd) {
        	this.setVisible(false);
        } else {
        	// Ends the whole JVM, not just the dialog, when the dialog came from the modal-flag
        	// constructor.
        	System.exit(0);
        }
    }                                             

    private void okJButtonActionPerformed(java.awt.event.ActionEvent evt) {                                          
        pin = passwordJPasswordField.getPassword();
        // The dialog is only hidden, not disposed, which lets a blocked getPin return to its
        // caller with pin set.
        setVisible(false);
    }                                         

    private void passwordJPasswordFieldKeyReleased(java.awt.event.KeyEvent evt) {                                                  
    	// Escape is caught on key release inside the field, so it takes the same cancel path,
    	// including the JVM exit for the modal-flag constructor.
    	if (KeyEvent.VK_ESCAPE == evt.getKeyCode()) {
    		cancelJButtonActionPerformed(null);
    		return;
    	}
    	// Re-evaluated after every key, so deleting below the minimum disables OK again; with a
    	// minimum of 4, abc leaves OK off and abcd turns it on.
    	okJButton.setEnabled(this.passwordJPasswordField.getPassword().length >= minPwdLen);
    }                                                 

    public char[] getPin() {
    	// For a modal dialog setVisible blocks until OK, cancel or Escape hides it, so the
    	// returned pin reflects the user's choice; a non-modal dialog returns at once.
    	setVisible(true);
    	return pin;
    }
    
    // Variables declaration - do not modify                     
    private javax.swing.JButton cancelJButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JButton okJButton;
    private javax.swing.JPasswordField passwordJPasswordField;
    // End of variables declaration                   
    
}
