/*
 * Shows a certificate chain as a single-path JTree running from the top issuer down to the
 * certificate itself, with a status text for the selected node and a button that opens the
 * selected issuer's details. setChain builds the chain array, the per-row statusMessages and the
 * tree model together, so that tree row r, chain[r] and statusMessages[r] describe the same
 * certificate, with the certificate as the last row. Selecting a row calls selectCert, which shows
 * that row's message and enables the button only for issuer rows. The button calls showCert, which
 * opens chain[selectedRow] through Utils.openFormCertificate or, when FPMainFrame.bLegacyUI is
 * set, through a ShowDBCertDialog filled by ShowDBCertWK.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

public class DBCertPanelCertificateChain extends JPanel
 {
    // Componenti grafiche ---
    FlowLayout flowLayoutImpCert = new FlowLayout();
    JPanel jPanelImpCert = new JPanel();
    JPanel jCertPanel = new JPanel();
    JPanel jCertStatus = new JPanel();
    JButton jButtonShowCert = new JButton();
    JTree certificateTree = new JTree();
    JScrollPane jCertScrollPane = new JScrollPane(certificateTree);
    JTextArea jTextAreaStatus = new JTextArea();
    JLabel jLabelStatus = new JLabel();

    /**
     * Issuers in tree order, top first, so an index here equals a tree row; reset to null by every
     * setChain call and left null when no issuers are given.
     */
    CertDBItem[] chain = null;
    /**
     * One message per tree row; the last entry belongs to the certificate.
     */
    String[] statusMessages = null;
    int chainLen = 0;

    public DBCertPanelCertificateChain()
     {
      try
       {
        jbInit();
       }
      catch(Exception e)
       {
        e.printStackTrace();
       }
     }

    /**
     * A fixed 13-pixel margin on every side, returned in place of insets from any border.
     */
    public Insets getInsets()
     {
      return new Insets(13,13,13,13);
     }
    void jbInit() throws Exception
     {
      this.setLayout(new BorderLayout());
      jCertPanel.setLayout(new BorderLayout());
      jCertStatus.setLayout(new BorderLayout());
      flowLayoutImpCert.setAlignment(FlowLayout.RIGHT);
      flowLayoutImpCert.setHgap(0);
      jPanelImpCert.setLayout(flowLayoutImpCert);
      certificateTree.setRowHeight(17);
      certificateTree.putClientProperty("JTree.lineStyle", "Angled");
      certificateTree.setCellRenderer(new CertTreeCellRenderer());
      // Single selection means getSelectionRows()[0] is the only row that selectCert and showCert
      // need to read.
      DefaultTreeSelectionModel certSelectionModel = (DefaultTreeSelectionModel)certificateTree.getSelectionModel();
      certSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      certSelectionModel.addTreeSelectionListener(new TreeSelectionListener()
                                                   {
                                                    public void valueChanged(TreeSelectionEvent event)
                                                     {
                                                      selectCert();
                                                     }
                                                   });

      certificateTree.setSelectionModel(certSelectionModel);
      certificateTree.setVisibleRowCount(8);
      certificateTree.setFont(FPMainFrame.currentFont);
      jCertScrollPane.setAutoscrolls(true);
      jCertScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      jCertScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      jTextAreaStatus.setFont(FPMainFrame.currentFont);
      jTextAreaStatus.setLineWrap(true);
      jTextAreaStatus.setWrapStyleWord(true);
      jTextAreaStatus.setEditable(false);
      jTextAreaStatus.setBackground(Color.white);
      jTextAreaStatus.setBorder(BorderFactory.createLoweredBevelBorder());
      jTextAreaStatus.setRows(3);
      jLabelStatus.setFont(FPMainFrame.currentFont);
      jLabelStatus.setText(FPMainFrame.dictionary.getString("DBCertPanelCertificateChain.jLabelStatus.label"));
      jButtonShowCert.setFont(FPMainFrame.currentFont);
      jButtonShowCert.setText(FPMainFrame.dictionary.getString("DBCertPanelCertificateChain.jButtonShowCert.label"));
      jButtonShowCert.addActionListener(new ActionListener()
                                         {
                                          public void actionPerformed(ActionEvent event)
                                           {
                                            showCert();
                                           }
                                         });
      // Stays disabled until selectCert sees an issuer row.
      jButtonShowCert.setEnabled(false);
      jPanelImpCert.add(jButtonShowCert, null);
      jCertPanel.add(jCertScrollPane, BorderLayout.CENTER);
      jCertPanel.add(jPanelImpCert, BorderLayout.SOUTH);
      jCertStatus.add(jLabelStatus, BorderLayout.NORTH);
      jCertStatus.add(jTextAreaStatus, BorderLayout.CENTER);
      this.add(jCertPanel, BorderLayout.CENTER);
      this.add(jCertStatus, BorderLayout.SOUTH);

    }

    /**
     * When issuers is non-null, issuersStatus must also be non-null with at least issuers.length
     * entries, and certificate must be non-null in every case. Each call builds a new tree model,
     * replacing the previous tree.
     */
    public void setChain(CertDBItem[] issuers, int[] issuersStatus,Certificate certificate,int certStatus)
     {
      DefaultTreeModel certTreeModel = null;
      int i,j,k;
      int rows, rowToExpand;
      String[] items = new String[1];
      int[] itemsStatus = new int[1];

      statusMessages = new String[1];
      chain = null;

      //------------------------------------------------------
      /*
       *  Memorizzo i nomi dell'issuer in un array che sara' la root node
       *  del tree model, lo stato dell'issuer sara' il root node status.
       */
      //l'item[0] viene utilizzato dal certificato firmato

      if (issuers!=null)
       {

        // items and itemsStatus use index 0 for the certificate and 1..n for the issuers, while
        // chain and statusMessages are filled in reverse order.
        chain = new CertDBItem[issuers.length];
        items = new String[issuers.length+1];
        itemsStatus = new int[issuersStatus.length+1];
        statusMessages = new String[items.length];

        trace("[setChain] Preparing chain form " + issuers.length + " issuers...");
        j = 0;
        // Walks the issuers from last to first, so chain[j] = issuers[n-1-j]. With issuers {A, B}:
        // items = {cert, A, B}, chain = {B, A} and statusMessages = {msg B, msg A, msg cert}.
        for( i = items.length-1 ; i > 0 ; i-- )
         {
          items[i] = issuers[i-1].toString();
          itemsStatus[i] = issuersStatus[i-1];

          // Uses ApiMessages.getMsg(status, null) when getMsg(status, "") returns an object other
          // than the "" literal, and otherwise uses Utils.getFPErrorMessage for the status.
          statusMessages[j] = ApiMessages.getMsg(itemsStatus[i],"")!=""?ApiMessages.getMsg(itemsStatus[i],null):Utils.getFPErrorMessage(itemsStatus[i]);
          chain[j] = issuers[i-1];
          j++;
         }
       }

      // Only status 82100 is rechecked, using the certificate's CertDBItem from FPMainFrame.cdb,
      // or a fresh one when the database does not hold it; a CapiException sets the status to
      // 30005 instead.
      if(certStatus==82100)
       {
        try
         {
          CertDBItem certItem = null;

          if((certItem=FPMainFrame.cdb.contains(certificate.getEncoded().getBytes()))==null)
           {
            certItem = new CertDBItem(null, certificate.getEncoded().getBytes());
           }

          // senza catena, un certificato che non e' di tipo 4 (root) non e' verificabile
          if( ((chain==null) || (chain.length==0)) && (certItem.getType() != 4))
           certStatus=82114;

         }
        catch(CapiException ce)
         {
          trace("CAPI Exception " + ce.getErrorCode() + " getting certificate poperties: " + ce.getMessage());
          certStatus=30005;
         }

       }
       items[0]=Utils.getName(certificate.getName());
       itemsStatus[0]=certStatus;
       // The certificate's message goes after those of the issuers, at index n (or 0 with no
       // issuers), which matches its place as the deepest tree row.
       statusMessages[chain!=null?chain.length:0]=(ApiMessages.getMsg(certStatus,"")!=""?ApiMessages.getMsg(certStatus,null):Utils.getFPErrorMessage(certStatus));

      //------------------------------------------------------

      trace("[setChain] Done.");
      trace("[setChain] Adding " + items.length + " certificates");

      // Starting from items[n], the first item becomes the root and each later one is added under
      // the deepest last descendant, so the tree is one path: B, then A, then the certificate in
      // the example above.
      for( i = items.length-1 ; i >= 0 ; i-- )
       {
        trace("[setChain]" + i + " issuer status: " + itemsStatus[i] );
        if(certTreeModel==null)
         {
          // certTreeModel starts null on every call, so the first item always creates and installs
          // a new model.
          certTreeModel = new DefaultTreeModel(new CertTreeMutableTreeNode(items[i],itemsStatus[i]));
          certificateTree.setModel(certTreeModel);
         }
        else
         {
          CertTreeMutableTreeNode cert;
          //mi faccio dare il root node
          cert = (CertTreeMutableTreeNode)certificateTree.getModel().getRoot();
          //conto i figli del root node
          k = certTreeModel.getChildCount(cert);
          if( k == 0 )
           {
            cert.add(new CertTreeMutableTreeNode(items[i],itemsStatus[i]));

           }
          else
           {
            //se c'e' mi faccio dare l'ultimo figlio
            cert = (CertTreeMutableTreeNode)certTreeModel.getChild(cert, k-1);
            //scendo fino all'ultimo discendente
            k = certTreeModel.getChildCount(cert);
            while(k>0)
             {
              cert = (CertTreeMutableTreeNode)certTreeModel.getChild(cert, k-1);
              k = certTreeModel.getChildCount(cert);
             }
            cert.add(new CertTreeMutableTreeNode(items[i],itemsStatus[i]));
           }
         }

       }

      trace("[setChain] Done");

      rows = certificateTree.getRowCount();

      rowToExpand = 0;
      // The row count is read again after each expansion because expanding a node shows its child
      // as a new row; with only the starting count of 1 the loop would stop after the root.
      while( rowToExpand < rows )
       {
        certificateTree.expandRow(rowToExpand);
        rows = certificateTree.getRowCount();
        rowToExpand++;
       }
     }

    void showCert()
     {
      // A null selection makes getSelectionRows()[0] fail, which lands in the outer catch and is
      // only traced; failures while opening the certificate land in the inner catch and are shown
      // in an error box.
      try
       {
        int selectedRow = 0;

        //mostra = prendi il certificato selezionato nella catena,
        //         ottieni le proprieta' e mostrale
        selectedRow = certificateTree.getSelectionRows()[0];
        trace("[showCert] selected cert at row: " + selectedRow);
        try
         {
          if(!FPMainFrame.bLegacyUI) // HTML UI
           {
            Utils.openFormCertificate(FPMainFrame.parentFrame, chain[selectedRow].getCertificate());
           }//HTML UI
          else
           {
            // --- Legacy UI
            ShowDBCertDialog prop = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
            // The legacy worker is given the dialog and the selected chain item, and it is started
            // before the dialog is made visible.
            ShowDBCertWK certWK = new ShowDBCertWK(prop, chain[selectedRow]);
            certWK.start();
            prop.setVisible(true);
            // -- !Legacy UI
           }
         }
        catch (Exception e)
         {
          e.printStackTrace();
          JOptionPane.showMessageDialog(this,e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
         }
       }
      catch (Exception ex)
       {
        trace("[showCert] Exception in showing certificate node");
        if(SaveOutput.isLogginActive()) ex.printStackTrace();
       }


     }

    void selectCert()
     {
      int selectedRow = 0;

      try
       {
        // An empty selection disables the button and clears the status text.
        if((certificateTree.getSelectionRows()==null)||(certificateTree.getSelectionRows().length==0))
         {
          jButtonShowCert.setEnabled(false);
          jTextAreaStatus.setText("");
          return;
         }
        selectedRow = certificateTree.getSelectionRows()[0];
        // Only rows below chain.length are issuers; the certificate's own row, at index
        // chain.length, leaves the button disabled, and so does a null chain.
        if((chain!=null)&&(selectedRow<chain.length))
         {
          jButtonShowCert.setEnabled(true);
         }
        else
         {
          jButtonShowCert.setEnabled(false);
         }
         // The row index reads statusMessages directly and relies on the alignment built by
         // setChain; any failure is printed only when logging is active.
         jTextAreaStatus.setText(statusMessages[selectedRow]);
       }
      catch(Exception ex)
       {
        if(SaveOutput.isLogginActive()) ex.printStackTrace();
       }

     }

    /**
     * Sends the message to SaveOutput with a fixed tag.
     */
    private void trace(String msg)
     {
      SaveOutput.println("[DBCertPanelDetail]" + msg);
     }
 }
