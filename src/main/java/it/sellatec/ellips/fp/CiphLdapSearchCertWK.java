package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.Verifier;
import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.LdapException;
import it.sellatec.ellips.capi.ldap.LdapFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * It implements a background worker used to search certificates on LDAP servers
 */
public class CiphLdapSearchCertWK extends FPWorker {
    /**
     * Set by the constructor. Every GUI step and the verifier used for certificate checks come
     * from this dialog.
     */
    public CipherListLDAP parentDialog;
    /**
     * Only ever set to true, so after one aborted run this worker keeps reporting aborted through
     * isAborted and stopWork.
     */
    protected boolean abort_operation=false;
    private String errorMsg=null;

    //operations' types
    private final int PREPARE_EXEC=1;
    private final int WARNING=2;
    private final int STOP_EXEC=3;

    /**
     * main function used from Background Worker Framework
     */
    protected void doWork() {
        // PREPARE_EXEC runs before any LDAP work, so the dialog is in its searching state before
        // results can arrive.
        execute(PREPARE_EXEC);
        // A limit of 0 means no limit, and 0 is also what a missing or non-numeric key gives.
        // Every limit check below also requires maxEntries>0.
        int maxEntries = FPMainFrame.cfg.getIntElement("ldap.maxentries",0);
        LdapFilter filter=null;
        // With this profile the filter always comes from Utils.buildBDIFilter, even when the
        // condition text is empty. Otherwise an empty text leaves the filter without conditions.
        if (FPMainFrame.buildProfile==FPMainFrame.BuildProfile.PROFILE_BANCAITALIA) {
              filter = Utils.buildBDIFilter(parentDialog.getSelectedFields(1),parentDialog.getSelectedCondition(1),parentDialog.jTextFieldCondition1.getText());               
        }
        else {
        	filter = new LdapFilter(0);
        	if (parentDialog.jTextFieldCondition1.getText().trim().length()>0)
                filter.addCondition(parentDialog.getSelectedFields(1), parentDialog.getSelectedCondition(1), parentDialog.jTextFieldCondition1.getText());
        }
        List<FPLdapClient> ldapClients=null;
        //inizialize the result set 
        List<LdapEntry> totEntries = new ArrayList();
        try{
            //Select ONE server 
            String key = parentDialog.getCipherCertsLDAPServer();
            if (key==null)
                throw new FPGeneralException(FPMainFrame.dictionary.getString("LdapImportCertDialog.ServerNotSpec.message"),-1);
            
            //Search over only one selected LDAP server or over all LDAP Server enabled in the defined domain
            boolean bAll = parentDialog.isAllServer();
            ldapClients = Utils.getLDAPClients(bAll, key, true);
            // Interruption is checked here and then only after an entry is accepted. The
            // exception goes to the handler below, the finally block closes the connections and
            // STOP_EXEC resets the dialog.
            if (this.isInterrupted()){
                trace("[doWork] process interrupted");
                this.errorMsg = FPMainFrame.dictionary.getString("LdapImportCertDialog.Interrupted.message");
                this.abort_operation=true;
                throw new FPGeneralException(this.errorMsg,-1);
            }
            // Results from all servers go into one list and share one limit. With a limit of 50
            // and 50 entries kept from the first server, later servers are not queried.
            for(int iC=0;iC<ldapClients.size();iC++){
                try{

                    //extracting entries matching with filter
                    LdapClient curCli = (LdapClient)ldapClients.get(iC);
                    if (curCli!=null){

                        long startTime = System.currentTimeMillis();
                        trace("[doWork] Starting LDAP search at :"+startTime); //Search task
                        // The server is asked for at most maxEntries entries. Entries without an
                        // acceptable certificate are dropped, so fewer may be kept.
                        LdapEntry[] entFound = curCli.advSearchEntries(filter.getFilter(),maxEntries);
                        trace("[doWork] ...done in  "+(System.currentTimeMillis()-startTime)); //Search task

                        trace("[doWork] "+entFound.length+" entries downloaded");//Number of entries that matched the Ldap Search
                        // hasEntryCertificatesForEncryption runs first and cuts the entry down to
                        // its one accepted certificate. checkIfTobeEntered then reads that
                        // certificate as index 0.
                        int iEntAdded=0;
                        //iterating over all matched entries
                        for (int iEnt=0;iEnt<entFound.length;iEnt++){
                            //checking if some certificate that can used for this usage coming from this entry
                            if (hasEntryCertificatesForEncryption(entFound[iEnt]))//this check the certificate present verifies the certificate
                            {
                                if (FPMainFrame.buildProfile==FPMainFrame.BuildProfile.PROFILE_BANCAITALIA)
                                {
                                    // false covers both a dropped candidate and one that replaced
                                    // an older entry with the same subject. The list size is
                                    // unchanged either way, so it is not counted and the
                                    // interruption check is skipped.
                                    if (!checkIfTobeEntered(totEntries,entFound[iEnt])){
                                       continue;
                                    }
                                    iEntAdded++;
                                }
                                else{
                                    totEntries.add(entFound[iEnt]);
                                    iEntAdded++;
                                }
                                if (this.isInterrupted()){
                                    trace("[doWork] process interrupted");
                                    this.errorMsg = FPMainFrame.dictionary.getString("LdapImportCertDialog.Interrupted.message");
                                    this.abort_operation=true;
                                    throw new FPGeneralException(this.errorMsg,-1);
                                }
                                //reached maximum number of entries 
                                if (totEntries.size()==maxEntries && maxEntries>0) break;
                            }
                        }//for (int iEnt=0;iEnt<entFound.length;iEnt++){
                        trace("[doWork] "+iEntAdded+" entries added");//Number of the entries inserted in the result set that will be shown
                        // The equality test is enough because the list grows by one at a time and
                        // the inner loop stops at the limit.
                        if (totEntries.size()==maxEntries && maxEntries>0){
                            break;
                        }
                    }//if (curCli!=null){ 
                }
                catch(LdapException le){
                    //manage the error and show an appropriate message to the user
                    trace("[doWork] LdapException ErrorCode "+le.getErrorCode());
                    if (SaveOutput.isLogginActive()) le.printStackTrace();
                    // When searching all servers, an LDAP error only skips that server. With one
                    // server, the message is recorded and the run is marked aborted.
                    if (!bAll){
                        this.errorMsg = ApiMessages.getMsg(le.getErrorCode(), le.getMessage());
                        this.abort_operation=true;
                        //stop searching the servers
                        if (le.getErrorCode()==CapiException.LDAP_INTERRUPTED)
                                break;
                        // This exception is caught by the outer FPGeneralException handler, which
                        // replaces the message set above. For other codes, the partial results are
                        // still published below.
                        if (le.getErrorCode()==CapiException.LDAP_CONNECTION)
                                //the selected server is down
                                throw new FPGeneralException(FPMainFrame.dictionary.getString("LdapImportCertDialog.ConnetcionError.message"),-1);
                        }
                 }
            }//for
            
            //Set the result set : entries matching the search
            parentDialog.setResults((ArrayList<LdapEntry>)totEntries);
            // The warning is shown only when the limit was reached exactly. The results are
            // already handed to the dialog.
            if (totEntries.size()==maxEntries && maxEntries>0){
                execute(WARNING);
            }
       }
       catch (CapiException ce){
           if (SaveOutput.isLogginActive()) ce.printStackTrace();
           this.errorMsg = ApiMessages.getMsg(ce.getErrorCode(), ce.getMessage());
           this.abort_operation=true;
       }
       catch (FPGeneralException le){
		   if (SaveOutput.isLogginActive()) le.printStackTrace();   
		   this.errorMsg = le.getMessage();
           this.abort_operation=true;
       }		
       finally{
           trace("[doWork] closing ldap search");
           //close all Ldap connections
           if (ldapClients!=null){
               // Runs on normal exit and after caught errors, closing every non-null client.
               for(int iC=0;iC<ldapClients.size();iC++){
                   if (ldapClients.get(iC)!=null)
                      ((LdapClient)ldapClients.get(iC)).close();
               }//for
           }
       }
	   //call the thread that clean up the worker and reset the main frame
       execute(STOP_EXEC);
    }//function doWork

