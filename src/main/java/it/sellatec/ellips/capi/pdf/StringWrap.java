package it.sellatec.ellips.capi.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Contiene metodi utilitari per fare il wrapping delle stringhe.
 */
public class StringWrap {
    
    //Mappa delle stringhe tramite le quali il testo può essere 'rotto' durante le operazioni di wrapping
    //ogni stringa viene associata a un 'peso', che determina la sua precedenza nel caso sia trovata
    // piu' volte nella sottostringa a disposizione per l'operazion in corso
    
    public HashMap<String,Integer> breakable = new HashMap<String,Integer>();
    
    /**
     * A higher weight makes a character a preferred break point: a space beats a comma, and a
     * hyphen is the weakest.
     */
    public StringWrap () {
        
        breakable.put(" ",40);
        breakable.put(",",30);
        breakable.put(";",20);
        breakable.put(".",10);
        breakable.put("/",10);
        breakable.put("\\",10);
        breakable.put("_",10);
        breakable.put("-",5);
        
    }
    
    /**
     * Esegue il wrapping di una lista di stringhe rispetto a una grandezza target.
     * @param multiText
     * @param targetWidth
     * @param font
     * @param fontSize
     * @return
     * @throws IOException 
     */
    
    public List<String> performWrap(List<String> multiText, float targetWidth, PDFont font, int fontSize) throws IOException {
        List<String> wrap = new ArrayList<String>();
        for (String text: multiText) {
            if(!text.isEmpty()) {
                int index=0; // indice di inizio sottostringa correntemente vagliata
                // Estimates characters per line as length divided by the number of lines needed.
                // Widths from getStringWidth are in thousandths of the font size, hence
                // /1000*fontSize. For 120 characters measuring 3.5 target widths, ceil gives 4
                // lines, so 30 characters per line; the break search scans twice that.
                int cols= text.length() / 
                        ((int)Math.ceil((font.getStringWidth(text)/1000*fontSize)/targetWidth));
                int last=index;        
                while ( (font.getStringWidth(text.substring(index))/1000*fontSize) > targetWidth ) {
                    last=index;
                    index =  bestBreakIndex(text, index, cols * 2, font, fontSize, targetWidth);
                    // No usable break point means the index did not advance. The rest of the text
                    // is then added as one line, even if it is wider than the target.
                    if (index==last) {
                        //in caso di impossibilita' di wrapping, esce dal ciclo
                        break;
                    }
                    // The break character opens the next piece, and trim removes it only when it
                    // is whitespace.
                    wrap.add(text.substring(last, index).trim());
                }
                wrap.add(text.substring(index).trim()); 
            }
            else {
                //se la stringa è vuota viene aggiunta direttamente, senza operazioni di wrapping
                wrap.add(text);
            }
        }
        return wrap;
    }
    
    /**
     * Metodo usato su una stringa per trovare, approssimativamente, il miglior indice di 'rottura' possibile (non valutando, cioé,
     * la composizione del testo nel singolo carattere, ma occupandosi della lunghezza della stringa
     * (all'interno di una finestra di dimensioni scelte), il miglior punto per tagliare il testo). Nel metodo, più della complessità,
     * si guarda al valore euristico del break.
     * @param text
     * @param start
     * @param radius
     * @param font
     * @param fontSize
     * @param targetWidth
     * @return
     * @throws IOException 
     */
    private int bestBreakIndex(String text, int start, int radius, PDFont font, int fontSize, float targetWidth) throws IOException {
        int i = start;//indice da cui partire
        int bestIndex = start;
        float bestWeight = 0;
        while (i<=start+radius) {
            Integer charWeight=null;
            if (i>text.length()-1) { break; } //ferma il loop quando raggiunge la fine della stringa
            try {
                charWeight = breakable.get(text.substring(i,i+1));
            } catch (IndexOutOfBoundsException e) {}
            if (charWeight!=null) {
                float w = font.getStringWidth(text.substring(start, i))/1000*fontSize;
                if (w<=targetWidth) {
                    // The weight is divided by the distance from the far end of the window, which
                    // favours longer lines. With start 0 and radius 60, a space at 55 scores 40/6
                    // ≈ 6.7, while a space at 20 scores 40/41 ≈ 1.0.
                    float examWeight = ((float)charWeight) / Math.abs((start+radius+1)-i);
                    if (examWeight>bestWeight) {
                        bestIndex=i;
                        bestWeight = examWeight;
                    }
                } else {
                    // Once the text before a candidate is too wide, every later candidate is wider
                    // still, so the scan stops.
                    break;
                }
            }
            i++;
        }
        // The result is kept below the last index, so at least the final character is left for the
        // remaining piece.
        return Math.min(bestIndex,text.length()-1);
    }
    
}
