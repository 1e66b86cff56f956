package it.sellatec.ellips.fp.validation;

/*
 * Interfaccia notificata al cambio di selezione.
 */
public interface SelectionDialog
{
    /**
     * Implementations are handed to the table models and get this call when the selection changes.
     */
    public void selectionChanged();

    
}