    /**
     * @return true if the backround worker has been aborted
     */
    public boolean isAborted(){return abort_operation;}
    
    /**
    * control if one entry is valid for the job
    */
   private boolean hasEntryCertificatesForEncryption(LdapEntry entry){
       //iterating over all  certificates entries
       //don't consider their meaning (subject or issuer)
       try{
           // There is no upper bound. Indexes are read until getX509Certificate returns null.
           for (int iS=0;;iS++){
                byte [] cert = entry.getX509Certificate(iS);
                if (cert!=null){

                    // A CapiException skips only this certificate and the next index is tried. Any
                    // other exception ends the scan with false.
                    try{
                        Certificate x509 = new Certificate(cert);
                        if (checkCertificateUsageAndVerify(x509,cert,parentDialog.verifier)){                             
                            Object[] att = {cert};
                            // This changes the entry itself: its certificate list becomes the
                            // single accepted certificate. Only the first acceptable one is kept,
                            // and later readers see only it.
                            entry.resetX509Certificates(att);
                            return true;
                        }
                    }
                    catch(CapiException nsae){
                        if (SaveOutput.isLogginActive()) nsae.printStackTrace();
                    }
                }
                else{
                    break;
                }
            }//for
        }
        catch(Exception ex){
            if (SaveOutput.isLogginActive()) ex.printStackTrace();
            return false;
        }
        return false;
    }//function hasEntryCertificatesForEncryption

