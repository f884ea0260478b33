/*
 * Routes user-facing messages through one static entry point. Each info, warning or error call
 * first writes the text to the log or to standard error. Then, while useGUI is true, it shows the
 * text in a JOptionPane on the Swing event thread. Calls that name no component use the shared
 * static parentComponent, which setParentComponent supplies.
 */
package cz.i.rzp.signjrf.util;

import cz.i.rzp.signjrf.Model;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JOptionPane;

/*
 * Zobrazeni zprav : centralizace a kontrola konzistence
 */

public class Msg {

	private static final String T_INFO    = "Info";
	private static final String T_WARNING = "Varování";
	private static final String T_ERROR   = "Chyba";

	private static Component parentComponent;
	/**
	 * Turning this off keeps the logging and console output but suppresses every dialog.
	 */
	private static boolean useGUI = true;

	public static void showInfo(String sMsg) {
		Log.log.info(sMsg);
		if (useGUI) {
			showInfo_1 (sMsg, parentComponent);
		}
	}

	public static void showInfo(String sMsg, Component parentComponent) {
		Log.log.info(sMsg);
		if (useGUI) {
			showInfo_1 (sMsg, parentComponent);
		}
	}
	
	private static void showInfo_1(String sMsg, Component parentComponent) {
		show_1(sMsg, T_INFO, JOptionPane.INFORMATION_MESSAGE, parentComponent);
	}

	public static void showWarning(String sMsg) {
		// The String-only warning and error overloads print to standard error, while the overloads
		// taking a Throwable log it with its stack trace through Log.
		System.err.println(sMsg);
		if (useGUI) {
			showWarning_1(sMsg);
		}
	}

	public static void showWarning(String sMsg, Throwable ex) {
		Log.log.warning(sMsg, ex);
		if (useGUI) {
			showWarning_1(sMsg);
		}
	}

	public static void showWarning(Throwable ex) {
		String s = ex.toString();
		Log.log.warning(ex);
		if (useGUI) {
			showWarning_1(s);
		}
	}
	private static void showWarning_1(String sMsg) {
		show_1(sMsg, T_WARNING, JOptionPane.WARNING_MESSAGE, parentComponent);
	}

	public static void showError(String sMsg) {
		System.err.println(sMsg);

        if (useGUI) {
        	showError_1(sMsg, parentComponent);
        }
	}
	public static void showError(String sMsg, Component parentComponent) {
		System.err.println(sMsg);

        if (useGUI) {
        	showError_1(sMsg, parentComponent);
        }
	}

	public static void showError(String sMsg, Throwable ex) {
		Log.log.error(sMsg, ex);
		if (useGUI) {
			showError_1(sMsg, parentComponent);
		}
	}
	public static void showError(String sMsg, Throwable ex,
			Component parentComponent) {
		Log.log.error(sMsg, ex);
		if (useGUI) {
			showError_1(sMsg, parentComponent);
		}
	}

	/*
	 * Zobraz hlasku
	 */
	public static void showError(Throwable ex) {
		String s = ex.toString();
		Log.log.error(s, ex);
		
		if (useGUI) {
			showError_1(s, parentComponent);
		}
	}

	private static void showError_1(String sMsg,
			Component parentComponent) {
		show_1(sMsg, T_ERROR, JOptionPane.ERROR_MESSAGE, parentComponent);
	}

	private static void show_1(final String sMsg, final String sTitle,
			final int nType, final Component parentComponent) {
		final String msgFinal;

		// Messages over 50 characters are rewrapped by GUIUtil.wrapString2String at width 50; a
		// null message throws NullPointerException here.
		if (sMsg.length() > 50) {
			msgFinal = GUIUtil.wrapString2String(sMsg, 50);
		} else {
			msgFinal = sMsg;
		}
		Runnable r = new Runnable() {
			@Override
            public void run() {
				JOptionPane.showMessageDialog(parentComponent, msgFinal,
						sTitle, nType);
			}
		};
		// With network logging on, the message is logged again, prefixed by its numeric
		// JOptionPane type, for example 0 for an error.
		if (Model.isLogNetwork()) {
			Log.log.info(nType + ":" + sMsg);
		}

		// On the event thread the dialog runs directly, because invokeAndWait would throw there;
		// on other threads invokeAndWait blocks the caller until the modal dialog is dismissed,
		// and its failures are only logged.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			try {
				EventQueue.invokeAndWait(r);
			} catch (Exception ex) {
				Log.log.error("show_1", ex);
			}
		}
	}

	public static boolean isUseGUI() {
		return useGUI;
	}

	public static void setUseGUI(boolean useGui) {
		useGUI = useGui;
	}

	public static Component getParentComponent() {
		return parentComponent;
	}

	public static void setParentComponent(Component parentComponent) {
		Msg.parentComponent = parentComponent;
	}
	
}
