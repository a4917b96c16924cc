package gui;

import clientapp.MainWindow;

import enums.StandardError;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import utils.ValidationAdapter;

/**
 * Text field cell editor with key validation
 */
public class DescriptionCellEditor extends AbstractCellEditor implements TableCellEditor {
    /**
     * One text field is reused for every cell this editor edits.
     */
    JComponent component = new JTextField();
    /**
     * When true, starting an edit stamps MainWindow.moveToMainScreenTime with the current time.
     */
    boolean checkBlocked=false;
    
    /**Basic Constructor that sets key validation for the text field
     * @param lim
     * @param name
     */
	public DescriptionCellEditor(int lim, String name) {
        checkBlocked=false;
        setKeyEditor(lim,name);
	}
 
    public DescriptionCellEditor(int lim, boolean chk, String name) {
        checkBlocked=chk;
        setKeyEditor(lim,name);
	}
    
        /**Sets key adapter that enables key validation upon this editor*/
	private void setKeyEditor(int lim, String name) {
		// Requires component to be a JTextComponent, which holds while it is the JTextField
		// created above.
		JTextComponent textField = (JTextComponent) component;
		ValidationAdapter adapter = new ValidationAdapter(textField,lim,name);
		textField.addKeyListener(adapter);
	}
 
        /**Gets component that will be set to table edit  the value */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int rowIndex, int vColIndex) {
 
			((JTextField) component).setText(value.toString());
                // The value must be non-null because toString is called on it. Styling is
                // reapplied on every edit.
                component.setFont(new java.awt.Font("Arial", 1, 10));
                component.setForeground(new java.awt.Color(88, 99, 105));
                component.setBorder(BorderFactory.createLineBorder(new java.awt.Color(129, 128, 128), 1));
		return component;
	}
 
      /*
       * Enables the editor for the cell.
       */
    @Override
	public boolean isCellEditable(EventObject anEvent) {
		
                // Accepts every event, so a single click starts editing. The field is re-enabled
                // here after stopCellEditing disabled it.
                component.setEnabled(true);
                if(checkBlocked) MainWindow.moveToMainScreenTime=System.currentTimeMillis();
		return true;
	}
 
    @Override
    public boolean stopCellEditing() {
        // Always reports success and leaves the field disabled until the next edit begins.
        super.stopCellEditing();
        component.setEnabled(false);
        return true;
	}

     /*
     * Gets the value of the cell after editing
     */
    @Override
   
	public Object getCellEditorValue() {
            // Returns an empty string, never null, when reading the text fails.
            String res="";
    
            
                try{
                res = ((JTextField) component).getText();
            }catch(Exception e){
                 MainWindow.log(StandardError.MARKING, e);
                 res="";
            }
                
            
            return res;
	}

 
}
