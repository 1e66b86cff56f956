package it.sellatec.vol.bean;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.messages.MessageFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * One level of a verification result: its signers, the timestamp applied at this level, and the
 * error/status of the validation. Inner envelopes hang off sub_level, which is null at the last
 * level.
 */
public class VerifyData {
	
    /**
     * Logger
     */
    private static final Logger logger = Trace.getLogger("General");
	
    /**
     *  Lista delle informazioni dei firmatari
     * come il SIGNER.
     */
    private List<SignatureBean> signer;
    
    /**	
     * null all'ultimo livello.
     */
    private VerifyData sub_level;
    
   /**
    *  buste timbrate il timbro va nel nodo successivo.
    */
    private SignatureBean timeStamp;
    
    /**
     * errorCode: se non è null allora è andato in errore qualcosa durante la validazione
     * Se la validaizone è andata a buon fine errorCode deve essere null
     */
    private String errorCode;
    
    /**
     * 	errorMessage: se errorCode != null errorMessage deve contenere il messaggio associato all'errore
     */
   private String errorMessage;
   
   /**
    * status: stato della validazione
    */
   private String status;

    /**
     *
     * @return List
     */
    public List<SignatureBean> getSigner() {
        // Created lazily so callers can always iterate or add to it. After setSigner(null), the
        // next read installs a new empty list.
        if (signer == null) {
            signer = new ArrayList<SignatureBean>();
        }
        return signer;
    }

    /**
     * Setter signer List
     * @param signer
     */
    public void setSigner(List<SignatureBean> signer) {
        this.signer = signer;
    }



    /**
     * @return String errorCode
     */
    public String getErrorCode()
    {
   	 return errorCode;
    }
    
    public void setErrorCode(String value) 
    {
   	 this.errorCode =value;
    }
    
    public String getErrorMessage()
    {
   	 return errorMessage;
    }
    
    public void setErrorMessage(String value) 
    {
   	 this.errorMessage =value;
    }
    
    public String getStatus()
    {
   	 return status;
    }
    
    public void setStatus(String value) 
    {
   	 this.status =value;
    }

     /**
     *
     * @return VerifyData
     */
    public VerifyData getSub_level() {
        return sub_level;
    }

    /**
     * Setter sub-level
     * @param sub_level
     */
    public void setSub_level(VerifyData sub_level) {
        this.sub_level = sub_level;
    }

    public SignatureBean getTimeStamp() {
        return timeStamp;
    }

    /**
     * Setter timestamp
     * @param timeStamp
     */
    public void setTimeStamp(SignatureBean timeStamp) {
        this.timeStamp = timeStamp;
    }
    
    
    /**
     * Raccoglie i messaggi di validazione di firmatari, controfirmatari e marche.
     * @param  mf -> oggetto di tipo MessageFactory
     * @return lista di bean dei messaggi
     */
    public List<MessageBean> getMessageList(MessageFactory mf) {
        // oggetto che rappresenta la messaggistica restituita
        List<MessageBean> mbList = new ArrayList<MessageBean>();
        // Cerco i messaggi relativi al signer
        for (SignatureBean signatureBean : getSigner()) {
            //Reperisco i bean relativi al signer
            mbList.addAll(mf.getValidationInterpreter(signatureBean).getBeanMessageList());
            //Reperisco i bean del timestamp
            if(signatureBean.getTimeStampToken()!=null)
                mbList.addAll(mf.getValidationInterpreter(signatureBean.getTimeStampToken()).getBeanMessageList());   
            // Recupero i messaggi associati ai controfirmatari 
            mbList.addAll(counterSignatureMessageList(signatureBean,mf));
        }
        
         //Recupero i messaggi associati alla marca
        if (getTimeStamp() != null)
            mbList.addAll(mf.getValidationInterpreter(getTimeStamp()).getBeanMessageList());
        
        // Order is per signer: its own messages, its timestamp, then its countersignatures
        // depth-first. This level's timestamp comes last. sub_level is not visited, so only this
        // level contributes.
        return mbList;

    }
    
    /**
     * Pre-order recursion over the countersignature tree. A bean reachable from its own list would
     * recurse without end, so the tree must be acyclic.
     */
    private List<MessageBean> counterSignatureMessageList(SignatureBean signatureBean,MessageFactory mf){
        List<MessageBean> mbList = new ArrayList<MessageBean>();
        for(SignatureBean counterSignatureBean : signatureBean.getCounterSignatureList()){
            mbList.addAll(mf.getValidationInterpreter(counterSignatureBean).getBeanMessageList());
            
            //Reperisco i bean relativi al Timestamp sul controfirmatario
             if(counterSignatureBean.getTimeStampToken()!=null)
                mbList.addAll(mf.getValidationInterpreter(counterSignatureBean.getTimeStampToken()).getBeanMessageList());
             //Effettuo la ricorsione sui controfirmatari
             mbList.addAll(counterSignatureMessageList(counterSignatureBean,mf));
        }
        
        return mbList;
    }

	public boolean isValid() {

		boolean isValid = true;
		try 
		{
			// Labels are taken from the same factory that interprets the beans, so the compared
			// strings come from the same source.
			MessageFactory mf = new MessageFactory(0);
			List<MessageBean> mbList = getMessageList(mf);

			for (MessageBean mb : mbList) 
			{

				// The first NOTVALID or NOTVERIFICABLE makes the result false. No messages, for
				// example no signers and no timestamp, gives true. A VolException also gives
				// false.
				if (mb.getSigValidation().equals(mf.getMessage("NOTVALID")) || mb.getSigValidation().equals(mf.getMessage("NOTVERIFICABLE"))) 
				{
					isValid = false;
					break;
				}
			}

		} catch (VolException ex) 
		{
			logger.error(ex.getMessage(),ex);
			isValid = false;
		}

		return isValid;
	}
	
	/**
	 * 
	 * @return Ritorna il livello di validità della Busta di firma
	 */
	public int validityLevel()
	{
		// Result scale is 0 valid, 1 warning, 2 invalid, and it only rises. For messages [WARNING,
		// VALID, NOTVALID] it goes 0, 1, 1, 2 and stops. An empty list gives 0.
		int validityLevel	=	0; //= "VALID"
		
		try
		{
			MessageFactory mf = new MessageFactory(0);
			List<MessageBean> mbList = getMessageList(mf);
		
			for (MessageBean mb: mbList)
			{
				if(mb.getSigValidation().equals(mf.getMessage("NOTVALID"))  || mb.getSigValidation().equals(mf.getMessage("NOTVERIFICABLE")))
				{
					validityLevel = 2; //= "INVALID"
					break;
				}
				else if( mb.getSigValidation().equals(mf.getMessage("WARNING")) && validityLevel==0)
				{
					validityLevel =1; //= "Warning"
				}
			}				
		} 
		catch (VolException ex) 
		{
			logger.error(ex.getMessage(),ex);
			// Any VolException while collecting messages counts as invalid, not as unknown.
			validityLevel = 2; //= "INVALID"
		}
		
		return validityLevel;

	}
}
