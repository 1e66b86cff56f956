/*
 * Shows the progress of a root-certificate update running on its own thread. startUpdate starts a
 * thread for the RootUpdater and a SwingWorker Task. The Task polls the updater's progress file,
 * whose first line is a percentage and second line the current operation, and sets its progress
 * property. propertyChange turns each change into a bar value and a log line. m_CurOperation is
 * written by the worker thread and read on the event thread. When the Task finishes, done stops
 * the updater thread and hides the panel and dialog. The update begins either on the "start"
 * action command or at once from DisplayDialog when bNoAsk is set.
 */
package it.sellatec.ellips.fp;

import it.sellatec.vol.RootUpdater;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Panel showing the progress of a root certificates update,
 * read from the progress file written by the updater.
 */

public class RootUpdaterProgressBar extends JPanel implements ActionListener, PropertyChangeListener
{
	private JProgressBar m_ProgressBar = null;
    private JTextArea 	 m_TaskOutput = null;
	private JLabel       m_LabelInfo  = null;
	private Thread   	 m_RootUpdaterThread = null;
    private Task 	 	 m_Task = null;
    private String 		 m_CurOperation = "";
    private JDialog      m_Dialog   = null;

    protected RootUpdater m_RootUpdater = null;
    protected boolean 	  m_bCanceled = false;
    protected boolean 	  m_bNoAsk = false;
    protected boolean 	  m_bModal = false;

    /**
     * Background poller. Its progress property, from 0 to 100, drives the panel through
     * propertyChange.
     */
    class Task extends javax.swing.SwingWorker<Void, Void>
    {
        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground()
        {
            if (m_RootUpdater == null)
            {
            	return null;
            }

            Random random = new Random();
            int progress = 0;

            //Initialize progress property.

            if (m_RootUpdater.GetProgressFile().exists() == true)
            {
            	// A leftover file from an earlier run is removed so its old percentage is not read
            	// as the current state.
            	m_RootUpdater.GetProgressFile().delete();
            }

            setProgress(0);

            // Polling ends once the file reports 100 or more, or when the updater turns progress
            // reporting off.
            while (progress < 100 && m_RootUpdater.IsProgressEnabled() == true)
            {
                if (m_RootUpdater.GetProgressFile().exists() == false)
                {
                	continue;
                }

                List<String> data = new ArrayList<>();
				try
				{
					data = Files.readAllLines(m_RootUpdater.GetProgressFile().toPath());
				}
				catch (IOException ex)
				{
					ArubaSignLogger.get().info(ex.getMessage(), ex);
                	continue;
				}
				// A file with fewer than two lines is treated as not fully written yet and is read
				// again on the next pass.
				if(data.size() < 2) {
                	continue;
                }

				// A non-numeric first line throws NumberFormatException, which ends
				// doInBackground; SwingWorker still calls done afterwards.
				progress =Integer.parseInt(data.get(0));
				// Stored before setProgress so the listener, formatting its log line, sees the
				// operation that matches the new percentage.
				m_CurOperation = data.get(1);

                // Clamped for the bar, for example a file value of 120 shows 100. The loop then
                // exits because 120 is not below 100.
                setProgress(Math.min(progress, 100));

                try
                {
					Thread.sleep(100);		//Wait 100 millis between updates.
				}
                catch (InterruptedException ex)
                {
					ArubaSignLogger.get().info(ex.getMessage(), ex);
				}
            }

            return null;
        }

        /*
         * Executed in event dispatching thread
         */
        @Override
        public void done()
        {
            try
            {
            	// The updater thread is halted and joined before the UI is torn down, so nothing
            	// is still updating when the dialog is disposed.
            	m_RootUpdaterThread.stop();
            	m_RootUpdaterThread.join();
            }
            catch (InterruptedException ex) {
				ArubaSignLogger.get().info(ex.getMessage(), ex);
			}

            setCursor(null); //turn off the wait cursor
            m_TaskOutput.append("Done!\n");
            // The dialog exists only when the panel was shown through DisplayDialog.
            RootUpdaterProgressBar.this.setVisible(false);
            if (m_Dialog != null)
            {
            	m_Dialog.setVisible(false);
            	m_Dialog.dispose();
            }
        }
    }

