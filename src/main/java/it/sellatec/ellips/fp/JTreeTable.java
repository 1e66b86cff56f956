package it.sellatec.ellips.fp;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumn;

/**
 * Questa classe estende la classe JTable di swing mediante la definizione
 * di un modello di tabella specifico, di una gestione di rendering per ogni
 * cella e di un segmento di codice che associa i listener all'albero dei token
 */
public class JTreeTable extends JTable {

	/**
	 * costruttore della classe
	 */
	public JTreeTable(KeyManager kMan)
	{
		// Field initialisers run after super(), so kman is reset to null and then set on the next
		// line.
		super ( );
		
		kman = kMan;

		// Definisco il modello della tabella
		//
		super.setModel (new kmanTableModel(kMan));

		TableColumn column = null;
		column = getColumnModel().getColumn(0);
		column.setPreferredWidth(300);

		// Definisco il rendering della prima colonna
		//
		column.setCellRenderer(new kmanRenderer_first_col());

		column = getColumnModel().getColumn(1);
		column.setCellRenderer(new kmanRenderer_not_first_col());
		column.setPreferredWidth(400);
		
		column = getColumnModel().getColumn(2);
		column.setCellRenderer(new kmanRenderer_not_first_col());
		column.setPreferredWidth(120);

		// Associo i listener all'albero dei certificati
		//
		this.addMouseListener (new kmanMouseListener(kMan));

		// Abilito la griglia della tabella senza spaziatura
		// tra le celle
		//
		setShowGrid (true);
		// Zero spacing with the grid on, so cell borders touch.
		setIntercellSpacing (new Dimension (0, 0));

		// Definisco l'altezza delle righe della tabella
		//
		setRowHeight (20);

		// Metto la selezione dei nodi a singolo per evitare problemi di refresh
		setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		// Selecting a row selects a single whole row, because the selection mode is single.
		setRowSelectionAllowed(true);
		
		setBackground(Color.white);
		
		setFont (FPMainFrame.currentFont);

		//impostiamo il font anche per l'header dell'intestazione tabella
		this.getTableHeader().setFont(FPMainFrame.currentFont);

		//non voglio che mi cambi l'ordine delle colonne
		this.getTableHeader().setReorderingAllowed(false);
		
	}
	
	 /**
     * Metodo che effettua un refresh del contenuto della tabella
     */
    void refresh(){
    	((kmanTableModel)getModel()).refresh();
       	((kmanTableModel)getModel()).fireTableDataChanged();
    }
	
	/**
	 * Aggiorna il contenuto della tabella al cambio dello stato di login
	 */
	public void  setLogged(boolean logged){
		((kmanTableModel)getModel()).refresh();
       	((kmanTableModel)getModel()).fireTableDataChanged();
	}

	/**
	 * Restituisce il nodo alla riga indicata
	 */
	TokenNode getTokenNodeAt(int row){
		trace("[getTokenNodeAt] Getting node at "+row);
		// The row index is passed to the model unchanged.
		return ((kmanTableModel)getModel()).getTokenNode(row);
	}
	
	/**
	* Eseguito se cambia la selezione della tabella:
	* notifica il KeyManager associato.
	*/
	public void valueChanged (ListSelectionEvent evt)
	{
		trace("[valueChanged]Selection changed...");
		super.valueChanged(evt);
		// kman is assigned only after the JTable constructor has returned, so a call made before
		// that finds it null.
		if (kman != null)
			kman.selectionChanged();
	}
	
	KeyManager kman = null;
	
	/**
	* Scrive un messaggio di trace sul dispositivo di uscita
	* per il debug del programma (il messaggio e'
	* scritto con intestazione standard).
	* @param messaggio testo da scrivere
	*/
	private void trace(String messaggio)
	{
	  SaveOutput.println("[JTreeTable]"+messaggio);
	}

}