    /**
     * control if the certificate is valid for encryption (use the Verifier instance))
     * @param x509 The certificate whose validity must be verified.
     * @param cert The encoded certificate
     * @return true if valid
     * @throws it.sellatec.ellips.capi.core.CapiException if a problem occurs
     */
    protected static boolean checkCertificateUsageAndVerify(Certificate x509,byte[] cert, Verifier verifier) 
    throws CapiException{
        trace("[checkCertificateUsageAndVerify] Certificate: "+x509.getName());
        boolean isOK = false;
        CertDBItem cdbi = new CertDBItem(x509.getName(), x509.getEncoded().getBytes());
        int usage=-1;
        usage=cdbi.getUsage();
        //check if certificate is suitable for encryption
        switch(usage) {
          // Only usage values 4 and 8 pass. The usage comes from a CertDBItem built from the
          // certificate name and encoding.
          case 4:
            isOK = true;
            break;
          case 8:
            isOK = true;
            break;
        }
        if (!isOK) {
          trace("[checkCertificateUsageAndVerify] Found certificate is not for encryption.");
          return false;
        }        
        //verify the certificate
        int[] status=null;
        try{
            // Any failure in verify, runtime exceptions included, rejects the certificate. The
            // stack trace is printed whatever the logging setting.
            status = verifier.verify(cert);      
        }
        //error during the verification i.e. controls against the CSR 
        //skip the certificate
        catch(Exception ex){
            trace("[checkCertificateUsageAndVerify] Exception during verify: "+ex.getMessage());
            ex.printStackTrace(); 
            return false;
        }
        // Only status[0] is read. A value not listed in either group falls through to false.
        switch(status[0]) {
        //The certificate is not verified
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 9:
        case 18:
        case 19:
            trace("[checkCertificateUsageAndVerify] Found certificate is not verified. Status is: "+status[0]);
            return false;
        //The certificate is OK 
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            trace("[checkCertificateUsageAndVerify] Found certificate for encryption.");
            trace("[checkCertificateUsageAndVerify] Status is: "+status[0]);       
            return true;

        }//switch(status[0])
        
        return false;
    }//function checkCertificateUsageAndVerify
    
    
    /**
     * control if the certificate is valid for encryption and fully verified (use the Verifier instance))
     * @param x509 The certificate whose validity must be verified.
     * @param cert The encoded certificate
     * @return true if valid
     * @throws it.sellatec.ellips.capi.core.CapiException if a problem occurs
     */
    protected static boolean checkCertificateValid(Certificate x509,byte[] cert, Verifier verifier)
    throws CapiException{
        // The trace uses the checkCertificateUsageAndVerify tag, so log lines from the two methods
        // look alike.
        trace("[checkCertificateUsageAndVerify] Certificate: "+x509.getName());
        boolean isOK = false;
        CertDBItem cdbi = new CertDBItem(x509.getName(), x509.getEncoded().getBytes());
        int usage=-1;
        usage=cdbi.getUsage();
        //check if certificate is suitable for encryption
        switch(usage) {
          case 4:
            isOK = true;
            break;
          case 8:
            isOK = true;
            break;
        }
        if (!isOK) {
          trace("[checkCertificateUsageAndVerify] Found certificate is not for encryption.");
          return false;
        }        
        //verify the certificate
        int[] status=null;
        try{
            status = verifier.verify(cert);      
        }
        //error during the verification i.e. controls against the CSR 
        //skip the certificate
        catch(Exception ex){
            trace("[checkCertificateUsageAndVerify] Exception during verify: "+ex.getMessage());
            ex.printStackTrace(); 
            return false;
        }
        // Same usage filter as checkCertificateUsageAndVerify, but stricter: only status 12
        // passes, and 5, 7, 8 and 10 are rejected here.
        switch(status[0]) {
        //The certificate is not verified
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 18:
        case 19:
            trace("[checkCertificateUsageAndVerify] Found certificate is not verified. Status is: "+status[0]);
            return false;
        //The certificate is OK 
        case 12:
            trace("[checkCertificateUsageAndVerify] Found certificate for encryption.");
            trace("[checkCertificateUsageAndVerify] Status is: "+status[0]);       
            return true;

        }//switch(status[0])
        
        return false;
    }//function checkCertificateValid
    
   
    /**
     * control if the entry has been already  inserted in the result set or keep the more recent one
     * @param totEntries result set
     * @param candidate current entry
     * @return true if the entry has been inserted as a new one
     */
    protected boolean checkIfTobeEntered(List<LdapEntry> totEntries,LdapEntry candidate){
        //get the first certificate of the document
        LdapEntry found=null;
        Certificate foundX509=null;
        // Position of the matching entry in totEntries. It is meaningful only when found is set,
        // since the loop stops before incrementing at the match.
        int index=0;
        try{                
            byte[] candidateCert =  candidate.getX509Certificate(0);
            Certificate candidateX509 = new Certificate(candidateCert);
            //finding entry in the result set with the same subject as the candidate
            for(LdapEntry entry : totEntries){
                byte[] foundCert = entry.getX509Certificate(0);
                foundX509 = new Certificate(foundCert);
                // Entries are matched by the subject DN of their first certificate, so at most one
                // entry per subject stays in the list.
                if(foundX509.getSubjectDN().equals(candidateX509.getSubjectDN())){
                    found  = entry;                     
                    break;
                }
                index++;
            }
            //the entry is not yet been inserted 
            if (found==null){
                totEntries.add(candidate);
                return true;
            }
            //the entry with the same subject DN has been found
            //getting validity
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Both notBefore values are formatted and parsed with the same pattern before being
            // compared.
            Date releaseFound = sdf.parse(foundX509.getValidityNotBefore("yyyyMMddHHmmss"));
            Date releaseCandidate = sdf.parse(candidateX509.getValidityNotBefore("yyyyMMddHHmmss"));           
            //the new one is more recent, put it in the result set 
            if (releaseCandidate.after(releaseFound)){
                //remove the previous one
                totEntries.remove(index);
                //append it in the result set
                totEntries.add(candidate);
                // A replacement keeps the list size and returns false, so the caller does not
                // count it. The newer entry goes to the end, not to the old position. On equal
                // notBefore times the existing entry stays.
                return false;
            }
       }catch(Exception ex){
           // Any failure, including an unreadable certificate in an entry already listed, drops
           // the candidate and leaves the list unchanged.
           SaveOutput.println("[CiphLdapSearchCertWK]" +ex.getMessage());
       }
       //the original one is  more recent
       return false;
    }//function checkIfTobeEntered
    
