/*
 * Shows a report as a read-only table of per-connection entries followed by one totals row, and
 * exports the same report to an Excel or XML file chosen by the user. The constructor stores the
 * type, the entry list and the two totals before building the form, because initComponents and the
 * inner table model read those fields. The inner model takes its headers from MainWindow.language
 * and, once Swing has installed it, queues customizeTableLook so widths and renderers land on the
 * columns the table just rebuilt. Excel export writes from the table model, while XML export
 * writes from the raw list and totals.
 */
package gui;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;

import enums.StandardError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import jxl.write.WriteException;

import reports.AllConnectionsReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;
import reports.WriteXML;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.GradientButton;
import ui.MyScrollBarUI;

import utils.CommonUtils;

/**
 * This class is used to display different reports
 */
public class ReportWindow extends javax.swing.JFrame {

	/**
	 * Report type code; the constructor, customizeTableLook, setLanguage and the Excel export each
	 * branch on this value, and the model's column names are assigned only when type equals it.
	 */
	public final static int ALLCONNECTIONSTYPE=0;
    
	private int type;
    /**
     * Raw report entries; the table model reads them as AllConnectionsReportEntry objects and the
     * XML export passes the list on unchanged.
     */
    private ArrayList data;
    /**
     * Totals shown in the last table row: allTime is formatted as a duration, allTraffic is shown
     * as the plain number.
     */
    private long allTime,allTraffic;

	/**
	 * Public; the Excel export casts this table's model to GeneralTableModel to write it.
	 */
	public javax.swing.JTable gprsTable;
	
