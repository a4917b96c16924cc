package clientapp;
import enums.StandardError;
import gui.SetComProgress;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JFileChooser;
import ui.ConfirmDialog;

import utils.BareBonesBrowserLaunch;
import utils.Validation;

public class MainWindow extends javax.swing.JFrame implements
    javax.swing.event.TableModelListener {

  public static String[] language = new String[479];
  public static BufferedImage logo;
  static HashMap<String, File> saveLoadedSettings = new HashMap<String, File>();
  public static SetComProgress scp = null;
  private static javax.swing.JTextField afterField;
  private javax.swing.JComboBox commandTypeCombo;
  public static javax.swing.JDialog confirmDialog;
  private static javax.swing.JTextField delPhoneField;
  private static javax.swing.JTextField mailField;
  private static javax.swing.JTextField delSinceHField;
  private static javax.swing.JTextField delMailSinceHField;
  private static javax.swing.JTextField delSinceMField;
  private static javax.swing.JTextField delMailSinceMField;
  private static javax.swing.JTextField delTillHField;
  private static javax.swing.JTextField delMailTillHField;
  private static javax.swing.JTextField delTillMField;
  private static javax.swing.JTextField delMailTillMField;
  private static javax.swing.JCheckBox delTimeCheck;
  private static javax.swing.JCheckBox delTimeCheck2;
  private static javax.swing.JCheckBox smsSendBox;
  private static javax.swing.JCheckBox mailSendBox;
  public static javax.swing.JTable devicesTable;
  public static javax.swing.JRadioButton enterRadio;
  public static javax.swing.JDialog inputDialog;
  private javax.swing.JLabel irzLabel;
  private javax.swing.JLabel irzLabel1;
  private javax.swing.JLabel irzLabel2;
  private javax.swing.JLabel irzLabel3;
  public static javax.swing.JRadioButton notEnterRadio;
  public static javax.swing.JPanel notSavedPanel;
  private static javax.swing.JCheckBox onlineInfCheck;
  private javax.swing.JLabel radiofidLabel;
  private javax.swing.JLabel radiofidLabel1;
  private javax.swing.JLabel radiofidLabel2;
  private javax.swing.JLabel radiofidLabel3;
  private javax.swing.JLabel rawSmsBut;
  private javax.swing.JLabel addAllButton;
  private javax.swing.JLabel rejAllButton;
  private static javax.swing.JDialog rawSmsDialog;
  public static javax.swing.JCheckBox remBox;
  public static javax.swing.JFileChooser saveConfigFileChooser;
  public static javax.swing.JDialog sendCommandDialog;
  protected javax.swing.JPanel servSetTab;
  private static javax.swing.JDialog showColumnsDialog;
  private javax.swing.JLabel support;
  private javax.swing.JLabel support1;
  private javax.swing.JLabel support2;
  private javax.swing.JLabel support3;
  public static javax.swing.JLabel unsavedLabel;

  public static java.awt.Cursor waitCursor =
      new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR);
  public static java.awt.Cursor defaultCursor =
      new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR);

  private void saveDelSetButActionPerformed(java.awt.event.ActionEvent evt) {
    servSetTab.setCursor(waitCursor);
    boolean valid = true;
    showValid(afterField, true);
    showValid(delPhoneField, true);
    showValid(delTillHField, true);
    showValid(delTillMField, true);
    showValid(delSinceHField, true);
    showValid(delSinceMField, true);
    showValid(mailField, true);
    showValid(delMailTillHField, true);
    showValid(delMailTillMField, true);
    showValid(delMailSinceHField, true);
    showValid(delMailSinceMField, true);
    if (smsSendBox.isSelected()) {
      if (delTimeCheck.isSelected()) {
        if (!Validation.isTime(delSinceHField.getText(),
            delSinceMField.getText(), false)) {
          showValid(delSinceHField, false);
          showValid(delSinceMField, false);
          valid = false;
        }
        if (!Validation.isTime(delTillHField.getText(),
            delTillMField.getText(), false)) {
          showValid(delTillHField, false);
          showValid(delTillMField, false);
          valid = false;
        }
      }
      String[] phones = delPhoneField.getText().trim().split(",[\\s]*");
      for (String n : phones) {
        if (!Validation.isPhone(n.trim(), false)) {
          showValid(delPhoneField, false);
          valid = false;
          break;
        }
      }
    }
    if (mailSendBox.isSelected()) {
      if (delTimeCheck2.isSelected()) {
        if (!Validation.isTime(delMailSinceHField.getText(),
            delMailSinceMField.getText(), false)) {
          showValid(delMailSinceHField, false);
          showValid(delMailSinceMField, false);
          valid = false;
        }
        if (!Validation.isTime(delMailTillHField.getText(),
            delMailTillMField.getText(), false)) {
          showValid(delMailTillHField, false);
          showValid(delMailTillMField, false);
          valid = false;
        }
      }
      String[] mailes = mailField.getText().trim().split(",[\\s]*");
      for (String n : mailes) {
        if (!Validation.isEmail(n.trim())) {
          showValid(mailField, false);
          valid = false;
          break;
        }
      }
    }
    if (smsSendBox.isSelected() || mailSendBox.isSelected()) {
      try {
        int symb = Integer.parseInt(afterField.getText().trim());
        if (symb < 2 || symb > 10080) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException e) {
        log(StandardError.DATA, e);
        showValid(afterField, false);
        valid = false;
      }
    }
    if (!valid) {
      servSetTab.setCursor(defaultCursor);
      showError(language[53], language[12]);
      return;
    }
    LinkedList<String> set = new LinkedList<String>();
    if (smsSendBox.isSelected()) {
      set.add("+");
    } else {
      set.add("-");
    }
    set.add(delPhoneField.getText());
    if (delTimeCheck.isSelected()) {
      String tt = delTillHField.getText() + ":" + delTillMField.getText() + "-"
          + delSinceHField.getText() + ":" + delSinceMField.getText();
      set.add(tt);
    } else {
      set.add("");
    }
    if (mailSendBox.isSelected()) {
      set.add("+");
    } else {
      set.add("-");
    }
    set.add(mailField.getText());
    if (delTimeCheck2.isSelected()) {
      String tt = delMailTillHField.getText() + ":"
          + delMailTillMField.getText() + "-" + delMailSinceHField.getText()
          + ":" + delMailSinceMField.getText();
      set.add(tt);
    } else {
      set.add("");
    }
    if (onlineInfCheck.isSelected()) {
      set.add("+");
    } else {
      set.add("-");
    }
    set.add(afterField.getText());
    if (HostConnection.isConnected()) {
      HostConnection.setDeliverySet(set);
    } else {
      showError(language[53], language[12]);
      servSetTab.setCursor(defaultCursor);
    }
  }

  private void delPanelComponentShown(java.awt.event.ComponentEvent evt) {

  }

  private void deliveryOnActionPerformed(java.awt.event.ActionEvent evt) {
    if (smsSendBox.isSelected()) {
      delPhoneField.setEnabled(true);
      delTimeCheck.setEnabled(true);
      afterField.setEnabled(true);
      onlineInfCheck.setEnabled(true);
      delTimeCheckActionPerformed(evt);
    } else {
      delPhoneField.setEnabled(false);
      delTimeCheck.setEnabled(false);
      afterField.setEnabled(mailSendBox.isSelected());
      onlineInfCheck.setEnabled(mailSendBox.isSelected());
      delTimeCheckActionPerformed(evt);
    }
  }

  private void delTimeCheckActionPerformed(java.awt.event.ActionEvent evt) {
    if (delTimeCheck.isSelected() && smsSendBox.isSelected()) {
      delSinceHField.setEnabled(true);
      delSinceMField.setEnabled(true);
      delTillHField.setEnabled(true);
      delTillMField.setEnabled(true);
    } else {
      delSinceHField.setEnabled(false);
      delSinceMField.setEnabled(false);
      delTillHField.setEnabled(false);
      delTillMField.setEnabled(false);
    }
  }

  private void servSetTabFocusGained(java.awt.event.FocusEvent evt) {

  }

  private void rawSmsButMouseReleased(java.awt.event.MouseEvent evt) {
    if ((HostConnection.isConnected() || DBHelper.isConnected())) {
      rawSmsDialog.setSize(rawSmsDialog.getPreferredSize());
      rawSmsDialog.setLocationRelativeTo(this);
      rawSmsDialog.setModal(true);
      rawSmsDialog.setVisible(true);
      rawSmsBut.setForeground(new java.awt.Color(134, 134, 134));
    }
  }

  private void addButMouseReleased(java.awt.event.MouseEvent evt) {
    prepareConfirm(language[476], language[477]);
    boolean res = ((ConfirmDialog) confirmDialog).showDialog();
    if (res && (HostConnection.isConnected() || DBHelper.isConnected())) {
      HostConnection.muchApproveDevices();
      addAllButton.setForeground(new java.awt.Color(134, 134, 134));
    }
  }

  private void rejButMouseReleased(java.awt.event.MouseEvent evt) {
    prepareConfirm(language[17], language[18]);
    boolean res = ((ConfirmDialog) confirmDialog).showDialog();
    if (res && (HostConnection.isConnected() || DBHelper.isConnected())) {
      HostConnection.removeDevices(Collections.emptyList());
      rejAllButton.setForeground(new java.awt.Color(134, 134, 134));
    }
  }

  private void smsProgressFrameComponentHidden(java.awt.event.ComponentEvent evt) {
    CheckNewPassThread.stopProgress();
  }

  private void rawButMouseEntered(javax.swing.JComponent component) {
    component.setForeground(new java.awt.Color(134, 134, 134));
  }

  private void rawButMouseExited(javax.swing.JComponent component) {
    component.setForeground(new java.awt.Color(157, 157, 157));
  }

  private void rawButMousePressed(javax.swing.JComponent component) {
    component.setForeground(new java.awt.Color(112, 112, 112));
  }

  private void afterFieldActionPerformed(java.awt.event.ActionEvent evt) {
  }

  private void sendCommandActionPerformed(java.awt.event.ActionEvent evt) {
    // Получить версию протокола выбранных устройств
    ArrayList<String> protVers = new ArrayList<String>();
    int[] r = devicesTable.getSelectedRows();
    for (int i = 0; i < r.length; i++) {
      r[i] = devicesTable.convertRowIndexToModel(r[i]);
      if (!protVers.contains(devicesTable.getModel()
          .getValueAt(r[i], 17).toString())) {
        protVers.add(devicesTable.getModel()
            .getValueAt(r[i], 17).toString());
      }
    }
    sendCommandDialog = new gui.SendCommandDialog(this, true, protVers);
    sendCommandDialog.setSize(sendCommandDialog.getPreferredSize());
    sendCommandDialog.setLocationRelativeTo(this);
    sendCommandDialog.setVisible(true);
  }

  private void mySqlPortFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void servConnectLabel1MouseClicked(java.awt.event.MouseEvent evt) {

  }

  private void nameFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void sqlPassFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void sqlNameFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void sqlNameFieldFocusLost(java.awt.event.FocusEvent evt) {
  }

  private void showColumnsButMouseReleased(java.awt.event.MouseEvent evt) {
    showColumnsDialog.setSize(showColumnsDialog.getPreferredSize());
    showColumnsDialog.setLocationRelativeTo(this);
    showColumnsDialog.setVisible(true);
  }

  private void loadSettingsActionPerformed(java.awt.event.ActionEvent evt) {
    // Собираем таблицу имей - пароль
    int[] rows = devicesTable.getSelectedRows();
    if (null != rows && rows.length >= 1) {
      for (int i = 0; i < rows.length; i++) {
        rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
      }
      if (rows.length > 1) {
        saveConfigFileChooser.resetChoosableFileFilters();
        saveConfigFileChooser.setFileSelectionMode(
            javax.swing.JFileChooser.DIRECTORIES_ONLY);
      } else {
        utils.CommonUtils.setFileChooserAtmSettingsMode(saveConfigFileChooser);
        String selectedDeviceImei = devicesTable.getModel()
            .getValueAt(rows[0], 0).toString();
        saveConfigFileChooser.setSelectedFile(
            new java.io.File(selectedDeviceImei + ".atm2"));
      }
      saveConfigFileChooser.setVisible(true);
      int returnVal = saveConfigFileChooser
          .showDialog(this, MainWindow.language[210]);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        java.io.File f = saveConfigFileChooser.getSelectedFile();
        ArrayList<String[]> tableModel = new ArrayList<String[]>();
        int notSaved = 0;
        ArrayList<String[]> imPass = new ArrayList<String[]>();
        for (int i = 0; i < rows.length; i++) {
          String[] pair = new String[2];
          pair[0] = devicesTable.getModel().getValueAt(rows[i], 0).toString();
          pair[1] = ParseFiles.getServicePass(new String[]{pair[0]})[0];
          imPass.add(pair);
          if (null == pair[1]) {
            notSaved++;
          }
        }
        if (0 < notSaved) {
          if (notSaved != rows.length) {
            unsavedLabel.setText(
                language[241]
                    + " " + notSaved + " "
                    + language[242]
            );
            notSavedPanel.setVisible(true);
            notEnterRadio.setSelected(true);
            notEnterRadioActionPerformed(
                new java.awt.event.ActionEvent(notSavedPanel, 0, ""));
            inputDialog.setPreferredSize(new java.awt.Dimension(500, 265));
            inputDialog.setSize(inputDialog.getPreferredSize());
          } else {
            notSavedPanel.setVisible(false);
            enterRadio.setSelected(true);
            enterRadioActionPerformed(
                new java.awt.event.ActionEvent(notSavedPanel, 0, ""));
            inputDialog.setPreferredSize(new java.awt.Dimension(500, 170));
            inputDialog.setSize(inputDialog.getPreferredSize());
          }
          String inpPass = showInput(language[218]);
          log("PASS: ***");
          if (((ui.InputDialog) inputDialog).getCancel()) {
            return;
          }
          int j = 0;
          if (MainWindow.enterRadio.isSelected()) {
            String[] newIms = new String[notSaved];
            for (int i = 0; i < rows.length; i++) {
              if (null == imPass.get(i)[1]) {
                imPass.get(i)[1] = inpPass;
                newIms[j] = imPass.get(i)[0];
                j++;
              }
            }
            if (MainWindow.remBox.isSelected()) {
              ParseFiles.rememberServicePass(newIms, inpPass);
            }
          } else {
            Iterator<String[]> it = imPass.iterator();
            while (it.hasNext()) {
              if (null == it.next()[1]) {
                it.remove();
              }
            }
          }
        }
        for (String[] imP : imPass) {
          String[] row = new String[4];
          row[0] = imP[0];
          row[1] = DeviceTableModel.getDeviceNotNull(imP[0]).getDescription();
          row[2] = language[326];
          row[3] = "";
          tableModel.add(row);
          saveLoadedSettings.put(row[0], f);
        }
        if (null == scp) {
          scp = new SetComProgress(tableModel);
          scp.setLocationRelativeTo(this);
          scp.setIconImage(logo);
        } else {
          scp.addData(tableModel);
        }
        scp.setVisible(true);
        scp.setTitle(language[328] + " "
            + scp.getCompleteCount() + "/" + scp.getAllCount());
        // Просим настройки устройств
        HostConnection.getDevSettings(imPass);
      }
    }
  }

  private void commandsRadioActionPerformed(java.awt.event.ActionEvent evt) {
    commandTypeCombo.setEnabled(true);
  }

  private void connectionsRadioActionPerformed(java.awt.event.ActionEvent evt) {
    commandTypeCombo.setEnabled(false);
  }

  private void allConnectionsRadioActionPerformed(java.awt.event.ActionEvent evt) {

  }

  /**
   * Кликнули ссылку Тех. поддержки.
   */
  private void supportMouseClicked(java.awt.event.MouseEvent evt) {
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  /**
   * Навели указатель мыши на ссылку Тех. поддержки.
   */
  private void supportMouseEntered(java.awt.event.MouseEvent evt) {
    support.setForeground(new java.awt.Color(68, 79, 85));
    support.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void supportMouseExited(java.awt.event.MouseEvent evt) {
    support.setForeground(new java.awt.Color(88, 99, 105));
    support.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabelMouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabelMouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabelMouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void irzLabelMouseExited(java.awt.event.MouseEvent evt) {
    irzLabel.setForeground(new java.awt.Color(88, 99, 105));
    irzLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void support1MouseClicked(java.awt.event.MouseEvent evt) {
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  private void support1MouseEntered(java.awt.event.MouseEvent evt) {
    support1.setForeground(new java.awt.Color(68, 79, 85));
    support1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void support1MouseExited(java.awt.event.MouseEvent evt) {
    support1.setForeground(new java.awt.Color(88, 99, 105));
    support1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabel1MouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel1.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabel1MouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel1.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel1
        .setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabel1MouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel1.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void irzLabel1MouseExited(java.awt.event.MouseEvent evt) {
    irzLabel1.setForeground(new java.awt.Color(88, 99, 105));
    irzLabel1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void support2MouseClicked(java.awt.event.MouseEvent evt) {
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  private void support2MouseEntered(java.awt.event.MouseEvent evt) {
    support2.setForeground(new java.awt.Color(68, 79, 85));
    support2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void support2MouseExited(java.awt.event.MouseEvent evt) {
    support2.setForeground(new java.awt.Color(88, 99, 105));
    support2.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabel3MouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel3.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabel3MouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel3.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel3
        .setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabel3MouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel3.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void irzLabel3MouseExited(java.awt.event.MouseEvent evt) {
    irzLabel3.setForeground(new java.awt.Color(88, 99, 105));
    irzLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void support3MouseClicked(java.awt.event.MouseEvent evt) {
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  private void support3MouseEntered(java.awt.event.MouseEvent evt) {
    support3.setForeground(new java.awt.Color(68, 79, 85));
    support3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void support3MouseExited(java.awt.event.MouseEvent evt) {
    support3.setForeground(new java.awt.Color(88, 99, 105));
    support3.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabel2MouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel2.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabel2MouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel2.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel2
        .setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabel2MouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel2.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

}
