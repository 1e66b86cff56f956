/*
 * Searches, flattens and prints the results of a signature validation tree. A validated document
 * holds reference signers, and each signer holds counter-signers, timestamps and a certificate
 * whose issuer links nest further; a document also holds sub-result documents. The hasMessage
 * overloads search that tree for a message code at any depth of notes. The getAllMessages
 * overloads flatten message and note trees in pre-order and can prune ignored codes. The toString
 * overloads build an indented text report by concatenation, adding spaces to the prefix at each
 * level. getAllSigners collects signers across documents into a map keyed by signature info,
 * keeping the first signer seen for each key.
 */
package zalmeno.validator.utils;

import zalmeno.validator.bean.ValidatedBean;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ValidatedDocumentUtils
{
    /**
     * Used in the shown code only to log, at debug level, CertDB lookups that fail while a
     * certificate is printed.
     */
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    /**
     * Fallback map key for signers whose signature info is null, so all such signers share one
     * entry and only the first one encountered is kept.
     */
    private static final String NOTHING_INFO = "NESSUNA INFO PRESENTE";
    
    /**
     * Searches each reference signer, its direct counter-signers and timestamps and its
     * certificate, then recurses into sub-result documents, returning true at the first match; the
     * document's own message list is not consulted here.
     */
    public static boolean hasMessage(ValidatedDocument validatedDoc, ValidatorMessageEnum messageEnum)
    {
        for (ValidatedSigner signer : validatedDoc.getReferenceSigners())
        {
            if (hasMessage(signer, messageEnum))
                return true;
            
            for (ValidatedSigner cSigner : signer.getCounterSigners())
            {
                if (hasMessage(cSigner, messageEnum))
                    return true;
            }
            
            for (ValidatedSigner tSigner : signer.getTimeStamps())
            {
                if (hasMessage(tSigner, messageEnum))
                    return true;
            }
            
            ValidatedCertificate certificate = signer.getCert();
            if (hasMessage(certificate, messageEnum))
                return true;
        }
        
        for(ValidatedDocument refDoc : validatedDoc.getSubResults())
        {
            if (hasMessage(refDoc, messageEnum))
                return true;
        }
        
        return false;
    }
    
    /**
     * First asks the bean itself, then walks each top-level message and its nested notes,
     * comparing codes with equals against the enum's code.
     */
    public static boolean hasMessage(ValidatedBean validatedObject, ValidatorMessageEnum messageEnum)
    {
        if (validatedObject.hasMessage(messageEnum))
            return true;
        
        for (int iMessage = 0; iMessage < validatedObject.getMessages().size(); iMessage++)
        {
            if (hasSubMessage(validatedObject.getMessages().get(iMessage), messageEnum.getCode()))
                return true;
        }
        
        return false;
    }
    
    /**
     * Depth-first over the note tree, stopping at the first message whose code matches.
     */
    private static boolean hasSubMessage(ValidatorMessage validatorMessage, String messageCode)
    {
        if (validatorMessage.getMessageCode().equals(messageCode))
            return true;
        
        for (int iNote = 0; iNote < validatorMessage.getNotes().size(); iNote++)
        {
            if (hasSubMessage(validatorMessage.getNotes().get(iNote), messageCode))
                return true;
        }
        
        return false;
    }
    
    /**
     * Pre-order flattening: each message is followed by its notes and their notes, so message A
     * with note B, which has note C, gives [A, B, C].
     */
    public static List<ValidatorMessage> getAllMessages(ValidatedBean validatedObject)
    {
        LinkedList<ValidatorMessage> msgList = new LinkedList<>();
        
        for(ValidatorMessage message : validatedObject.getMessages())
        {
            msgList.add(message);
            
            for(ValidatorMessage note : message.getNotes())
                msgList.addAll(getAllSubMessages(note));
        }
        
        return msgList;
    }
    
    public static List<ValidatorMessage> getAllSubMessages(ValidatorMessage validatorMessage)
    {
        LinkedList<ValidatorMessage> msgList = new LinkedList<>();
        // The message itself comes before its descendants, which keeps the order used by
        // getAllMessages.
        msgList.add(validatorMessage);
        
        for(ValidatorMessage note : validatorMessage.getNotes())
            msgList.addAll(getAllSubMessages(note));
                   
        return msgList;
    }
    
    /**
     * A message whose code is in ignore is dropped together with its whole note subtree. For
     * example, A with note B, which has note C, and ignore = [B] gives [A].
     */
    public static List<ValidatorMessage> getAllMessages(ValidatedBean validatedObject, List<String> ignore)
    {
        LinkedList<ValidatorMessage> msgList = new LinkedList<>();
        
        for(ValidatorMessage message : validatedObject.getMessages())
        {
            if (!ignore.contains(message.getMessageCode()))
            {
                msgList.add(message);
                for(ValidatorMessage note : message.getNotes())
                    msgList.addAll(getAllSubMessages(note, ignore));
            }
        }
        
        return msgList;
    }
    
    public static List<ValidatorMessage> getAllSubMessages(ValidatorMessage validatorMessage, List<String> ignore)
    {
        LinkedList<ValidatorMessage> msgList = new LinkedList<>();
        
        // The same pruning rule applies at every depth: an ignored note hides every note beneath
        // it, even notes whose codes are not ignored.
        if (!ignore.contains(validatorMessage.getMessageCode()))
        {
            msgList.add(validatorMessage);

            for(ValidatorMessage note : validatorMessage.getNotes())
                msgList.addAll(getAllSubMessages(note, ignore));
        }
        
        return msgList;
    }
    
    public static String toString(ValidatedDocument validatedDoc)
    {
        return ValidatedDocumentUtils.toString(validatedDoc, "");
    }
    
    /**
     * Writes a header line with the short name and the document messages at the current prefix.
     * Signers follow with one extra space and sub-results with three extra spaces, so each nested
     * document is indented further. A null prefix is treated as empty.
     */
    public static String toString(ValidatedDocument validatedDoc, String initSpaces)
    {
        if (validatedDoc == null)
            return "";

        if (initSpaces == null)
            initSpaces = "";

        String ret = "";

        ret += String.format("%s %s\n", initSpaces, validatedDoc.getShortName());

        for (ValidatorMessage docMsg : validatedDoc.getMessages())
            ret += String.format("%s %s - %s - %s\n", initSpaces, docMsg.getLevel(), docMsg.getMessageCode(), docMsg.getMessage());

        initSpaces += " ";

        // Iterates getSigners rather than getReferenceSigners, which the search and collection
        // methods use.
        for (int iSigner = 0; iSigner < validatedDoc.getSigners().size(); iSigner++)
        {
            // Signers are numbered from one with two digits: the first is tagged #01# and the
            // tenth #10#.
            ret += toString(validatedDoc.getSigners().get(iSigner), initSpaces, String.format("#%02d#", iSigner+1));
        }

        for (ValidatedDocument refDoc : validatedDoc.getSubResults())
        {
            ret += toString(refDoc, initSpaces + "  ");
        }

        return ret;
    }
    
    public static String toString(ValidatedSigner validatedSigner)
    {
        return toString(validatedSigner, "", null);
    }
    
    public static String toString(ValidatedSigner validatedSigner, String initSpaces)
    {
        return toString(validatedSigner, initSpaces, null);
    }
    
    /**
     * The header, certificate, counter-signers and timestamps are all written inside the
     * per-message loop. A signer with two messages is therefore printed twice, and a signer with
     * no messages yields an empty string.
     */
    public static String toString(ValidatedSigner validatedSigner, String initSpaces, String signerId)
    {
        if (validatedSigner == null)
            return "";

        String ret = "";

        for(ValidatorMessage signMsg : validatedSigner.getMessages())
        {
            if (signerId != null)
                ret += String.format("%sFirma %s - %s\n", initSpaces, signerId, validatedSigner.getSignerName());
            else
                ret += String.format("%sFirma - %s\n", initSpaces, validatedSigner.getSignerName());
            
            ret += String.format("%s %s - %s - %s\n", initSpaces, signMsg.getLevel(), signMsg.getMessageCode(), signMsg.getMessage());

            for(ValidatorMessage sigNoteMsg : signMsg.getNotes())
            {
                ret += toString(sigNoteMsg, initSpaces + "  ");
            }

            // The certificate stays at the signer's prefix; its own issuers are indented further
            // by the certificate overload.
            ret += toString(validatedSigner.getCert(), initSpaces);

            // Counter-signers and timestamps reuse the parent's signerId; when it is null, %s
            // writes the text null in these headings.
            if (!validatedSigner.getCounterSigners().isEmpty())
                ret += String.format("%sControfirme %s\n", initSpaces, signerId);

            for (ValidatedSigner counter : validatedSigner.getCounterSigners())
                ret += toString(counter, initSpaces + "  ", signerId);

            if (!validatedSigner.getTimeStamps().isEmpty())
                ret += String.format("%sMarche temporali %s\n", initSpaces, signerId);

            for (ValidatedSigner timeStamp : validatedSigner.getTimeStamps())
                ret += toString(timeStamp, initSpaces + "  ", signerId);
        }

        return ret;
    }
    
    public static String toString(ValidatedCertificate validatedCert)
    {
        return toString(validatedCert, "");
    }
    
    public static String toString(ValidatedCertificate validatedCert, String initSpaces)
    {
        if (validatedCert == null)
            return "";
        
        // This suffix stays in the line when the CertDB lookup throws; only CertDBException is
        // caught, so other failures propagate.
        String cdbData = " [no cdb data]";
        try
        {
            CertDBItem[] chain = validatedCert.getCert().getValidatedChain();
            // The first entry of the validated chain supplies the source, status, trust, type and
            // usages shown on the certificate line.
            CertDBItem item = chain[0];
            
            cdbData = item.getSourceAsString() + " " + item.getStatus() 
                    + " " + item.getTrustAsString() + " " 
                    + item.getTypeAsString() + " " + item.getEllipsUsages().toString();

        }
        catch (CertDBException ex)
        {
            logger.debug(ex.getMessage());
        }
        
        String ret = "";

        ret += String.format("%sCertificato - %s - %s\n", initSpaces, validatedCert.getCertSubject(), cdbData);

        for(ValidatorMessage certMsg : validatedCert.getMessages())
        {
            ret += String.format("%s %s - %s - %s\n", initSpaces, certMsg.getLevel(), certMsg.getMessageCode(), certMsg.getMessage());

            for(ValidatorMessage certNoteMsg : certMsg.getNotes())
            {
                ret += toString(certNoteMsg, initSpaces + "  ");
            }
        }

        // The issuer is printed recursively with three more spaces, so each further step up the
        // chain is indented by another three.
        if (validatedCert.getIssuer() != null)
            ret += toString(validatedCert.getIssuer(), initSpaces + "   ");

        return ret;
    }
    
    /**
     * The message is written first. Each direct note follows at the same prefix, and each
     * grandchild is printed through a recursive call with two more spaces, which in turn prints
     * that grandchild's own notes.
     */
    public static String toString(ValidatorMessage vMessage, String initSpaces)
    {
        if (vMessage == null)
            return "";

        String ret = "";

        ret += String.format("%s %s - %s - %s\n", initSpaces, vMessage.getLevel(), vMessage.getMessageCode(), vMessage.getMessage());

        for(ValidatorMessage signMsg : vMessage.getNotes())
        {
            ret += String.format("%s %s - %s - %s\n", initSpaces, signMsg.getLevel(), signMsg.getMessageCode(), signMsg.getMessage());

            for(ValidatorMessage sigNoteMsg : signMsg.getNotes())
            {
                ret += toString(sigNoteMsg, initSpaces + "  ");
            }
        }

        return ret;
    }
    
    /**
     * True only when the document is signed and isOverAllOk(true) also holds.
     */
    public static boolean globalStatusCheck(ValidatedDocument validatedDoc)
    {
        return (validatedDoc.isSigned() && validatedDoc.isOverAllOk(true));
    }
    
    /**
     * Traversal order decides which signer keeps a shared key: a reference signer, then its
     * timestamps, then its counter-signer trees, then the signers of each sub-result. The
     * containsKey checks let the earliest entry win. Timestamps hanging below counter-signers are
     * not collected, because getAllCounterSigners follows only counter-signers.
     */
    public static final HashMap<String, ValidatedSigner> getAllSigners(ValidatedDocument validatedDoc) throws CertificateEncodingException
    {
        HashMap<String, ValidatedSigner> retMap = new HashMap<>();
        
        // caso base
        for (ValidatedSigner signer : validatedDoc.getReferenceSigners())
        {
            // The key is built from the signature info when present; identical info from two
            // signers collapses them into one entry.
            String key = (signer.getSignatureInformation().getSignatureInfo() != null) ? new String(signer.getSignatureInformation().getSignatureInfo()) : NOTHING_INFO;
            if (!retMap.containsKey(key))
                retMap.put(key, signer);
            
            for (ValidatedSigner tsSigner : signer.getTimeStamps())
            {
                String tsKey = (tsSigner.getSignatureInformation().getSignatureInfo() != null) ? new String(tsSigner.getSignatureInformation().getSignatureInfo()) : NOTHING_INFO;
                if (!retMap.containsKey(tsKey))
                    retMap.put(tsKey, tsSigner);
            }
            
            for (ValidatedSigner cSigner : signer.getCounterSigners())
            {
                HashMap<String, ValidatedSigner> subMap = getAllCounterSigners(cSigner);
                
                for (String subKey : subMap.keySet())
                {
                    if (!retMap.containsKey(subKey))
                        retMap.put(subKey, subMap.get(subKey));
                }
            }
        }
        
        // per tutti i ref results
        for (ValidatedDocument subDoc : validatedDoc.getSubResults())
        {
            // The recursion returns a complete map for the sub-document, which is merged here
            // without overwriting keys already taken at this level.
            HashMap<String, ValidatedSigner> subMap = getAllSigners(subDoc);
            for (String subKey : subMap.keySet())
            {
                if (!retMap.containsKey(subKey))
                    retMap.put(subKey, subMap.get(subKey));
            }
        }
        
        return retMap;
    }
    
    /**
     * Returns the counter-signer and all of its nested counter-signers keyed by signature info.
     */
    private static final HashMap<String, ValidatedSigner> getAllCounterSigners(ValidatedSigner cSigner) throws CertificateEncodingException
    {
        HashMap<String, ValidatedSigner> retMap = new HashMap<>();
        
        // il controfirmatario diventa pari al firmatario e si passa al recursive
        String csKey = (cSigner.getSignatureInformation().getSignatureInfo() != null) ? new String(cSigner.getSignatureInformation().getSignatureInfo()) : NOTHING_INFO;
        // Stored unconditionally before the descendants are merged, so this counter-signer keeps
        // its key even if a nested one has the same signature info.
        retMap.put(csKey, cSigner);
        
        for (ValidatedSigner signer : cSigner.getCounterSigners())
        {
            // Each nested counter-signer is handled like this one, so chains of any depth are
            // flattened and merged with first-found precedence.
            HashMap<String, ValidatedSigner> subMap = getAllCounterSigners(signer);
            for (String subKey : subMap.keySet())
            {
                if (!retMap.containsKey(subKey))
                    retMap.put(subKey, subMap.get(subKey));
            }
        }
        
        return retMap;
    }
}
