/*
 * Callbacks that connect an application update run to the main window. The constructor disables
 * the frame's menus and buttons, and each ending path turns them back on: a declined confirmation,
 * no update needed, a failure, or a cancel noticed while polling progress. A successful run
 * instead exits the JVM. Both the no-update and success paths store the current time as the last
 * update in the init file. Progress goes through one ProgressMonitor that startProgress creates,
 * showProgress moves and stopProgress closes.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.update.UpdateListener;
import it.sellatec.utils.ProxyCredDialog;

import java.text.SimpleDateFormat;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class FPUpdateListener implements UpdateListener
{
   JFrame frame = null;
   ProgressMonitor pbar = null;
   
   /**
    * Read after the proxy dialog returns; no code in this class sets it, so it changes only when
    * outside code writes this public field.
    */
   public boolean canceled_by_user=false;
   
   /**
    * The frame must be an FPMainFrame: it is cast here and in most callbacks, and any other JFrame
    * causes a ClassCastException.
    */
   public FPUpdateListener(JFrame frame)
   {
      this.frame=frame;
      ((FPMainFrame)this.frame).setEnableMenusAndButton(false);
   }
   
   public String[] askProxyCredentials()
   {
	   trace("askProxyCredentials ...");
	   String[] proxyCreds = null;

	   // The dialog is handed this listener, which gives it a way to reach the public cancel flag.
	   ProxyCredDialog proxyCred = new ProxyCredDialog(null,this);
	   
	   proxyCred.setVisible(true);
	   
	   // If not cancelled, the credentials are read back from the configuration rather than taken
	   // from the dialog, and the password goes through SettingsProxy.getClearPassword for the
	   // PROXY_PWD key.
	   if(!canceled_by_user)
	   {
		   trace("[communicate] setProxyCredentials .... ");
		   String  proxyuser = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER);
		   String  userdomain= FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USERDOMAIN,null);
		   String  proxypwd  = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD,true);
		
		   // The result is user then password; it is null when the user cancelled.
		   proxyCreds = new String[2];
		   proxyCreds[0]=proxyuser;
		   proxyCreds[1]=proxypwd;
	   }
	   return proxyCreds;
   }
   
   public boolean confirmUpdate(String availVer,String Date)
   {
      // The text is the localized "available version" string, a space, the version, then " (date)"
      // only when a date is given, then the question; with date null the parenthesis is left out
      // entirely.
      int ret = Utils.showOptionDialog(frame,
                                 FPMainFrame.dictionary.getString("UpdateListener.avail.ver.msg")+
                                 " "+
                                 availVer+
                                 (Date!=null ? " ("+Date+")" : "")+
                                 FPMainFrame.dictionary.getString("UpdateListener.confirm.msg"),
                                 FPMainFrame.dictionary.getString("UpdateListener.confirm.title"),
                                 JOptionPane.YES_NO_OPTION,
                                 JOptionPane.QUESTION_MESSAGE,
                                 null,null,null);
      // Any answer other than YES_OPTION counts as a refusal; the frame is re-enabled and the
      // update is not installed.
      if(ret != JOptionPane.YES_OPTION)
      {
         ((FPMainFrame)frame).setEnableMenusAndButton(true);
         return false;
      }
      ((FPMainFrame)frame).appendToMsgArea(FPMainFrame.dictionary.getString("UpdateListener.avail.ver.msg")+
                                           " "+
                                           availVer+
                                           (Date!=null ? " ("+Date+")" : "")+
                                           FPMainFrame.dictionary.getString("UpdateListener.install.in.progress"));
   
      return true;
   }
   
   public void noNeedUpdate(String availVer,String Date)
   {
         JOptionPane.showMessageDialog(frame,
                                       FPMainFrame.dictionary.getString("UpdateListener.avail.ver.msg")+
                                       " "+
                                       availVer+
                                       (Date!=null ? " ("+Date+")" : "")+
                                       FPMainFrame.dictionary.getString("UpdateListener.no.need.update"),
                                       FPMainFrame.dictionary.getString("UpdateFPDialog.Title.text"),
                                       JOptionPane.PLAIN_MESSAGE);
      // The check time is recorded even though nothing was installed, and only after the user has
      // dismissed the message.
      saveTodaysUpdate();
      ((FPMainFrame)frame).setEnableMenusAndButton(true);
   }
   
   public void showBeforeMessage(String msg)
   {
      JOptionPane.showMessageDialog(frame,
                                    msg,
                                    FPMainFrame.dictionary.getString("UpdateFPDialog.Title.text"),
                                    JOptionPane.PLAIN_MESSAGE);
   }
   
   public void showAfterMessage(String msg)
   {
      JOptionPane.showMessageDialog(frame,
                                    msg,
                                    FPMainFrame.dictionary.getString("UpdateFPDialog.Title.text"),
                                    JOptionPane.PLAIN_MESSAGE);
   }
   
   public void unsuccessfullyTerminated(Exception e)
   {
      // The stack trace is printed whether or not logging is active, and the frame is re-enabled
      // only after the warning dialog closes.
      e.printStackTrace();
      ((FPMainFrame)frame).appendToMsgArea(FPMainFrame.dictionary.getString("UpdateListener.exception")+
                                           " "+
                                           e.getMessage());
      JOptionPane.showMessageDialog(frame,
                                          (FPMainFrame.dictionary.getString("UpdateListener.exception")+
                                           " "+
                                           e.getMessage()),
                                          FPMainFrame.dictionary.getString("UpdateFPDialog.Title.text"),
                                          JOptionPane.WARNING_MESSAGE);
      ((FPMainFrame)frame).setEnableMenusAndButton(true);
   }
   
   public void successfullyTerminated()
   {
      // The time is saved before the success message, because System.exit below ends the process
      // and the menus are never re-enabled.
      saveTodaysUpdate();
      
      ((FPMainFrame)frame).appendToMsgArea(FPMainFrame.dictionary.getString("UpdateListener.ok.end"));
     
      
      JOptionPane.showMessageDialog(frame,
    		  						FPMainFrame.dictionary.getString("UpdateListener.ok.end"),
                                    FPMainFrame.dictionary.getString("UpdateFPDialog.Title.text"),
                                    JOptionPane.PLAIN_MESSAGE);
      System.exit(0);
   }
   
   private void saveTodaysUpdate()
   {
      java.util.Date thisUpdateDate = new java.util.Date();
      // The 14-digit pattern runs from year down to seconds, so comparing two stored values as
      // strings matches their order in time.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      String thisUpdate = sdf.format(thisUpdateDate);
      FPMainFrame.cfg.setInitElement(FPConfigFile.FP_APP_LAST_UPDATE,thisUpdate);
      //save on disk
      if(!FPMainFrame.cfg.saveInitFile()) // ERROR
      {
         // A failed save only produces a warning; the update flow continues regardless.
         JOptionPane.showMessageDialog(frame,
                                       FPMainFrame.dictionary.getString("MainFrame.SaveCfg.Message"),
                                       FPMainFrame.dictionary.getString("MainFrame.SaveCfg.title"),
                                       JOptionPane.WARNING_MESSAGE);
      }
   }
   
   public boolean isProgressCanceled()
   {
	   // Returns true only when a monitor exists and its cancel was pressed; it then reports the
	   // cancellation and re-enables the frame. Before any startProgress it always returns false.
	   if (pbar!=null && pbar.isCanceled()){
		   ((FPMainFrame)frame).appendToMsgArea(FPMainFrame.dictionary.getString("UpdateListener.user.interrupted")); 
		   JOptionPane.showMessageDialog(frame,
                                          FPMainFrame.dictionary.getString("UpdateListener.user.interrupted"),
                                          FPMainFrame.dictionary.getString("UpdateFPDialog.Title.text"),
                                          JOptionPane.WARNING_MESSAGE);
		   ((FPMainFrame)frame).setEnableMenusAndButton(true);
		   return true;
	   }
	   else
		   return false;
   }
   
   public void startProgress(int operation, boolean canCancel)
   {
	   String note = null;
	   // Code 0 means download and 1 means copy. Any other code returns without creating a
	   // monitor, so pbar keeps its previous value, which may be null.
	   switch (operation) {
		case 0:
			note = ((FPMainFrame)frame).dictionary.getString("UpdateListener.download.in.progress");
			break;
		case 1:
			note = ((FPMainFrame)frame).dictionary.getString("UpdateListener.copy.in.progress");
			break;
		default:
			return;
		}
	   
	   pbar=new ProgressMonitor(frame,
               null, 
               note,
               0,
               100);
       // With both delays at zero the monitor shows at once, without waiting for ProgressMonitor's
       // default decision and popup times.
       pbar.setMillisToDecideToPopup(0);
       pbar.setMillisToPopup(0);
       pbar.setProgress(0);
       // When cancelling is not allowed, the code reaches the monitor's JDialog through its
       // accessible parent, ignores the window close button and removes the option buttons so no
       // Cancel appears. It assumes the first content component is the JOptionPane.
       if(!canCancel){
    	   JDialog dialog = ((JDialog)(pbar.getAccessibleContext().getAccessibleParent()));
           trace("dialog is ... " + (dialog==null?"null":"not null"));
           dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
           JOptionPane pane = (JOptionPane)dialog.getContentPane().getComponent(0);
           pane.setOptions(new Object[]{});
       }
       
   }
   
   public void showProgress(int n,int tot)
   {
	   // The division is done in int and then widened, so the result is truncated: n=1, tot=3
	   // gives 33. tot=0 throws ArithmeticException, n above Integer.MAX_VALUE/100 overflows, and
	   // pbar must already exist from startProgress.
	   double progrVal = (n*100)/tot;
	   pbar.setProgress(new Double(progrVal).intValue());
   }
   
   public void stopProgress()
   {
	   // Safe to call even when startProgress never created a monitor.
	   if (pbar!=null)
		   pbar.close();
   }
   
   private void trace(String msg) {
		SaveOutput.println("[FPUpdateListener] " + msg);
   }

}