     /** Creates new form ReportWindow with the parameters for the report*/
    public ReportWindow(int type,ArrayList data, long allTime,long allTraffic) {
        super();
        this.type=type;
        this.allTime=allTime;
        this.data=data;
        this.allTraffic=allTraffic;
        
        // Must run after the field assignments above, since it builds the table model from data,
        // allTime and allTraffic and checks type.
        initComponents();

        if(type==ALLCONNECTIONSTYPE){ //Size for All Connections Report window
            jScrollPane6.setSize(782,450);
          	// Setting a new model makes the table rebuild its columns, which drops the renderers
          	// and widths applied during initComponents; this model's setLanguage queues
          	// customizeTableLook on the event thread, which applies them again to the new columns.
          	gprsTable.setModel(new AllConnectionsTableModel(data,allTime,allTraffic));
           gprsToExcelButton.setBounds(70, 520,gprsToExcelButton.getWidth(),gprsToExcelButton.getHeight());
           gprsToXmlButton.setBounds(500, 520, gprsToXmlButton.getWidth(), gprsToXmlButton.getHeight());
           setPreferredSize(new Dimension(802, 600));
        }
        // For the all connections type this uses the 802 by 600 set above; for any other type it
        // uses whatever preferred size the packed frame reports.
        setSize(getPreferredSize());
        setIconImages(MainWindow.windowIcons);
    }
    
    
/**Creates the look of the table used in this report window*/
private void customizeTableLook(){
         Color headerBG=new Color(160,166,170);
         
		gprsTable.getTableHeader().setBackground(headerBG);
		gprsTable.getTableHeader().setForeground(Color.WHITE);
		gprsTable.getTableHeader().setFont(new java.awt.Font("Arial", 0, 12)); // NOI18N
        
        if(type==ALLCONNECTIONSTYPE){
            // Preferred widths for the five columns in model order, 752 pixels in all; with auto
            // resize off they are kept as given instead of being stretched to the viewport. The
            // loop runs to width3.length, so the model must offer at least five columns.
            int[] width3={ 151,140,181,140,140};
             gprsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
          	for(int i=0;i<width3.length;i++)
                    gprsTable.getColumnModel().getColumn(i).setPreferredWidth(width3[i]);
		}
		

	// Together with the next line this keeps the fixed widths above and the model's column order
	// on screen.
	gprsTable.getTableHeader().setResizingAllowed(false);	 //cannot resize
	gprsTable.getTableHeader().setReorderingAllowed(false);	 //cannot reorder table
			
	
	// One centered renderer instance is shared by every column; it is set per column because each
	// column rebuild discards it.
	DefaultTableCellRenderer centerRenderer3 = new DefaultTableCellRenderer();
	centerRenderer3.setHorizontalAlignment( JLabel.CENTER );
	
	for(int i=0;i<gprsTable.getColumnModel().getColumnCount();i++) 
		  gprsTable.getColumnModel().getColumn(i).setCellRenderer( centerRenderer3 ); 
		
	// A single bold header renderer is shared by all column headers.
	DefaultTableHeaderCellRenderer  dth3 = new DefaultTableHeaderCellRenderer();
	dth3.setFont(new java.awt.Font("Arial", 1, 12));
		
        for(int i=0;i<gprsTable.getColumnModel().getColumnCount();i++) 
            gprsTable.getColumnModel().getColumn(i).setHeaderRenderer(dth3);
		gprsTable.setRowSelectionAllowed(false); //disables row selection for this table
	}

/** This method is called from within the constructor to
 * initialize the form.
 */

private void initComponents(){
    // Enter and Escape both close the window whichever component in it has focus.
    getRootPane().registerKeyboardAction((ActionEvent e) -> {
        dispose();
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction((ActionEvent e) -> {
        dispose();
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    jPanel1 = new javax.swing.JPanel();
    jScrollPane6 = new javax.swing.JScrollPane();
    //table with alternating row colors
    gprsTable = new javax.swing.JTable(){
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column){
                    // Renderer components are reused across cells, so foreground and background
                    // are set on every call. Even rows are light gray and odd rows white: row 0
                    // gray, row 1 white, and the totals row takes the shade of its index.
                    Component c = super.prepareRenderer(renderer, row, column);
                    c.setForeground((new java.awt.Color(88, 99, 105)));
                        
                    c.setBackground(row%2==0?new java.awt.Color(231, 233, 234):Color.WHITE);

                    return c;
            }
    };
	gprsToExcelButton=new GradientButton(MainWindow.language[81],null,new Color(239,239,239),new Color(202,202,202),true);
	gprsToXmlButton=new GradientButton(MainWindow.language[135],null,new Color(239,239,239),new Color(202,202,202),true);
    
	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	setResizable(false);
	getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

	jPanel1.setBackground(new Color(242,245,236));
	jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

	jScrollPane6.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 1, 1, 0,new java.awt.Color(160,159,159)));
	jScrollPane6.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	jScrollPane6.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    jScrollPane6.setPreferredSize(new Dimension(720, 402)); 
   
	jScrollPane6.getVerticalScrollBar().setUI(new MyScrollBarUI());
	// Only the width is changed to 23; the height stays what the custom scroll bar UI reports.
	Dimension scrollBarDim3 = new Dimension(23, jScrollPane6.getVerticalScrollBar().getPreferredSize().height);  //makes width 23 retains preferred height
	jScrollPane6.getVerticalScrollBar().setPreferredSize(scrollBarDim3);
        JPanel corner3 = new JPanel();  
        corner3.setBackground(new java.awt.Color(17, 79, 143));
        corner3.setPreferredSize(new Dimension(20,20));
        corner3.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 1, 0, 0,new java.awt.Color(129, 128, 128)));
      
        // Fills the gap beside the table header above the vertical scroll bar, which is always
        // shown.
        jScrollPane6.setCorner( javax.swing.ScrollPaneConstants.UPPER_RIGHT_CORNER, corner3 );

	gprsTable.setFont(new java.awt.Font("Arial", 0, 10));// NOI18N
    gprsTable.setForeground(new java.awt.Color(88, 99, 105));
    // The model built here already needs data and the totals; for the all connections type the
    // constructor replaces it right after.
    gprsTable.setModel(new AllConnectionsTableModel(data,allTime,allTraffic));
    gprsTable.setShowHorizontalLines(false);
	// Called after setModel so it styles the columns setModel has just created.
	customizeTableLook();
    jScrollPane6.setViewportView(gprsTable);
	
