package it.sellatec.ellips.fp;

import java.lang.reflect.Method;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * TreeTableModel over a tree of TreeNodes: the value of each column is read from the node by
 * calling the getter named for that column, and written with the setter of the same index.
 * The column whose class is TreeTableModel holds the tree itself and is the only editable one.
 */
public class TreeDynamicTableModel implements TreeTableModel {

    private TreeNode root;
    private String[] columnNames;
    private String[] methodNames;
    private String[] setterMethodNames;
    private Class[] classes;
    private EventListenerList listenerList = new EventListenerList();

    public TreeDynamicTableModel(TreeNode root, String[] columnNames, String[] methodNames,
            String[] setterMethodNames, Class[] classes) {
        this.root = root;
        this.columnNames = columnNames;
        this.methodNames = methodNames;
        this.setterMethodNames = setterMethodNames;
        this.classes = classes;
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        return ((TreeNode) parent).getChildAt(index);
    }

    public int getChildCount(Object parent) {
        return ((TreeNode) parent).getChildCount();
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        return ((TreeNode) parent).getIndex((TreeNode) child);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        setValueAt(newValue, path.getLastPathComponent(), 0);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    /**
     * Tells the listeners that the whole tree below root may have changed.
     */
    public void reload() {
        TreeModelEvent e = new TreeModelEvent(this, new Object[] { root });
        TreeModelListener[] listeners = listenerList.getListeners(TreeModelListener.class);
        for (int i = 0; i < listeners.length; i++)
            listeners[i].treeStructureChanged(e);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return classes[column];
    }

    /**
     * The getter's result, or null when the node has no such getter or it fails.
     */
    public Object getValueAt(Object node, int column) {
        try {
            Method method = node.getClass().getMethod(methodNames[column]);
            return method.invoke(node);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isCellEditable(Object node, int column) {
        return classes[column] == TreeTableModel.class;
    }

    /**
     * Calls the setter of the column whose parameter type accepts the value; does nothing when
     * there is none.
     */
    public void setValueAt(Object aValue, Object node, int column) {
        Method[] methods = node.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().equals(setterMethodNames[column]) || methods[i].getParameterTypes().length != 1)
                continue;
            try {
                methods[i].invoke(node, aValue);
                return;
            } catch (Exception e) {
                // another overload may take the value
            }
        }
    }
}
