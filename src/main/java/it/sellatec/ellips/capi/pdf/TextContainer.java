/*
 * Swing panel that draws a block of text inside a fixed width and height, wrapping it into lines
 * and choosing a font size. paint first shrinks the font until calculateIfFit reports room left,
 * can then grow it to the largest size that still fits, and finally has paintAll draw the lines
 * from the top or, for anchorCorner 1, so that the last line ends near the bottom. Both measuring
 * and drawing break lines at the width and at each newline.
 */
package it.sellatec.ellips.capi.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.JPanel;

/**
 * Contiene il testo da inserire nell'appearance della firma.
 */
public class TextContainer extends JPanel {
    
    // attributi di classe
    
    private int m_width;
    private int m_height;
    private String m_text;
    /**
     * Carries the font as a text attribute. Each size change adds the new font over the whole
     * text, and this attribute, not the Graphics font, drives measuring and drawing.
     */
    private AttributedString styledText;
    
    // parametri relativi al font

    private Font optimalFontSize;
    /**
     * Changed by paint and never reset, so a later paint starts from the size found by the
     * previous one.
     */
    private int fontSize;
    private int fontStyle;
    private String fontName;
    /**
     * A value of 0 measures and draws from the top and 1 from the bottom. Any other value makes
     * calculateIfFit ignore line heights and makes drawing start at the top.
     */
    private int anchorCorner;
    
    // anchorCorner sta a indicare l'angolo da cui deve partire l'inserimento del testo
    // in alto (0) o in basso (1)
    
    /**
     * 
     * @param text: il testo
     * @param width: larghezza massima consentita per la visualizzazione del testo, in punti
     * @param height: altezza massima consentita per la visualizzazione del testo, in punti
     * @param name: nome del font usato
     * @param style: stile del font
     * @param size: dimensioni del font
     * @param anchorCorner: dove inserire il testo
     */
    
    public TextContainer(String text, int width, int height, String name, int style, int size, int anchorCorner) {

        m_text = text;

        m_width = width;
        m_height = height;
        styledText = new AttributedString(text);

        fontName = name;
        fontSize = size;
        fontStyle = style;
        optimalFontSize = new Font(fontName, fontStyle, fontSize);
        styledText.addAttribute(TextAttribute.FONT, optimalFontSize);
        this.anchorCorner = anchorCorner;
        
    }

    public String getText(){
        return m_text;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(m_width, m_height);
    }
    
    
    /**
     * Clears the background through paintComponent. It then shrinks the font until the text fits,
     * down to size 1. With scaleFont it also grows the font to the largest size that still fits,
     * up to 100.
     */
    public void paint(Graphics g, boolean scaleFont) { 
        
        super.paintComponent(g);
    
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (!System.getProperty("java.version").startsWith("1.5"))
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        FontRenderContext frc = g2.getFontRenderContext();
        g2.setFont(optimalFontSize);
        g2.setColor(Color.BLACK);

        //Considera una piccola indentatura dal bordo della grafica
        float offsetY = 5;
        float offsetX = 5;

        float startYPosition = offsetY;
        // Shrinks the font one point at a time while the text overflows, stopping at size 1 even
        // if it still does not fit.
        while( (startYPosition=calculateIfFit(frc, offsetX, offsetY))<0 && fontSize>1 ){
            fontSize--;
            optimalFontSize = new Font(fontName, fontStyle, fontSize);
            styledText.addAttribute(TextAttribute.FONT, optimalFontSize);
            frc = g2.getFontRenderContext();
        }
        
        if(scaleFont) {
        
            int sizeBeforeScale = fontSize;
            // Grows the font while space remains. A result of exactly 0 stops the loop, and at
            // size 100 growth stops even with space left.
            while( (startYPosition=calculateIfFit(frc, offsetX, offsetY))>0 && fontSize<100 ){
                fontSize++;
                optimalFontSize = new Font(fontName, fontStyle, fontSize);
                styledText.addAttribute(TextAttribute.FONT, optimalFontSize);
                frc = g2.getFontRenderContext();
            }
            // Steps back when the last increase overflowed: starting at 12 with 16 as the first
            // size that overflows, the loop ends at 16 and this returns to 15.
            if(startYPosition<0 && fontSize>sizeBeforeScale) {
                fontSize--;
                optimalFontSize = new Font(fontName, fontStyle, fontSize);
                styledText.addAttribute(TextAttribute.FONT, optimalFontSize);
                frc = g2.getFontRenderContext();
                startYPosition = calculateIfFit(frc, offsetX, offsetY);
            }
        }
        
        int fontSizeValid = fontSize;
        // For bottom anchoring the leftover space becomes the first line's top. With height 100,
        // 35 points left and 60 points of lines, the text ends at 95, five points above the
        // bottom; a negative leftover is clamped to the 5-point margin.
        if(anchorCorner==1)
            startYPosition = Math.max(offsetY, startYPosition);
        else
            startYPosition = offsetY;
            
        optimalFontSize = new Font(fontName, fontStyle, fontSizeValid);
        styledText.addAttribute(TextAttribute.FONT, optimalFontSize);
        frc = g2.getFontRenderContext();
        paintAll(g2, frc, offsetX, startYPosition);       
    }
    