	jPanel1.add(jScrollPane6, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 11,776,490));
	

	gprsToExcelButton.setFont(new java.awt.Font("Arial", 1, 12)); // NOI18N
	gprsToExcelButton.setForeground(new java.awt.Color(70, 68, 68));
	gprsToExcelButton.setPreferredSize(new Dimension(175,23));
	javax.swing.border.Border paddingBorder =  BorderFactory.createEmptyBorder(1,5,1,5);
	paddingBorder = BorderFactory.createCompoundBorder(new RoundBorder(),paddingBorder);
	gprsToExcelButton.setBorder(paddingBorder);
	gprsToExcelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
			gprsToExcelButtonActionPerformed(evt);
		}
	});
	jPanel1.add(gprsToExcelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(63, 521, -1, -1));

	gprsToXmlButton.setFont(new java.awt.Font("Arial", 1, 12)); // NOI18N
	gprsToXmlButton.setForeground(new java.awt.Color(70, 68, 68));
	gprsToXmlButton.setPreferredSize(new Dimension(175,23));
	javax.swing.border.Border paddingBorder2 =  BorderFactory.createEmptyBorder(1,5,1,5);
	paddingBorder2 = BorderFactory.createCompoundBorder(new RoundBorder(),paddingBorder2);
	gprsToXmlButton.setBorder(paddingBorder2);
	gprsToXmlButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
			gprsToXmlButtonActionPerformed(evt);
		}
	});
	jPanel1.add(gprsToXmlButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(501, 521,-1,-1));
	
        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 1130, 620));
        pack();
	}
	
	private void gprsToExcelButtonActionPerformed(java.awt.event.ActionEvent evt) {
	//Handle export button action.
		CommonUtils.setFileChooserExcelMode(MainWindow.saveConfigFileChooser);
		
		// Suggests a file name from the window title with html tags removed and line breaks turned
		// into spaces, for example a title of "<html>All<br>Connections</html>" gives "All
		// Connections.xls".
		MainWindow.saveConfigFileChooser.setSelectedFile(new File(getTitle().replaceAll("</?html>", "").replaceAll("<br>"," ")+".xls"));
		int returnVal = MainWindow.saveConfigFileChooser.showDialog(this,MainWindow.language[90]);
		//if save dialog is approved
		if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
			File file = MainWindow.saveConfigFileChooser.getSelectedFile();
			// If the chosen file exists the user must confirm overwriting it; declining calls this
			// handler again so the chooser reopens, and the return keeps the outer call from
			// writing the declined file. Each decline adds one level of recursion.
			if(file.exists()){
				MainWindow.prepareConfirm(MainWindow.language[178],MainWindow.language[179]);
				boolean res=((ConfirmDialog)MainWindow.confirmDialog).showDialog();
				if(!res){
					gprsToExcelButtonActionPerformed(evt); return ;
				}
			}
			WriteExcel comRep = new WriteExcel();
			comRep.setOutputFile(file.getAbsolutePath());
			try{
				// No write call is made for any type other than ALLCONNECTIONSTYPE.
				if(type==ALLCONNECTIONSTYPE)  comRep.writeCommandReport((GeneralTableModel)gprsTable.getModel());
			}catch(IOException | WriteException ex){
				// Write failures are logged under DATA and shown to the user; the report window
				// stays open.
				MainWindow.log(StandardError.DATA, ex);
				MainWindow.showError(MainWindow.language[136],MainWindow.language[12]);
			}
		}
	}
	
	private void gprsToXmlButtonActionPerformed(java.awt.event.ActionEvent evt) {
	//Handle export button action.
		CommonUtils.setFileChooserXmlMode(MainWindow.saveConfigFileChooser);
		
		MainWindow.saveConfigFileChooser.setSelectedFile(new File(getTitle().replaceAll("</?html>", "").replaceAll("<br>"," ")+".xml"));
		int returnVal = MainWindow.saveConfigFileChooser.showDialog(this,MainWindow.language[90]);
		//if save dialog is approved
		if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
			File file = MainWindow.saveConfigFileChooser.getSelectedFile();
			if(file.exists()){
				MainWindow.prepareConfirm(MainWindow.language[178],MainWindow.language[179]);
				boolean res=((ConfirmDialog)MainWindow.confirmDialog).showDialog();
				if(!res){
					gprsToXmlButtonActionPerformed(evt); return ;
				}
			}
			// The output path is set on the WriteXML class itself before the write call below, so
			// these two calls stay in this order.
			WriteXML.setOutputFile(file.getAbsolutePath());
			try{
				// Built from the raw list and totals rather than the table model, so it does not
				// depend on the displayed columns.
				WriteXML.writeAllConnectionsReport(data,allTime,allTraffic);
			}catch(FileNotFoundException ex){
				// Only FileNotFoundException is caught here, logged under FILE.
				MainWindow.log(StandardError.FILE, ex);
				MainWindow.showError(MainWindow.language[136],MainWindow.language[12]);
			}
		}
	}
	
        /**
 * Table model for the all connections report
 */
