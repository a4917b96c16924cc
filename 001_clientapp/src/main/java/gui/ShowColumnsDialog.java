/*
 * Lets the user choose which columns are shown, using a dialog of twenty check boxes, each tied to
 * a fixed string key. Each time the dialog is shown, formComponentShown reads the stored key list
 * from ParseFiles and ticks every box whose key it contains. The save button or Enter builds a new
 * list from the ticked boxes, stores it with ParseFiles.rememberColumnsShow, closes the dialog and
 * passes the same list to MainWindow.updColumnsDisp. Escape or the close button disposes without
 * storing anything. Labels are looked up by index in MainWindow.language, and setLanguage
 * reapplies them on an existing dialog.
 */
package gui;

import clientapp.MainWindow;
import clientapp.ParseFiles;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ui.GradientButton;

/**
 * Modal or modeless depending on the constructor flag; the box states live only in this window and
 * are rebuilt from the stored list on every show.
 */
public class ShowColumnsDialog extends JDialog {

	private JCheckBox addressCheck;
	private JCheckBox callbackCheck;
	private JCheckBox blockCheck;
	/**
	 * Static, so every new dialog replaces it with its own box; code outside this class that reads
	 * it sees the box of the most recently constructed dialog.
	 */
	public static JCheckBox warnCheck;
	private JCheckBox deliveryCheck;
	private JCheckBox descrCheck;
	private JCheckBox devCheck;
	private JCheckBox encCheck;
	private JCheckBox firmCheck;
	private JCheckBox hardCheck;
	private JCheckBox imeiCheck;
	private JCheckBox interfCheck;
	/**
	 * Single background panel holding every box and the save button at fixed pixel positions.
	 */
	private JPanel jPanel22;
	private JCheckBox otapCheck;
	private JCheckBox phone2Check;
	private JCheckBox phoneCheck;
	private JButton saveShowColumnsSet;
	private JCheckBox servAddressCheck;
	private JCheckBox serverCheck;
	private JCheckBox simCheck;
	private JCheckBox stateCheck;
	private JCheckBox timeCheck;

	/**
	 * All widgets are built before the constructor returns, so setLanguage and the handlers may
	 * assume every field is non-null.
	 */
	public ShowColumnsDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		// Enter calls the save handler directly with a null event, which works because the handler
		// never reads its event argument.
		getRootPane().registerKeyboardAction(
				e -> saveShowColumnsSetActionPerformed(null),
				javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0),
				javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Escape closes without building or storing a list, so any ticks changed in this session
		// are lost; the next show reloads them from ParseFiles.
		getRootPane().registerKeyboardAction(e -> dispose(),
				javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
				javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

		jPanel22 = new JPanel();
		imeiCheck = new JCheckBox();
		descrCheck = new JCheckBox();
		warnCheck = new JCheckBox();
		addressCheck = new JCheckBox();
		stateCheck = new JCheckBox();
		serverCheck = new JCheckBox();
		servAddressCheck = new JCheckBox();
		firmCheck = new JCheckBox();
		hardCheck = new JCheckBox();
		interfCheck = new JCheckBox();
		simCheck = new JCheckBox();
		otapCheck = new JCheckBox();
		phoneCheck = new JCheckBox();
		phone2Check = new JCheckBox();
		timeCheck = new JCheckBox();
		devCheck = new JCheckBox();
		deliveryCheck = new JCheckBox();
		encCheck = new JCheckBox();
		callbackCheck = new JCheckBox();
		blockCheck = new JCheckBox();
		// The button gets its label and two gradient colours from MainWindow statics, so
		// MainWindow.language must be loaded before this dialog is created.
		saveShowColumnsSet = new GradientButton(MainWindow.language[210], null, MainWindow.lButStartCol,
				MainWindow.lButEndCol);

		// Closing through the title bar disposes the window the same way Escape does, with nothing
		// stored.
		setDefaultCloseOperation(
				javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(MainWindow.language[321]);
		// Because the preferred size is set explicitly, the later pack() sizes the window to
		// 510x321 and not to the content layout's 510x500.
		setPreferredSize(new java.awt.Dimension(510, 321));
		setResizable(false);
		// Resyncing on componentShown rather than once at construction means each reopening
		// reflects the currently stored list, including changes made elsewhere.
		addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentShown(final java.awt.event.ComponentEvent evt) {
				formComponentShown(evt);
			}
		});