    private void paintAll(Graphics2D g2, FontRenderContext frc, float offsetX, float startYPosition) {
        AttributedCharacterIterator m_iterator = styledText.getIterator();
        int m_start = m_iterator.getBeginIndex();
        int m_end = m_iterator.getEndIndex();
        LineBreakMeasurer measurer = new LineBreakMeasurer(m_iterator,frc);
        measurer.setPosition(m_start);
        float x = offsetX;
        float y = startYPosition;
        int nextOffset = 0;
        while (measurer.getPosition() < m_end) {
            nextOffset = measurer.nextOffset(m_width-offsetX);
            // nextTextIndex cuts the line at the first newline past the current position. At
            // position 10, with a break offset of 30 and a newline at 18, the line covers 10 to
            // 18; the next line begins at that newline, which its search skips because it starts
            // one past the position.
            nextOffset = nextTextIndex(nextOffset, measurer.getPosition(), m_text);
            TextLayout layout = measurer.nextLayout(m_width-offsetX, nextOffset, false);
            y += layout.getAscent();
            float dx = layout.isLeftToRight() ?
            0 : m_width - offsetX - layout.getAdvance();
            layout.draw(g2, x+dx, y);
            y += layout.getDescent() + layout.getLeading();
        }
    }
    
    private int nextTextIndex(int nextOffset, int measurerPosition, String text) {
        for(int i=measurerPosition+1; i<nextOffset; i++){
            if(text.charAt(i) == '\n'){
                return i;
            }
        }
        return nextOffset;
    }
    
    private float calculateIfFit(FontRenderContext frc, float offsetX, float offsetY){
        AttributedCharacterIterator m_iterator = styledText.getIterator();
        int m_start = m_iterator.getBeginIndex();
        int m_end = m_iterator.getEndIndex();
        LineBreakMeasurer measurer = new LineBreakMeasurer(m_iterator,frc);
        measurer.setPosition(m_start);
        // Computes the vertical space left: the height minus the starting margin minus all line
        // heights, which comes out the same for both anchors. With height 100, margin 5 and three
        // 20-point lines it is 35; a negative result means the text overflows.
        float y = offsetY;
        if(anchorCorner==1)
            y = (float)m_height - offsetY;
        int nextOffset = 0;
        while (measurer.getPosition() < m_end) {
            nextOffset = measurer.nextOffset(m_width-offsetX);
            nextOffset = nextTextIndex(nextOffset, measurer.getPosition(), m_text);
            TextLayout layout = measurer.nextLayout(m_width-offsetX, nextOffset, false);
            if(anchorCorner==0) {
                y += layout.getAscent()+layout.getDescent()+layout.getLeading();
            } else if(anchorCorner==1) {
                y -= layout.getAscent()+layout.getDescent()+layout.getLeading();
            }
        }
        if (anchorCorner==1)
            return y;
        else
            return m_height-y;
    }

}
