/*
 * Shows the server sections of the shared FPMainFrame.ldapdb as a sorted, single-selection list
 * with add, edit, delete and close buttons. Add and edit open LdapServerPropDialog; delete asks
 * for confirmation, removes the section and saves the file. Every action ends with populate, which
 * rebuilds the list from ldapdb and tries to keep the same server selected. Under the
 * PROFILE_BANCAITALIA build profile, servers whose group is "bdi" are shown with a "(*) " prefix,
 * and getSelectedServer strips it so callers get plain section names.
 */
package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class LdapMgrDialog extends EscapeDialog {
    GridBagLayout gridBagLayoutGeneral = new GridBagLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel jPanelButton = new JPanel();
    GridLayout gridLayoutButton = new GridLayout();

    JButton addButton = new JButton();
    JButton delButton = new JButton();
    JButton editButton = new JButton();
    JButton exitButton = new JButton();
    JList serversList = new JList();
    /**
     * Holds the display strings, possibly prefixed, in the same order as the sorted section names,
     * so a list index also indexes that name array.
     */
    DefaultListModel serversListModel = new DefaultListModel();

    public LdapMgrDialog(JFrame parent) {
        super(parent, "" , true);
        jbInit();
        populate();
    }

    private void jbInit() {
        setTitle(FPMainFrame.dictionary.getString("LdapMgrDialog.Title"));
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setResizable(false);

        serversList.setModel(serversListModel);
        serversList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serversList.setFixedCellWidth(180);
        serversList.setFont(FPMainFrame.currentFont);
        // A double-click opens the editor for the selected server, but only when the list has
        // entries.
        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2)
                    if (serversList.getModel().getSize() > 0)
                        modifyServer();
            }
        };
        serversList.addMouseListener(mouseListener);

        getContentPane().setLayout(gridBagLayoutGeneral);
        jPanelButton.setLayout(gridLayoutButton);
        // Four rows stack the buttons vertically with 8 pixels between them.
        gridLayoutButton.setRows(4);
        gridLayoutButton.setVgap(8);
        addButton.setText(FPMainFrame.dictionary.getString("LdapMgrDialog.addButton.label"));
        addButton.setFont(FPMainFrame.currentFont);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addServer();
            }
        });

        editButton.setText(FPMainFrame.dictionary.getString("LdapMgrDialog.editButton.label"));
        editButton.setFont(FPMainFrame.currentFont);
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                modifyServer();
            }
        });
        delButton.setText(FPMainFrame.dictionary.getString("LdapMgrDialog.delButton.label"));
        delButton.setFont(FPMainFrame.currentFont);
        delButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteServer();
            }
        });
        exitButton.setText(FPMainFrame.dictionary.getString("LdapMgrDialog.exitButton.label"));
        exitButton.setFont(FPMainFrame.currentFont);
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        jScrollPane1.getViewport().add(serversList, null);
        jPanelButton.add(addButton);
        jPanelButton.add(editButton);
        jPanelButton.add(delButton);
        jPanelButton.add(exitButton);

        // The list sits in column 0 with large weights and fills both ways, so extra space goes to
        // it; the button column only fills horizontally.
        getContentPane().add(jScrollPane1,
                new GridBagConstraints(0, 0, 1, 1, 100.0, 100.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 8, 0), 0, 0));
        getContentPane().add(jPanelButton,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 8, 8), 0, 0));

        populate();
    }

    private void populate() {
        try {

            // The selected name is read before clear() empties the model and loses the selection.
            // getSelectedServer strips the prefix, so the name compares against the plain section
            // names.
            int selected = serversList.getSelectedIndex();
            trace("[populate] current selected " + selected);
            String prev = null;
            if (selected >= 0 && selected < serversList.getModel().getSize())
                prev = getSelectedServer();

            serversListModel.clear();
            // A missing ldapdb is turned into an IOException so that it shows the same warning as
            // any other list error.
            if (FPMainFrame.ldapdb == null)
                throw new IOException();

            String[] cc = FPMainFrame.ldapdb.getObjectList2Sorted();
            trace("[populate] new list items len=" + cc.length);
            // Edit and delete need a selected server, so they are turned off when there are no
            // sections.
            if (cc.length == 0) {
                delButton.setEnabled(false);
                editButton.setEnabled(false);
            } else {
                delButton.setEnabled(true);
                editButton.setEnabled(true);
            }
            addButton.setEnabled(true);

            for (int i = 0; i < cc.length; i++) {
                // Only this profile marks servers whose group is "bdi". The prefix changes the
                // shown text but not the position, so indices still line up with cc.
                if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA) {
                    String group = FPMainFrame.ldapdb.getProperty(cc[i], LdapIniFile.SERVER_GROUP);
                    if ((group != null) && (group.equals("bdi"))) {
                        serversListModel.addElement("(*) " + cc[i]);
                    } else {
                        serversListModel.addElement(cc[i]);
                    }
                } else {
                    serversListModel.addElement(cc[i]);
                }
            }


            // If the old name is still present, its index is selected again; otherwise the first
            // row is. For example, deleting "B" from A, B, C leaves A, C, and row 0 is chosen.
            // With an empty model, JList ignores index 0.
            int nextsel = findServerDBItem(prev, cc, selected);
            if (nextsel >= 0) {
                trace("[populate] selecting item " + nextsel);
                serversList.setSelectedIndex(nextsel);
            } else {
                trace("[populate] selecting item 0");
                serversList.setSelectedIndex(0);
            }
            jScrollPane1.repaint();
        } catch (IOException e) {
            if ( SaveOutput.isLogginActive() )
                e.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("LdapMgrDialog.ErrorInList.message"),
                    FPMainFrame.dictionary.getString("LdapMgrDialog.ErrorInList.title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Looks first at the old index, which still matches when the entries before it did not change,
     * then scans the whole list. Returns -1 for a null name, an empty list, no match, or an
     * exception, which is only traced. Example: name "B", list A, B, C, previous index 1 returns 1
     * at once.
     */
    int findServerDBItem(String cdbi, String[] list, int previous_sel) {

        if (cdbi == null)
            return -1;

        trace("finding item into list ");

        try {
            if (list != null && list.length > 0) {

                if (previous_sel >= 0 && previous_sel < list.length) {

                    trace("is item into previous position? " + previous_sel);

                    // check the name into the previous position
                    if (list[previous_sel].compareTo(cdbi) == 0) {
                        return previous_sel;
                    }
                }

                trace("is item into other position? ");

                for (int i = 0; i < list.length; i++) {
                    if (list[i].compareTo(cdbi) == 0) {
                        return i;
                    }
                }
            } else {
                return -1;
            }
        } catch (Exception ex) {
            trace(ex.getMessage());
        }

        trace("finding item into list failed. ");
        return -1;
    }

    /**
     * Returns null for an empty list or when nothing is selected.
     */
    public String getSelectedServer() {
        if (serversList.getModel().getSize() <= 0)
            return null;

        String srv = (String)serversList.getSelectedValue();
        if (srv == null)
            return null;
        else if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA) {
            srv = srv.replace("(*) ", "");
        }
        return srv;
    }

    /**
     * populate runs after the property dialog's setVisible call returns, so the list shows ldapdb
     * as it stands at that point.
     */
    void addServer() {
        LdapServerPropDialog dlg;

        dlg = new LdapServerPropDialog(this);
        dlg.setVisible(true);

        populate();
    }

    void modifyServer() {
        LdapServerPropDialog dlg;

        // An empty list returns at once; when no row is selected, the list is still refreshed.
        if (serversList.getModel().getSize() <= 0)
            return;

        String server = getSelectedServer();
        if ( server != null ) {
            dlg = new LdapServerPropDialog(this, server);
            dlg.setVisible(true);
        }
        populate();
    }

    void deleteServer() {

        if (serversList.getModel().getSize() <= 0)
            return;

        String server = getSelectedServer();
        if ( server != null ) {
            // The prompt shows the server's name, URL, path and port; only a NO answer stops the
            // deletion.
            if (Utils.showConfirmDialog(this,
                    FPMainFrame.dictionary.getString("LdapMgrDialog.ConfirmCancel.message") + ": " +
                            server + "\n" +
                            FPMainFrame.dictionary.getString("LdapMgrDialog.Server.label") + ": " +
                            FPMainFrame.ldapdb.getProperty(server, LdapIniFile.SERVER_URL) + "\n" +
                            FPMainFrame.dictionary.getString("LdapMgrDialog.Path.label") + ": " +
                            FPMainFrame.ldapdb.getProperty(server, LdapIniFile.SERVER_PATH) + "\n" +
                            FPMainFrame.dictionary.getString("LdapMgrDialog.Port.label") + ": " +
                            FPMainFrame.ldapdb.getProperty(server, LdapIniFile.SERVER_PORT),
                    FPMainFrame.dictionary.getString("LdapMgrDialog.ConfirmCancel.message"),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                return;

            // The section is removed in memory first. If saving the file fails, the error is shown
            // but the removal stays.
            FPMainFrame.ldapdb.removeObject(server);
            try {
                FPMainFrame.ldapdb.store();
            } catch (IOException e) {
                if ( SaveOutput.isLogginActive() )
                    e.printStackTrace();
                JOptionPane.showMessageDialog(this,
                        FPMainFrame.dictionary.getString("LdapMgrDialog.StoreError.message") + "\n" + e.getMessage(),
                        FPMainFrame.dictionary.getString("LdapMgrDialog.StoreError.title"),
                        JOptionPane.WARNING_MESSAGE);
            }
            // When the configured certificate server is the deleted one, compared ignoring case,
            // the setting is cleared and the configuration saved. getSelectedServer still returns
            // the deleted name here because the list is only rebuilt afterwards.
            String srv = FPMainFrame.cfg.getElement("ldap.cipher.certificates.server", null);
            if ((srv != null) && (srv.compareToIgnoreCase(getSelectedServer()) == 0)) {
                FPMainFrame.cfg.setElement("ldap.cipher.certificates.server", "");
                FPMainFrame.cfg.saveConfigFile();
            }
        }
        populate();
    }

    private static void trace(String msg) {
    	SaveOutput.println("[LdapMgrDialog]" + msg);
    }

    /**
     * On show, packs the dialog, centres it on the screen using the packed size, and packs again
     * before displaying it.
     */
    public void setVisible(boolean visible) {
        if ( visible ) {
            pack();
            int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2) - getWidth()/2;
            int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2) - getHeight()/2;
            setLocation(new Point(xPos, yPos));

            pack();
        }
        super.setVisible(visible);
    }
}