public class AllConnectionsTableModel extends AbstractTableModel implements GeneralTableModel{
        

    
    /**
     * Header texts, set by setLanguage and also returned by getHeaders for the Excel export.
     */
    private String[] columnNames;    
    private ArrayList<AllConnectionsReportEntry> data ;
    private long allTime,allTraffic;
    
    /**Creates the model with the report entries and totals*/
    public AllConnectionsTableModel(ArrayList<AllConnectionsReportEntry> data, long allTime,long allTraffic){
        super();
        this.data = data;
        this.allTime=allTime;
        this.allTraffic=allTraffic;
        // setLanguage reads the enclosing window's type, so this inner model depends on that field
        // being set first.
        setLanguage(MainWindow.language);
    }
        @Override
    public String[] getHeaders(){
        return columnNames;
    }
    
    /**Sets current language for the table*/
    private void setLanguage(String[] lang){
                    
                    if(type==ALLCONNECTIONSTYPE){
		
                    columnNames = new String[] {lang[22],lang[78], lang[389], lang[390],lang[391]};
                    
                    }
                    
                    // Tells any attached table to rebuild its columns; in the constructor no table
                    // is attached yet.
                    fireTableStructureChanged();                    
                    
                    // Deferred so customizeTableLook runs after JTable.setModel has rebuilt the
                    // columns from this model; called directly it would style the old columns.
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run() {
                            customizeTableLook();
                    }});
                    }
    /**Gets number of columns for this model*/
    @Override
    public int getColumnCount() { 
        // columnNames is assigned only for ALLCONNECTIONSTYPE.
        return columnNames.length;
    }
    /**Gets number of rows for this model*/
    @Override
    public int getRowCount() { 
        // Rows 0 to data.size()-1 are entries and row data.size() is the totals row; with 3
        // entries there are 4 rows and row 3 holds the totals.
        return data.size()+1; 
    } //+1 cause of total time and totaltraffic

    /**Gets name of a cell specified by its col index*/
    @Override
    public String getColumnName(int col) {
        return columnNames[col]; 
    }
    /**Gets value of a cell specified by row and col indices*/
    @Override
    public Object getValueAt(int row, int col) {
        if(row==data.size()){
            switch(col){
           	// Totals row: a label in column 0, formatted total time in column 3, total traffic in
           	// column 4, and empty strings in columns 1 and 2.
           	case 0: return MainWindow.language[388];
           	case 3: return GPRSTableModel.formatTimeLength(allTime);
                case 4: return allTraffic;
                       
                    default: return "";
            }
        }
        AllConnectionsReportEntry entry=data.get(row);
        switch(col){
        case 0: return entry.imei;
        case 1: return entry.description; 
        case 2: return entry.count;
        case 3: return GPRSTableModel.formatTimeLength(entry.duration);
        case 4: return entry.traffic;
        
        default: return "";
        }
    }
    /** Gets class for a column in this model*/
    @Override
    public Class getColumnClass(int c) {
        // The class is taken from row 0; with an empty list row 0 is the totals row, so column 1
        // reports String and column 4 reports the boxed type of allTraffic.
        return getValueAt(0, c).getClass();
    }
}
       

	
   
	
	
	private javax.swing.JPanel jPanel1;
	/**
	 * Static, so one reference is shared by all report windows and each new window overwrites it
	 * with its own scroll pane.
	 */
	public static javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JButton gprsToExcelButton;
	private javax.swing.JButton gprsToXmlButton;
    // End of variables declaration
}
