package it.sellatec.ellips.fp;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Thread per la cancellazione dei file: il contenuto viene sovrascritto
 * con dati casuali prima della rimozione.
 */
public class DataEraser extends FPWorker
{
  /** Dialog da cui è partita l'operazione */
  VerifyDialog parentDialog;
  /** Pannello della finestra principale da cui è partita l'operazione */
  VerifySignList parent;
  /** Nome del file da cancellare */
  String fileName = null;
  // Tipi di operazioni gestiti:
  private final int PREPARE_EXEC  = 1;
  private final int ASK_OVERWRITE = 2;
  private final int ALERT_EXEC    = 3;
  private final int STOP_EXEC     = 4;

    /** Indica se l'operazione è stata interrotta per un errore */
    private boolean abort_operation=false;
    /** Memorizza l'eventuale messaggio di errore */
    private String errMsg=null;
    /** tmp files to delete */
    private Vector<String> tmpToDelete = null;
    
    
  /** Funzione principale che implementa la logica di Thread
   * che nel nostro caso è la logica della cancellazione dei file
   */
  protected void doWork()
  {
    // Operazioni da svolgere prima della cancellazione

    execute(PREPARE_EXEC);
    // PREPARE_EXEC is sent before any file check, so the timer starts even when no file name was
    // given.
    try
    {
		
			trace("[doWork] File  name: " +fileName);
			if (fileName != null && fileName.length() > 0)
			{
				File file = new File(fileName);
				performErase(file);
			}
			else
			{
				// The error is left null, so stopWork hides the dialog with no message. Temporary
				// files are not erased in this case.
				trace("[doWork] No filename specified");
                abort_operation = true;
                execute(STOP_EXEC);
                return;
			}
			
			// Temporary files are erased only after the main file. An exception thrown outside
			// performErase's own catch skips the files that remain.
			if(tmpToDelete != null && !tmpToDelete.isEmpty())
			{
					for(int i=0; i< tmpToDelete.size(); i++)
					{
							if(tmpToDelete.get(i) != null && tmpToDelete.get(i).length() > 0)
							{
									trace("[doWork] File  name: " +tmpToDelete.get(i));
									File file = new File(tmpToDelete.get(i));
									performErase(file);
							}
					}
			}
 	}
	catch (Exception e)
	{
			trace("[doWork] Erasing exception: " +e.getMessage());
			abort_operation = true;
			errMsg= e.getMessage();
			execute(STOP_EXEC);
			return;
	}

   // Termina l'operazione
   execute(STOP_EXEC);
    
  } // end doWork()
  
private void  performErase(File file)
{
	if(file.exists())
	{
			trace("[doWork] File  present");
			// Up to 8 overwrite attempts. Each failure shows an alert, so the user can see as many
			// as 8 dialogs for one file.
			int max = 8;
			// Fino a max tentativi di sovrascrittura del file
			for (int i = 0; i < max; i++)
			{
				RandomAccessFile raf = null;
				try
				{
					long length = file.length();
	
					// Sovrascrittura del file con dati casuali:
					SecureRandom random = new SecureRandom();
	
					// "rws" makes every write go to the storage device together with file
					// metadata, before the call returns.
					raf = new RandomAccessFile(file, "rws");
	
					raf.seek(0);
					long pos = raf.getFilePointer();
	
					byte[] data = new byte[4096];
					// Writes whole 4096-byte blocks, so the file can grow to the next multiple of
					// 4096. For example, a 5000-byte file gets two writes and ends at 8192 bytes.
					// A zero-length file gets no writes.
					while(pos<length)
					{
							random.nextBytes(data);
							raf.write(data);
							pos += data.length;
					}
					raf.close();
					// A later success clears errors from earlier attempts. Because the flags are
					// shared, the last file processed decides the outcome reported by stopWork.
					abort_operation = false;
					errMsg= null;
					// Setting i to max ends the retry loop after one success.
					i = max;
				} 
				catch (Exception e)
				{
					trace("[doWork] File access exception: " +e.getMessage());
					abort_operation = true;
					errMsg= e.getMessage();
					if (raf != null)
					{
						try { raf.close(); } catch (Exception ce) { trace("[doWork] File close exception: " +ce.getMessage()); }
					}
					execute(ALERT_EXEC);
				}
			}

			// Deletion is tried even when every overwrite attempt failed. If it fails, the file is
			// removed when the JVM exits.
			if(!file.delete())
			{
					trace("[doWork] Erasing done. Deleteonexit.");
					file.deleteOnExit();
			}
			else
					trace("[doWork] Erasing and delete done.");

			// Operazioni da svolgere dopo l'erasing
			trace("[doWork] File erased");
    }
 }


    /** Ferma il worker-thread e stampa il messaggio di operazione terminata */
    private void stopWork()
    {
		parentDialog.getTimer().stop();
		parentDialog.resetProgressBar();
       	parentDialog.setOperation("");
        // Controlla se l'operazione è andata a buon fine 
        if(abort_operation)
        { // errore nell'operazione
          // With no stored error text, the dialog is closed without a warning.
          if (errMsg!=null)
            { JOptionPane.showMessageDialog(parentDialog
                      ,(errMsg)
                      ,FPMainFrame.dictionary.getString("DataEraser.Erasing.error")
                      ,JOptionPane.WARNING_MESSAGE);
            }
            parentDialog.setVisible(false);
		}
		else
		{ // operazione ok
				parentDialog.setVisible(false);
		}
        parent.setEnabled(true);
    }



  /** Funzioni da svolgere nell'ambito dell'Event Dispatching Thread
   * come l'aggiornamento dell'interfaccia grafica di Swing
   */
  protected void swingFunctions()
  {
        // Switch:
        switch(execType)
        {
              case PREPARE_EXEC:
                            // Operazioni relative prima della cancellazione
                            trace("[swingFunctions]Executing PREPARE_EXEC...");
                            if (!parentDialog.getTimer().isRunning())
																parentDialog.getTimer().start();
																	
                            parentDialog.setOperation(FPMainFrame.dictionary.getString("DataEraser.Erasing.msg"));
                            
                            trace("[swingFunctions]PREPARE_EXEC Done.");
                            break;

              case ALERT_EXEC:
                            // errore nell'accesso al file da cancellare
                            JOptionPane.showMessageDialog(parentDialog, (errMsg+FPMainFrame.dictionary.getString("DataEraser.Erasing.alert")),FPMainFrame.dictionary.getString("DataEraser.Erasing.error"), JOptionPane.WARNING_MESSAGE);             
                            break;
                
                case STOP_EXEC:
                            // Operazioni relative alla fine della cancellazione
                            stopWork();
                            break;
        }
    }


  /** Costruttore
   *
   * @param parentDialog dialog da cui è partita l'operazione
   * @param parent pannello della finestra principale
   * @param fileName file da cancellare
   * @param tmpToDelete file temporanei da cancellare
   */
  public DataEraser(VerifyDialog parentDialog, VerifySignList parent, String fileName, Vector<String> tmpToDelete)
  {
    super();
    this.parentDialog=parentDialog;
    this.parent=parent;
    this.fileName = fileName;
		this.tmpToDelete = tmpToDelete;
  }
    
    /** Procedura di trace usata internamente alla classe
     *  @param msg Messaggio da stampare
     */
    private void trace(String msg)
    {
        SaveOutput.println("[DataEraser]"+msg);
    }

}