		jPanel22.setBackground(new java.awt.Color(242, 245, 236));
		jPanel22.setMaximumSize(new java.awt.Dimension(548, 200));
		jPanel22.setPreferredSize(new java.awt.Dimension(510, 650));
		// AbsoluteConstraints place boxes by x, y, width, height; a height of -1 uses the
		// component's preferred height.
		jPanel22.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		// Every box follows this pattern: label from MainWindow.language by index, transparent
		// background, and the shared MainWindow checked/unchecked icons drawn in place of the
		// look-and-feel mark.
		imeiCheck.setBackground(new java.awt.Color(88, 99, 105));
		imeiCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		imeiCheck.setForeground(new java.awt.Color(88, 99, 105));
		imeiCheck.setText(MainWindow.language[22]);
		imeiCheck.setOpaque(false);
		imeiCheck.setIcon(MainWindow.unchecked);
		imeiCheck.setSelectedIcon(MainWindow.checked);
		// Boxes sit on a three-column grid at x = 15, 180 and 345, with rows 30 pixels apart
		// starting at y = 15.
		jPanel22.add(imeiCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 15, 150, -1));

		descrCheck.setBackground(new java.awt.Color(88, 99, 105));
		descrCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		descrCheck.setForeground(new java.awt.Color(88, 99, 105));
		descrCheck.setText(MainWindow.language[78]);
		descrCheck.setOpaque(false);
		descrCheck.setIcon(MainWindow.unchecked);
		descrCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(descrCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 15, 150, -1));

		warnCheck.setBackground(new java.awt.Color(88, 99, 105));
		warnCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		warnCheck.setForeground(new java.awt.Color(88, 99, 105));
		warnCheck.setText(MainWindow.language[461]);
		warnCheck.setOpaque(false);
		warnCheck.setIcon(MainWindow.unchecked);
		warnCheck.setSelectedIcon(MainWindow.checked);
		// Shown only when server settings exist and report isTerminal(); hidden or not, the box is
		// still ticked from the stored list and still read on save, so a stored "warn" survives
		// while hidden.
		warnCheck.setVisible(MainWindow.serverSettings != null && MainWindow.serverSettings.isTerminal());
		jPanel22.add(warnCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 15, 150, -1));

		addressCheck.setBackground(new java.awt.Color(88, 99, 105));
		addressCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		addressCheck.setForeground(new java.awt.Color(88, 99, 105));
		addressCheck.setText(MainWindow.language[254]);
		addressCheck.setOpaque(false);
		addressCheck.setIcon(MainWindow.unchecked);
		addressCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(addressCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 45, 150, -1));

		stateCheck.setBackground(new java.awt.Color(88, 99, 105));
		stateCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		stateCheck.setForeground(new java.awt.Color(88, 99, 105));
		stateCheck.setText(MainWindow.language[26]);
		stateCheck.setOpaque(false);
		stateCheck.setIcon(MainWindow.unchecked);
		stateCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(stateCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 45, 150, -1));

		serverCheck.setBackground(new java.awt.Color(88, 99, 105));
		serverCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		serverCheck.setForeground(new java.awt.Color(88, 99, 105));
		serverCheck.setText(MainWindow.language[110]);
		serverCheck.setOpaque(false);
		serverCheck.setIcon(MainWindow.unchecked);
		serverCheck.setSelectedIcon(MainWindow.checked);
		// Ticking this box only changes its selection; the handler it calls has no body.
		serverCheck.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				serverCheckActionPerformed(evt);
			}
		});
		jPanel22.add(serverCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 45, 150, -1));

		servAddressCheck.setBackground(new java.awt.Color(88, 99, 105));
		servAddressCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		servAddressCheck.setForeground(new java.awt.Color(88, 99, 105));
		servAddressCheck.setText(MainWindow.language[256]);
		servAddressCheck.setOpaque(false);
		servAddressCheck.setIcon(MainWindow.unchecked);
		servAddressCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(servAddressCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 75, 150, -1));

		firmCheck.setBackground(new java.awt.Color(88, 99, 105));
		firmCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		firmCheck.setForeground(new java.awt.Color(88, 99, 105));
		firmCheck.setText(MainWindow.language[95]);
		firmCheck.setOpaque(false);
		firmCheck.setIcon(MainWindow.unchecked);
		firmCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(firmCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 75, 150, -1));

		hardCheck.setBackground(new java.awt.Color(88, 99, 105));
		hardCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		hardCheck.setForeground(new java.awt.Color(88, 99, 105));
		hardCheck.setText(MainWindow.language[270]);
		hardCheck.setOpaque(false);
		hardCheck.setIcon(MainWindow.unchecked);
		hardCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(hardCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 75, 150, -1));

		interfCheck.setBackground(new java.awt.Color(88, 99, 105));
		interfCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		interfCheck.setForeground(new java.awt.Color(88, 99, 105));
		interfCheck.setText(MainWindow.language[271]);
		interfCheck.setOpaque(false);
		interfCheck.setIcon(MainWindow.unchecked);
		interfCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(interfCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 105, 150, -1));

		simCheck.setBackground(new java.awt.Color(88, 99, 105));
		simCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		simCheck.setForeground(new java.awt.Color(88, 99, 105));
		simCheck.setText(MainWindow.language[98]);
		simCheck.setOpaque(false);
		simCheck.setIcon(MainWindow.unchecked);
		simCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(simCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 105, 150, -1));

		otapCheck.setBackground(new java.awt.Color(88, 99, 105));
		otapCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		otapCheck.setForeground(new java.awt.Color(88, 99, 105));
		otapCheck.setText(MainWindow.language[418]);
		otapCheck.setOpaque(false);
		otapCheck.setIcon(MainWindow.unchecked);
		otapCheck.setSelectedIcon(MainWindow.checked);
		// Placed at row y = 135 in the right column, below phoneCheck at y = 105, so the screen
		// order differs from the order of these statements.
		jPanel22.add(otapCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 135, 150, -1));

		phoneCheck.setBackground(new java.awt.Color(88, 99, 105));
		phoneCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		phoneCheck.setForeground(new java.awt.Color(88, 99, 105));
		phoneCheck.setText(MainWindow.language[101]);
		phoneCheck.setOpaque(false);
		phoneCheck.setIcon(MainWindow.unchecked);
		phoneCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(phoneCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 105, 150, -1));

		phone2Check.setBackground(new java.awt.Color(88, 99, 105));
		phone2Check.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		phone2Check.setForeground(new java.awt.Color(88, 99, 105));
		phone2Check.setText(MainWindow.language[102]);
		phone2Check.setOpaque(false);
		phone2Check.setIcon(MainWindow.unchecked);
		phone2Check.setSelectedIcon(MainWindow.checked);
		// Second phone box goes to the left column of row y = 135, not next to phoneCheck.
		jPanel22.add(phone2Check,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 135, 150, -1));

		timeCheck.setBackground(new java.awt.Color(88, 99, 105));
		timeCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		timeCheck.setForeground(new java.awt.Color(88, 99, 105));
		timeCheck.setText(MainWindow.language[209]);
		timeCheck.setOpaque(false);
		timeCheck.setIcon(MainWindow.unchecked);
		timeCheck.setSelectedIcon(MainWindow.checked);
		// Wider (170) and taller (40) than the other boxes, with an explicit height instead of -1.
		jPanel22.add(timeCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 135, 170, 40));

		devCheck.setBackground(new java.awt.Color(88, 99, 105));
		devCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		devCheck.setForeground(new java.awt.Color(88, 99, 105));
		devCheck.setText(MainWindow.language[188]);
		devCheck.setOpaque(false);
		devCheck.setIcon(MainWindow.unchecked);
		devCheck.setSelectedIcon(MainWindow.checked);
		devCheck.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				devCheckActionPerformed(evt);
			}
		});
		jPanel22.add(devCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 165, 150, -1));

		deliveryCheck.setBackground(new java.awt.Color(88, 99, 105));
		deliveryCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		deliveryCheck.setForeground(new java.awt.Color(88, 99, 105));
		deliveryCheck.setText(MainWindow.language[258]);
		deliveryCheck.setOpaque(false);
		deliveryCheck.setIcon(MainWindow.unchecked);
		deliveryCheck.setSelectedIcon(MainWindow.checked);
		// Row y = 165 holds dev and enc in the outer columns, and this box drops to the middle of
		// row y = 195.
		jPanel22.add(deliveryCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 195, 150, -1));

		encCheck.setBackground(new java.awt.Color(88, 99, 105));
		encCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		encCheck.setForeground(new java.awt.Color(88, 99, 105));
		encCheck.setText(MainWindow.language[301]);
		encCheck.setOpaque(false);
		encCheck.setIcon(MainWindow.unchecked);
		encCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(encCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 165, 150, -1));

		callbackCheck.setBackground(new java.awt.Color(88, 99, 105));
		callbackCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		callbackCheck.setForeground(new java.awt.Color(88, 99, 105));
		callbackCheck.setText(MainWindow.language[400]);
		callbackCheck.setOpaque(false);
		callbackCheck.setIcon(MainWindow.unchecked);
		callbackCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(callbackCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 195, 150, -1));

		blockCheck.setBackground(new java.awt.Color(88, 99, 105));
		blockCheck.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		blockCheck.setForeground(new java.awt.Color(88, 99, 105));
		blockCheck.setText(MainWindow.language[455]);
		blockCheck.setOpaque(false);
		blockCheck.setIcon(MainWindow.unchecked);
		blockCheck.setSelectedIcon(MainWindow.checked);
		jPanel22.add(blockCheck,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(345, 195, 150, -1));

		saveShowColumnsSet.setBackground(new java.awt.Color(88, 99, 105));
		saveShowColumnsSet.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
		saveShowColumnsSet.setForeground(new java.awt.Color(70, 68, 68));
		saveShowColumnsSet.setText(MainWindow.language[210]);
		saveShowColumnsSet.setOpaque(false);
		saveShowColumnsSet.setPreferredSize(new java.awt.Dimension(120, 22));
		// Rounded outline with 1 pixel top and bottom and 5 pixels left and right of empty padding
		// inside it.
		saveShowColumnsSet.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
				BorderFactory.createEmptyBorder(1, 5, 1, 5)));
		// The mouse path into the save handler; Enter reaches the same method through the
		// root-pane binding above.
		saveShowColumnsSet.addActionListener(this::saveShowColumnsSetActionPerformed);
		// Sits below the last row of boxes, at y = 250.
		jPanel22.add(saveShowColumnsSet,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 250, 120, -1));

		// The content pane holds only the panel, pinned at its preferred width 510 and height 500.
		final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(jPanel22, javax.swing.GroupLayout.PREFERRED_SIZE, 510,
								javax.swing.GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(jPanel22, javax.swing.GroupLayout.PREFERRED_SIZE, 500,
								javax.swing.GroupLayout.PREFERRED_SIZE));

		pack();
	}

	private void devCheckActionPerformed(final java.awt.event.ActionEvent evt) {
	}

	/**
	 * Refreshes every label and the title from MainWindow.language using the same indices as
	 * initComponents; a new box must be added here as well or it keeps its old text after a
	 * language change.
	 */
	public void setLanguage() {
		imeiCheck.setText(MainWindow.language[22]);
		descrCheck.setText(MainWindow.language[78]);
		warnCheck.setText(MainWindow.language[461]);
		addressCheck.setText(MainWindow.language[254]);
		stateCheck.setText(MainWindow.language[26]);
		serverCheck.setText(MainWindow.language[110]);
		servAddressCheck.setText(MainWindow.language[256]);
		firmCheck.setText(MainWindow.language[95]);
		hardCheck.setText(MainWindow.language[270]);
		interfCheck.setText(MainWindow.language[271]);
		simCheck.setText(MainWindow.language[98]);
		phoneCheck.setText(MainWindow.language[101]);
		phone2Check.setText(MainWindow.language[102]);
		timeCheck.setText(MainWindow.language[209]);
		otapCheck.setText(MainWindow.language[418]);
		devCheck.setText(MainWindow.language[188]);
		deliveryCheck.setText(MainWindow.language[258]);
		encCheck.setText(MainWindow.language[301]);
		saveShowColumnsSet.setText(MainWindow.language[210]);
		callbackCheck.setText(MainWindow.language[400]);
		blockCheck.setText(MainWindow.language[455]);
		setTitle(MainWindow.language[321]);
	}

	/**
	 * Builds the key list in this fixed statement order, not the on-screen order, adding only the
	 * keys of ticked boxes. For example, with only imeiCheck, stateCheck and blockCheck ticked,
	 * the list is ["imei", "state", "block"]. With nothing ticked, an empty list is stored and
	 * passed on. Keys in the stored list that no box here covers are not copied into the new list.
	 */
	private void saveShowColumnsSetActionPerformed(final java.awt.event.ActionEvent evt) {
		final ArrayList<String> cols = new ArrayList<>();
		if (imeiCheck.isSelected()) {
			cols.add("imei");
		}
		if (descrCheck.isSelected()) {
			cols.add("descr");
		}
		if (warnCheck.isSelected()) {
			cols.add("warn");
		}
		if (addressCheck.isSelected()) {
			// The key is spelled "adress" here and in formComponentShown; both spellings must
			// match for the box to round-trip.
			cols.add("adress");
		}
		if (stateCheck.isSelected()) {
			cols.add("state");
		}
		if (serverCheck.isSelected()) {
			cols.add("server");
		}
		if (servAddressCheck.isSelected()) {
			cols.add("servadr");
		}
		if (firmCheck.isSelected()) {
			cols.add("firm");
		}
		if (hardCheck.isSelected()) {
			cols.add("hard");
		}
		if (interfCheck.isSelected()) {
			cols.add("interf");
		}
		if (simCheck.isSelected()) {
			cols.add("sim");
		}
		if (phoneCheck.isSelected()) {
			// Several boxes use keys that differ from their field names ("phone1", "csq", "prot",
			// "call"); the same key must be used here and in formComponentShown.
			cols.add("phone1");
		}
		if (phone2Check.isSelected()) {
			cols.add("phone2");
		}
		if (timeCheck.isSelected()) {
			cols.add("time");
		}
		if (devCheck.isSelected()) {
			cols.add("dev");
		}
		if (otapCheck.isSelected()) {
			cols.add("csq");
		}
		if (deliveryCheck.isSelected()) {
			cols.add("delivery");
		}
		if (encCheck.isSelected()) {
			cols.add("prot");
		}
		if (callbackCheck.isSelected()) {
			cols.add("call");
		}
		if (blockCheck.isSelected()) {
			cols.add("block");
		}
		// The list is stored before the window closes, and the main window then receives the same
		// list object that was stored.
		ParseFiles.rememberColumnsShow(cols);
		dispose();
		MainWindow.updColumnsDisp(cols);
	}

	private void serverCheckActionPerformed(final java.awt.event.ActionEvent evt) {
	}

	/**
	 * Sets every box from the stored list, so a box is ticked exactly when its key is present;
	 * stored keys that match no box are ignored here.
	 */
	private void formComponentShown(final java.awt.event.ComponentEvent evt) {
		// Read fresh on each show, so edits abandoned with Escape or the close button do not carry
		// over to the next opening.
		final ArrayList<String> cols = ParseFiles.getColumnsShown();
		imeiCheck.setSelected(cols.contains("imei"));
		descrCheck.setSelected(cols.contains("descr"));
		warnCheck.setSelected(cols.contains("warn"));
		addressCheck.setSelected(cols.contains("adress"));
		stateCheck.setSelected(cols.contains("state"));
		serverCheck.setSelected(cols.contains("server"));
		servAddressCheck.setSelected(cols.contains("servadr"));
		firmCheck.setSelected(cols.contains("firm"));
		hardCheck.setSelected(cols.contains("hard"));
		interfCheck.setSelected(cols.contains("interf"));
		simCheck.setSelected(cols.contains("sim"));
		phoneCheck.setSelected(cols.contains("phone1"));
		phone2Check.setSelected(cols.contains("phone2"));
		timeCheck.setSelected(cols.contains("time"));
		devCheck.setSelected(cols.contains("dev"));
		// otapCheck reads the "csq" key, the same key the save handler writes for it.
		otapCheck.setSelected(cols.contains("csq"));
		deliveryCheck.setSelected(cols.contains("delivery"));
		// encCheck reads "prot" and callbackCheck reads "call", matching the keys written on save.
		encCheck.setSelected(cols.contains("prot"));
		callbackCheck.setSelected(cols.contains("call"));
		blockCheck.setSelected(cols.contains("block"));
	}
}