    /**
     * bNoAsk makes DisplayDialog start the update without waiting for a "start" command. bModal
     * sets the dialog's modality.
     */
    public RootUpdaterProgressBar (RootUpdater rootUpdater, boolean bNoAsk, boolean bModal)
    {
		super(new BorderLayout());

		m_RootUpdater = rootUpdater;

		m_ProgressBar = new JProgressBar(0, 100);
        m_ProgressBar.setValue(0);
        m_ProgressBar.setStringPainted(true);

        m_TaskOutput = new JTextArea(5, 20);
        m_TaskOutput.setMargin(new Insets(5,5,5,5));
        m_TaskOutput.setEditable(false);

        m_LabelInfo = new JLabel(FPMainFrame.dictionary.getString("rootUpdater.info1"));

        add(m_ProgressBar, BorderLayout.NORTH);
        add(new JScrollPane(m_TaskOutput), BorderLayout.CENTER);
        // Container.add returns the component it was given, so the label itself, not the wrapping
        // panel, is placed at PAGE_END.
        add (new JPanel().add(m_LabelInfo), BorderLayout.PAGE_END);

        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        m_bNoAsk = bNoAsk;
        m_bModal = bModal;
    }

    /**
     * Handles the start and cancel commands.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        if (m_RootUpdater == null)
        {
        	return;
        }

        String command = evt.getActionCommand();

        if (command.equals("start") == true)
        {
        	startUpdate();
        }
        else if (command.equals("cancel") == true)
        {
        	// Cancelling calls done directly, which stops the updater thread and hides the dialog.
        	// If nothing was started, only the flag is set, and IsCanceled reports it.
        	if (m_Task != null)
        	{
        		m_Task.done();
        	}
        	m_bCanceled = true;
        }
    }

    /**
     * Invoked to start root update
     */
    private void startUpdate()
    {
    	m_LabelInfo.setText(FPMainFrame.dictionary.getString("rootUpdater.info2"));
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	// The updater runs as a Runnable on a separate thread, while the Task only watches its
    	// progress file.
    	m_RootUpdaterThread = new Thread(m_RootUpdater);
    	m_RootUpdaterThread.start();
    	m_Task = new Task();
    	// The listener is registered before execute so that no early progress event is missed.
    	m_Task.addPropertyChangeListener(this);
    	m_Task.execute();
    }

    public boolean IsCanceled()
    {
    	return m_bCanceled;
    }

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Only progress events update the display. For example, progress 40 with operation "X"
        // appends "[40%] X".
        if ("progress" == evt.getPropertyName())
        {
            int progress = (Integer) evt.getNewValue();
            m_ProgressBar.setValue(progress);

            m_TaskOutput.append(String.format("[%d%%] %s\n", m_Task.getProgress() ,m_CurOperation));
        }
    }

    /*
     * Remove min max buttons and close button
     */
    protected void RemoveMinMaxClose(Component comp)
    {
    	// Recursively walks the component tree and removes each AbstractButton from its parent.
    	// Buttons are also Containers, so their children are visited too.
    	if (comp instanceof AbstractButton)
    	{
    		comp.getParent().remove(comp);
    	}

    	if (comp instanceof Container)
     	{
            Component[] comps = ((Container)comp).getComponents();
            for (int x = 0, y = comps.length; x < y; x++)
            {
            	RemoveMinMaxClose(comps[x]);
            }
    	}

    }

    public void DisplayDialog()
    {
    	// The frame acts only as the dialog's owner. Adding this panel to the dialog below moves
    	// it out of the frame's content pane, since a component has one parent.
    	JFrame frame = new JFrame(FPMainFrame.dictionary.getString("rootUpdater.title"));
    	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		ImageIcon imgIcon = new ImageIcon(getClass().getResource("/images/applicazione-32.png"));
	        if(imgIcon != null)
	        	frame.setIconImage(imgIcon.getImage());

        setOpaque(true); //content panes must be opaque
        frame.setContentPane(this);

        m_Dialog = new JDialog(frame, FPMainFrame.dictionary.getString("rootUpdater.title"), m_bModal);
		m_Dialog.setLocationRelativeTo(null);
		m_Dialog.setAlwaysOnTop(true);
		m_Dialog.getContentPane().add(this);
		m_Dialog.setDefaultCloseOperation (JDialog.DO_NOTHING_ON_CLOSE);
		m_Dialog.pack();
		// Started before setVisible, because for a modal dialog setVisible(true) blocks the caller
		// until the dialog is hidden.
		if (m_bNoAsk == true)
		{
			startUpdate();
		}
		m_Dialog.setVisible(true);
    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    public static void createAndShowGUI(RootUpdater rootUpdater)
    {
        //Create and set up the window.
        JFrame frame = new JFrame(FPMainFrame.dictionary.getString("rootUpdater.title"));
        // Standalone window: closing it ends the application.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Create and set up the content pane.
        JComponent newContentPane = new RootUpdaterProgressBar(rootUpdater, false, false);
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args)
    {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable()
        {
        	@Override
            public void run()
            {
                // With a null updater, actionPerformed returns at once, so the window opens but no
                // update can run.
                createAndShowGUI(null);
            }
        });
    }
}
