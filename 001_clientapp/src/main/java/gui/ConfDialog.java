package gui;

import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import ui.GradientButton;

/**
 * Confirmation dialog whose showDialog returns true only when the user confirms with OK or Enter.
 */
public class ConfDialog extends javax.swing.JDialog {
		
	/**
	 * Stays false unless OK or Enter sets it, so every other way of closing reads as a refusal.
	 */
	private boolean result = false;

//Color constants that are used in the class

public static final Color lButStartCol=new Color(250,250,250);
public static final Color lButEndCol=new Color(210,210,210);
	
/**Sets result of the Dialog Window*/	
	private void setResult(boolean res) {
		result  =res;
	}
	
 /**Creates new confirmation dialog*/
	public ConfDialog(java.awt.Frame parent, boolean modal) {
		// Passing modal=true is what makes showDialog block until the dialog is disposed.
		super(parent, modal);
		initComponents();
		
		/**Is called when the user clicks on the X button of the Dialog*/
		addWindowListener(new WindowAdapter() {
                    @Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				result = false;
				dispose();
			}

			/**Is called always when window is closed*/
			@Override
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
				//in the cases when cancel, cross button or the dialog is closed by main window
				result = false;				 
				dispose();  //dispose the Dialog
			}			
		});
	}
	/**Shows Confirmation Dialog with the message and title*/
	public boolean showDialog(String message,String title) {
            
                Dimension scr=Toolkit.getDefaultToolkit().getScreenSize();
				Dimension window=getPreferredSize();
				setSize(window);
				// The message is wrapped in HTML so the label wraps and centres long text. It is
				// inserted as is, so any markup in it is rendered.
				confMessage.setText("<html><center>"+message+"</center></html>");
				
				
				// Centres the dialog on the screen. For example, a 1920x1080 screen and a 480x211
				// window give x=720 and y=434, after integer division of 869/2.
				setBounds((scr.width-window.width)/2, (scr.height-window.height)/2,window.width,window.height);
				setTitle(title);

				// Button labels are read from MainWindow.language on every show, so a language
				// change after construction still takes effect.
				confOk.setText(MainWindow.language[15]);
				confCancel.setText(MainWindow.language[16]);
                                
				/**Shows the Dialog*/
				setVisible(true); //wait here till the user action in the dialog

                                return result;
	}
        
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents(){
                // Enter acts as OK and Escape as Cancel anywhere in the window. The handlers get a
                // null event, so they must never read evt.
                getRootPane().registerKeyboardAction((ActionEvent e) -> {
                    confOkActionPerformed(null);
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
                getRootPane().registerKeyboardAction((ActionEvent e) -> {
                    confCancelActionPerformed(null);
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		javax.swing.JPanel jPanel10=new javax.swing.JPanel();
		javax.swing.JLabel confIcon=new javax.swing.JLabel();
		confMessage=new javax.swing.JLabel();
		confOk = new GradientButton(MainWindow.language[15],null,lButStartCol,lButEndCol);
		confCancel =new GradientButton(MainWindow.language[16],null,lButStartCol,lButEndCol);
		
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setPreferredSize(new java.awt.Dimension(480, 211));
		getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
		
		//background panel of the dialog
		jPanel10.setBackground(new java.awt.Color(242, 245, 236));
		jPanel10.setPreferredSize(new java.awt.Dimension(480, 177));
		jPanel10.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
	
		//icon of this dialog
		confIcon.setText("");
		confIcon.setPreferredSize(new java.awt.Dimension(49, 88));
		confIcon.setIcon(new javax.swing.ImageIcon("pic/conf.png"));
		jPanel10.add(confIcon, new org.netbeans.lib.awtextra.AbsoluteConstraints(26, 34, -1, -1));

		confMessage.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
		confMessage.setForeground(new java.awt.Color(88, 99, 105));
		confMessage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		confMessage.setText(""); // NOI18N
		jPanel10.add(confMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(112, 11, 345, 90));

	   
	   createButton(confOk);
	   confOk.addActionListener(this::confOkActionPerformed);
	   jPanel10.add(confOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 130, -1, -1)); // NOI18N
	   
	   createButton(confCancel);
	   confCancel.addActionListener(this::confCancelActionPerformed);
	   jPanel10.add(confCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 130, -1, -1)); // NOI18N

	   
	   //Adds BG panel to the whole dialog window
	  getContentPane().add(jPanel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, 220));

	  pack();
	}
	
	/**
	 * Applies the shared font, colour, 100x21 size and rounded padded border to whichever button
	 * is passed.
	 */
	static void createButton(JButton confCancel) {
             confCancel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
		   confCancel.setForeground(new java.awt.Color(88, 99, 105));
		   confCancel.setPreferredSize(new java.awt.Dimension(100, 21));
		   javax.swing.border.Border paddingBorder =  BorderFactory.createEmptyBorder(1,5,1,5);
		   paddingBorder = BorderFactory.createCompoundBorder(new RoundBorder(),paddingBorder);
		   confCancel.setBorder(paddingBorder);
	}
	
	void confOkActionPerformed(java.awt.event.ActionEvent evt) {
		setResult(true);
		dispose();
	}
	
	
        void confCancelActionPerformed(java.awt.event.ActionEvent evt) {
		setResult(false);
		dispose();
	}
    /**
     * These static fields are reassigned by every new ConfDialog, so they always refer to the most
     * recently constructed dialog.
     */
    private static javax.swing.JLabel confMessage;
    public static javax.swing.JButton confOk;
	public static javax.swing.JButton confCancel;

}
