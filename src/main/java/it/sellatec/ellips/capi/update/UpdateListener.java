package it.sellatec.ellips.capi.update;

/**
 * Interfaccia per visualizzare le informazioni relative agli aggiornamenti
 */
public interface UpdateListener
{
  public static final int DownloadResOperation = 0;
  public static final int CopyResOperation = 1;

  /** Metodo chiamato prima di effettuare l'aggiornamento.
   * @param message messaggio informativo.
   */
  public void showBeforeMessage(String message);


  /** Metodo chiamato dopo aver effettuato l'aggiornamento.
   * @param message messaggio informativo
   */
  public void showAfterMessage(String message);


  /** Mostra un messaggio di conferma per continuare con l'aggiornamento.
   * @param filename nome del file da scaricare
   * @param size dimensione del file da scaricare
   * @return true se si vuole continuare, false altrimenti
   */
  public boolean confirmUpdate(String filename, String size);


  /** Metodo chiamato se la versione installata è già aggiornata (non si fa
   * alcun aggiornamento).
   * @param oldVersion versione installata
   * @param newVersion versione disponibile
   */
  public void noNeedUpdate(String oldVersion, String newVersion);


  /** Metodo chiamato all'inizio dell'operazione di aggiornamento
   * @param maxValue valore massimo della barra di progresso
   * @param indeterminated true se i valori non sono certi
   */
  public void startProgress(int maxValue, boolean indeterminated);


  /** Metodo chiamato per visualizzare lo stato di avanzamento
   * @param actual valore corrente
   * @param max valore massimo
   */
  public void showProgress(int actual, int max);


  /** Metodo chiamato quando barra di scorrimento di progresso deve essere terminata
   */
  public void stopProgress();


  /** Indica se l'utente ha cliccato sul tasto per interrompere l'operazione
   * di aggiornamento
   * @return true se l'operazione e' stata interrotta
   */
  public boolean isProgressCanceled();


  /** Metodo chiamato quando l'aggiornamento si e' concluso con successo
   */
  public void successfullyTerminated();


  /** Metodo chiamato quando l'aggiornamento e' stato interrotto
   */
  public void unsuccessfullyTerminated(Exception e);


  /** Metodo chiamato quando per accedere a Internet si deve passare
   * attraverso un proxy che richiede l'autenticazione.
   */
  public String[] askProxyCredentials();

}