    /**
     * it manages l steps of the operation, the EDT thread it is used
     */
    protected void swingFunctions(){
        // Runs on the event dispatch thread. Each execute call in doWork selects one branch, and
        // unlisted values do nothing.
        switch(this.execType){
        //prepares execution adjusting GUI components
        case PREPARE_EXEC:
            trace("[swingFunctions]Executing PREPARE_EXEC...");
            parentDialog.startSearch();   
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;
        case WARNING:
            trace("[swingFunctions]Executing WARNING...");
            JOptionPane.showMessageDialog(parentDialog, 
                FPMainFrame.dictionary.getString("LdapImportCertDialog.MaxEntries.message"), 
                FPMainFrame.dictionary.getString("LdapImportCertDialog.MaxEntries.title"),JOptionPane.WARNING_MESSAGE);
            trace("[swingFunctions]WARNING Done.");
            break;
        //return to the default state
        case STOP_EXEC:
            stopWork();
            break;            
        
        }//switch
    }//function swingFunctions

    /**
     * re-create the original state of the GUI
     */
    private void stopWork(){
        trace("[stopWork]");
        parentDialog.stopSearch();
        parentDialog.resetOperation();
        trace("[stopWork] abort operation? "+this.abort_operation);
        // The dialog appears only when the run aborted with a message. An abort without a message
        // shows nothing.
        if (this.abort_operation && this.errorMsg!=null){
            JOptionPane.showMessageDialog(null, this.errorMsg,
                FPMainFrame.dictionary.getString("LdapImportCertDialog.SearchError.title"),
                JOptionPane.WARNING_MESSAGE);
        }         
        // Resets and re-enables the dialog whatever the outcome of the search.
        parentDialog.regenerateSearchThread();
        parentDialog.setEnabled(true);
    }//function stopWork

    /**
     * constructor
     * @param parentDialog the parent dialog object
     */
    public CiphLdapSearchCertWK(CipherListLDAP parentDialog){
        this.parentDialog=parentDialog;
        trace(" started");
    }//constructor

    /**
     * @param msg the trace message
     */
    private static void trace(String msg){
        SaveOutput.println("[CiphLdapSearchCertWK]"+msg);
    }//function trace

}//class CiphLdapSearchCertWK
