/*
 * Registers a drop target on one component when constructed, and nothing else has to be kept or
 * called. Drags that do not carry a file list are refused both on entry and on drop. When a drag
 * is accepted on entry, the current border of a JComponent is saved in this object's fields and
 * replaced. dragExit and every drop path then call restoreBorder, which puts the saved border back
 * once. A successful drop is reported complete before the listener receives the files as an array.
 */
package it.sellatec.ellips.fp;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Makes a component a drop target for files. While files are dragged over it, a JComponent shows
 * the given border; the dropped files are handed to the listener.
 */
public class FileDrop
{
  /**
   * Receives the files dropped on the component.
   */
  public static interface Listener
  {
    public abstract void filesDropped(File[] files);
  }

  /**
   * Border that was in place before the drag. It may itself be null, so borderChanged, not a null
   * check, marks that a swap is pending.
   */
  private Border normalBorder;
  private boolean borderChanged;

  public FileDrop(final Component c, final Border dragBorder, final Listener listener)
  {
    // The DropTarget constructor installs itself on the component, so the new object needs no
    // reference here.
    new DropTarget(c, new DropTargetAdapter()
    {
      public void dragEnter(DropTargetDragEvent evt)
      {
        if (!evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
        {
          evt.rejectDrag();
          return;
        }
        evt.acceptDrag(DnDConstants.ACTION_COPY);
        if (c instanceof JComponent && dragBorder != null)
        {
          normalBorder = ((JComponent) c).getBorder();
          ((JComponent) c).setBorder(dragBorder);
          borderChanged = true;
        }
      }

      public void dragExit(DropTargetEvent evt)
      {
        restoreBorder(c);
      }

      public void drop(DropTargetDropEvent evt)
      {
        try
        {
          if (!evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
          {
            evt.rejectDrop();
            return;
          }
          evt.acceptDrop(DnDConstants.ACTION_COPY);
          List<?> list = (List<?>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          File[] files = list.toArray(new File[list.size()]);
          evt.dropComplete(true);
          if (listener != null)
            listener.filesDropped(files);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          evt.dropComplete(false);
        }
        finally
        {
          // Runs for rejected, failed and successful drops alike, so the border is always given
          // back.
          restoreBorder(c);
        }
      }
    });
  }

  private void restoreBorder(Component c)
  {
    if (c instanceof JComponent && borderChanged)
    {
      ((JComponent) c).setBorder(normalBorder);
      normalBorder = null;
      borderChanged = false;
    }
  }
}
