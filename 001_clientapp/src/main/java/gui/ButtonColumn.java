package gui;

import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import ui.GradientButton;

/**
 * Столбец таблицы из кнопок: нажатие на кнопку вызывает действие,
 * в команде действия передаётся номер строки модели
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

    private final JTable table;
    private final Action action;
    private final JButton renderButton;
    private final JButton editButton;
    private Object editorValue;

    /**
     * @param table таблица
     * @param action действие кнопки
     * @param column номер столбца
     * @param approve кнопка одобрения (зелёная надпись), иначе отклонения (красная)
     */
    public ButtonColumn(JTable table, Action action, int column, boolean approve) {
        this.table = table;
        this.action = action;
        renderButton = createButton(approve);
        editButton = createButton(approve);
        editButton.addActionListener(this);
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        tableColumn.setCellRenderer(this);
        tableColumn.setCellEditor(this);
    }

    private static JButton createButton(boolean approve) {
        JButton button = new GradientButton("", null, MainWindow.lButStartCol, MainWindow.lButEndCol);
        button.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 11));
        button.setForeground(approve ? new Color(0, 128, 0) : new Color(190, 0, 0));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
        return button;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        renderButton.setText(value == null ? "" : value.toString());
        renderButton.setEnabled(table.isCellEditable(row, column));
        return renderButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editorValue = value;
        editButton.setText(value == null ? "" : value.toString());
        return editButton;
    }

    @Override
    public Object getCellEditorValue() {
        return editorValue;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int row = table.getEditingRow();
        if (row < 0) {
            return;
        }
        int modelRow = table.convertRowIndexToModel(row);
        fireEditingStopped();
        action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(modelRow)));
    }
}
