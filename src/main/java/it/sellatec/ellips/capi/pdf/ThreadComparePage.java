/*
 * Compares the pages of one revision's PDDocument with values remembered from the previous
 * revision and records whether page content or annotations changed. Several instances can work
 * over the same document: each takes the pages at thread_id, thread_id + thread_number and so on,
 * and all write into the shared pages_hash and pages_annot maps. After the run those maps hold
 * this revision's MD5 hashes and annotation lists for comparing the next revision. equalPage and
 * equalAnnotation start true, are only ever set to false, and are read through their getters after
 * run returns.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.slf4j.Logger;

/**
 * Thread per il confronto tra pagine di revisioni sucessive
 */

public class ThreadComparePage implements Runnable {
    
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
            
    private  HashMap<Integer, byte[]> pages_hash;
    private  LinkedHashMap<Integer, List<PDAnnotation>> pages_annot;
    private  int thread_id;
    private  int thread_number;
    private  PDDocument document;
    private  PDDocument previus_document;
    private  int current_index;
    /**
     * Covers every page in this thread's stride, so a single changed page or a failed read makes
     * it false.
     */
    boolean equalPage = true;
    boolean equalAnnotation = true;

    public ThreadComparePage(HashMap<Integer, byte[]> pages_hash,
                             int thread_id,
                             int thread_number,
                             PDDocument previus_document,
                             PDDocument current_revision_doc,
                             LinkedHashMap<Integer, List<PDAnnotation>> pages_annot) {
        
        this.pages_hash = pages_hash;
        this.pages_annot = pages_annot;
        this.thread_id = thread_id;
        this.thread_number = thread_number;
        // Sets the starting point of the stride: with thread_number 3, thread 1 handles pages 1,
        // 4, 7 and so on.
        current_index = thread_id;
        this.document = current_revision_doc;
        this.previus_document = previus_document;
	
    }
    
    @Override
    public void run() {
        
    	while(current_index < document.getPages().getCount()) {

            PDPage new_page = document.getPages().get(current_index);
            try {
            	
                // A page with no stored hash counts as changed, because compare_page stores its
                // hash and then returns false.
                if(!compare_page(current_index, new_page)) {
                    equalPage = false;
                }
                
                if(annotationListUpdated(new_page.getAnnotations(), pages_annot.get(current_index))) {
                    
                    equalAnnotation=false;
                    
                }
                    
                // Stores this revision's annotations after the comparison, so the next revision is
                // compared against them.
                pages_annot.put(current_index, new_page.getAnnotations());
                    
            } catch (IOException ex) {
                // An error on one page is logged and that page counts as changed.
                logger.error(ex.getMessage(), ex);
                equalPage = false;
                equalAnnotation = false;
            }
            
            current_index+=thread_number;
    	}
    }
    
    public boolean isEqualPage(){
        
        return equalPage;
        
    }
    /**
     * Confronto dell'hash MD5 del content stream della pagina con quello memorizzato
     * @param page_index
     * @param new_page
     * @return 
     */
    private boolean compare_page(int page_index, PDPage new_page) throws IOException {
                boolean blnReturn = false;
        
        //se l'hash della pagina era gia' presente
        if(pages_hash.get(page_index)!=null){
            // The old hash is taken before update_page_hash overwrites the entry.
            byte[] oldhash = pages_hash.get(page_index);
            update_page_hash(page_index, new_page);
            byte[] newhash = pages_hash.get(page_index);
            if(Arrays.equals(oldhash, newhash)){
                blnReturn=true;
            }
        }
        else{
            //se la pagina non era presente
            update_page_hash(page_index, new_page);
        }
        return blnReturn;
    }
    
    
    /**
     * Aggiornamento dell'hash MD5 del content stream della pagina
     * @param page_index
     * @param page
     * @throws IOException 
     */
    private void update_page_hash(int page_index, PDPage page) throws IOException {
        
        // Hashes the page's content stream in 4096-byte blocks. The finally block closes the
        // stream even when reading fails, and the 16-byte MD5 result replaces the stored hash.
        InputStream is = page.getContents();
        
        MD5Digest digest = new MD5Digest();
        byte[] buffer = new byte[4096];
        int letti;
        
        try {
            while((letti=is.read(buffer))!=-1){
                digest.update(buffer,0,letti);
            }
        } finally {
            is.close();
        }
        
        int size = digest.getDigestSize();
        byte[] arrReturn = new byte[size];
        digest.doFinal(arrReturn, 0);
        
        pages_hash.put(page_index, arrReturn);
    }
    
    // ritorna true se la pagina presenta nuove annotazioni (esclusi i campi) o annotazioni con contenuto
    // modificato rispetto alla revisione precedente

    private boolean annotationListUpdated(List<PDAnnotation> annotatios, List<PDAnnotation> annotatios_prev) {
        
        boolean annotation_field = false;
        // With no remembered list, as for a page first seen in this revision, the annotations
        // count as unchanged.
        if(annotatios_prev==null) return false;
        
        LinkedList<PDAnnotation> annotation_non_presenti = new LinkedList<PDAnnotation>();
        
        for(int h=0; h<annotatios.size(); h++) {
           
            PDAnnotation new_annot = annotatios.get(h);
            
            // Annotations are matched by the key their dictionary has in its own document, and
            // compared as strings with the keys from the previous document.
            String new_id = document.getDocument().getKey(new_annot.getCOSObject()).toString();
            
            // Annotations that carry an FT entry are skipped, so field changes never set the
            // result here.
            if(new_annot.getCOSObject().getItem(COSName.FT)!=null) {
                continue;
            }
            
            PDAnnotation trovato = null;
            for(int d=0; d<annotatios_prev.size(); d++) {
            
                PDAnnotation prev_annot = annotatios_prev.get(d);
                
                String old_id = previus_document.getDocument().getKey(prev_annot.getCOSObject()).toString();
                
                if(new_id.equals(old_id)) {
                    trovato = prev_annot;
                    break;
                }
            }
            
            if(trovato==null) {
                
                annotation_non_presenti.add(new_annot);
                
                continue;
            }
            boolean content = true;
            // Compares every entry except P by its toString form; an entry missing from the old
            // annotation counts as a change.
            for (Map.Entry entry_trovato : new_annot.getCOSObject().entrySet()) {
                
                if(entry_trovato.getKey().equals(COSName.P))
                    continue;
                
                Object item_trovato = trovato.getCOSObject().getItem((COSName)entry_trovato.getKey());
                String trovata = item_trovato == null ? null : item_trovato.toString();
                if(!entry_trovato.getValue().toString().equals(trovata) ) {
                    
                    content = false;
                    break;
                    
                }
            }
            if (!content) {
                annotation_field=true;
                break;
            }

        }
        // Unmatched new annotations make the result true. Annotations that disappeared are not
        // looked for, since only the new list is scanned.
        if(!annotation_field && annotation_non_presenti.size()>0) {
            
            annotation_field = true;
            
        }
        
        return annotation_field;
            
    }
    
    private String safeNullString(String value) {
        // The loop body runs once: a non-null value is returned as it is, and null falls through
        // to the empty string.
        do{
            if(value==null){
                break;
            }
            return value;
        }
        while(true);

        return "";
    }

    public boolean isEqualAnnotation() {
        return equalAnnotation;
    }
}
