/*
 * Key listener that rejects typed or pasted input for a text component when a character fails the
 * mask or the text would exceed the limit.
 */
package utils;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.text.JTextComponent;

public class ValidationAdapter extends KeyAdapter {
	
	String mask;
	JTextComponent component;
	int limit;
	
	/**
	 * A negative limit disables the length check; mask is passed unchanged to
	 * Validation.isBadCharacter.
	 */
	public ValidationAdapter(JTextComponent component, int limit, String mask){
		this.component= component;
		this.limit= limit;
		this.mask= mask;
	}
	
	@Override
	public void keyTyped(KeyEvent evt) {
		consumeIllegalInput(evt);
	}
	
	/**
	 * Filtering also on key presses lets Ctrl+V be caught, since its key code is only known there.
	 */
	@Override
	public void keyPressed(KeyEvent evt) {
		consumeIllegalInput(evt);
	}
	
	private void consumeIllegalInput(KeyEvent evt){
		if(component!= null) {
			// Ctrl with Z, A, X or C is never blocked because these cannot add text.
			if(!evt.isControlDown() || (evt.getKeyCode()!= KeyEvent.VK_Z &&
										evt.getKeyCode()!= KeyEvent.VK_A &&
										evt.getKeyCode()!= KeyEvent.VK_X &&
										evt.getKeyCode()!= KeyEvent.VK_C)) {
				String value= component.getText();
				int valueLen= value==null? 0: value.length();
				String selected= component.getSelectedText();
				// Selected text would be replaced, so its length is not counted; e.g. limit 5,
				// text "abc" with "b" selected gives 2, and pasting "xyz" makes 5, still allowed.
				valueLen-= selected==null? 0: selected.length();
				if(evt.isControlDown() && evt.getKeyCode()== KeyEvent.VK_V) {
					try {
						String val= Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor).toString();
						boolean bad= false;
						for(char c: val.toCharArray())
							bad|= Validation.isBadCharacter(c, mask);
						if(bad || (valueLen+val.length()> limit && limit>= 0))
							evt.consume();
					} catch (IOException | UnsupportedFlavorException ignore) { }
				} else if(!evt.isActionKey() && !evt.isControlDown() &&!(evt.getKeyCode()== KeyEvent.VK_BACK_SPACE) && !(evt.getKeyCode()== KeyEvent.VK_DELETE)) {
					if(Validation.isBadCharacter(evt.getKeyChar(), mask) || (valueLen>= limit && limit>= 0)) // a negative limit allows unlimited input
						evt.consume();
				} 
			}
		}
	}
}
