/*
 * Holds one file listed for signing with its absolute path, a size label, a type description read
 * through a JFileChooser, and an env object the caller passes through unchanged. toString returns
 * the path, so the entry displays as its path.
 */
package it.sellatec.ellips.fp;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class FileToSignEntry
{
   private File f;
   private String fileName;
   String lenKB=null;
   String type=null;
   private Object env=null;

   public FileToSignEntry(File file, Object env)
   {
       f=file;
       this.env=env;
       fileName=f.getAbsolutePath();
       setLenType(file);
   }

   public String toString()
   {
       return getFileName();
   }

   public String getFileName()
   {
       return fileName;
   }

   public String getDimension()
   {
       return lenKB;
   }

   public String getType()
   {
       return type;
   }
   

   public Object getEnv()
   {
       return env;
   }


   protected void setLenType(File file)
   {
       // Integer division and then one more: 0 bytes gives "1  KB", 1023 bytes gives 1 and 2048
       // bytes gives 3.
       long size=file.length()/1024;
       size++;
       lenKB=""+size+"  KB";
		LookAndFeel previousLF = null;
		previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser();
		try 
		{
			// When the Nimbus flag is set, the look and feel is Nimbus only while the type
			// description is read. The previous look and feel is restored afterwards, so the rest
			// of the interface keeps its look.
			if(FPMainFrame.bForceFileChooserNimbus)
			{
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName()); 
				FileProtector.refreshUI(fd,false);
			}
		} 
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) 
		{ 
		}
       
		type=fd.getTypeDescription(file);
		
		try
		{
			if(FPMainFrame.bForceFileChooserNimbus)
			{
				UIManager.setLookAndFeel(previousLF);
			}
		} 
		catch (UnsupportedLookAndFeelException e) 
		{ 
		}
   }
   
   private void trace(String msg)
   {
		SaveOutput.println("[FileToSignEntry]"+msg);
   }
}
