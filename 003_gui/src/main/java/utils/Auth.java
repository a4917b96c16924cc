/*
 * Runs an admin password prompt and reports whether the entered password was accepted.
 */
package utils;

import channelserver.DBHelper;

import gui.ConfigurationFrame;
import gui.ErrorDialog;
import gui.InputDialog;

public class Auth {

    /**
     * The field is cleared first so an earlier entry never carries over. A malformed password or a
     * failed "admin" check returns false and keeps the dialog. The error is shown only while the
     * database is connected.
     */
    public static boolean processAuthorization(InputDialog passDialog, ErrorDialog authErrorDialog) {
        passDialog.superPassField.setText("");
        passDialog.setSize(passDialog.getPreferredSize());
        Visualiser.visibleAtScreenCenter(passDialog);
        String pass = new String(passDialog.superPassField.getPassword());
        if (!Validation.isUserPassword(pass) || !DBHelper.checkUser("admin", pass)) {
            if (DBHelper.isConnected()) {
                authErrorDialog.show(ConfigurationFrame.language[59], ConfigurationFrame.language[22], passDialog);
            }
            return false;
        }
        passDialog.dispose();
        return true;
    }
}
