package it.sellatec.ellips.fp;

import javax.swing.tree.TreeModel;

/**
 * TreeTableModel extends TreeModel to add methods for getting
 * information about the set of columns each node in the
 * TreeTableModel may have. Each column, like a column in
 * a TableModel, has a name and a type associated with it. Each node in
 * the TreeTableModel can return a value for each of the columns and
 * set that value if isCellEditable() returns true.
 *
 */
public interface TreeTableModel extends TreeModel {

    /**
     * Ritorna il numero di colonne contenute nel modello.
     */
    public int getColumnCount();
    
	/**
	 * Ritorna il nome della colonna richiesta.
	 * 
	 * @param column la colonna richiesta.
	 */
    public String getColumnName(int column);
    
	/**
	 * Ritorna la classe della colonna richiesta.
	 * 
	 * @param column la colonna richiesta.
	 */
    public Class getColumnClass(int column);

	/**
	 * Ritorna il valore di un determinato campo all'interno della colonna.
	 * 
	 * @param node nodo richiesto.
	 * @param column la colonna richiesta.
	 */
    public Object getValueAt(Object node, int column);

	/**
	 * Ritorna vero nel caso in cui la colonna sia editabile.
	 * 
	 * @param node nodo richiesto.
	 * @param column la colonna richiesta.
	 */
    public boolean isCellEditable(Object node, int column);
    
	/**
	 * Imposta il valore di un determinato campo all'interno della colonna.
	 * 
	 * @param aValue il nuovo valore.
	 * @param node nodo richiesto.
	 * @param column la colonna richiesta.
	 */
    public void setValueAt(Object aValue, Object node, int column);
}
