package it.sellatec.ellips.capi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

//
//this class stores the comment of a zip file into a buffer
//
public class ZipCommentOutputStream extends OutputStream
{
    private final static byte[] MAGIC_DIR_END = { 'P', 'K', 5, 6 }; // [0x50,0x4b,0x05,0x06]: End Of Central Directory signature

    private final static int COMMENT_SIZE_AFTER_MAGIC_INDEX = 20; // postion of the comment size in the entire END OF CDR (header+payload)

    private final static int COMMENT_START_AFTER_MAGIC_INDEX = 22; //starting comment index in the entire END OF CDR (header+payload)
   
    private final ByteArrayOutputStream commentBuff;//readed comment part

    private final ShiftingBuffer<Byte> magicDirEndBuff;//utility buffer to store the last four bytes readed from the stream
        
    private boolean isMagicEndFound = false;//flag MAGIC_DIR_END signature reading

    private int bytesReadAfterMagicDirEnd = 0;//count the number of bytes read after the magic

    private int commLengthInZip = 0;//comment length bytes from the footer -> byte1 + byte2x256

    public ZipCommentOutputStream() {
        super();
        this.commentBuff = new ByteArrayOutputStream();
        this.magicDirEndBuff = new ShiftingBuffer<Byte>(MAGIC_DIR_END.length);
    }
 
    /**
     * Throws when the number of comment bytes seen differs from the length in the footer, for
     * example if the stream has not yet received the whole archive.
     */
    public byte[] getCommentBuffer() throws IOException
    {
    	if (this.commentBuff.size() != this.commLengthInZip)
        {
            throw(new IOException("ZIP comment real length is different from the one specified in footer table."));
        }
        return(this.commentBuff.toByteArray());
    }
 
    //used to get the byte written out the stream
    @Override
    public void write(final int b) throws IOException {
        // Once the four-byte signature has been seen, later bytes count as footer data; a later
        // signature replaces the earlier one, so the last occurrence is taken as the footer.
        if(!this.isMagicEndFound) //MAGIC_DIR_END signature not found
        {
        	//keep reading and try to find the MAGIC_DIR_END magic
            this.magicDirEndBuff.update((byte)b);
            // Nothing is compared until four bytes have arrived and the window is full.
            if (this.magicDirEndBuff.getActualSize() < ZipCommentOutputStream.MAGIC_DIR_END.length)
            {
                return;
            }
            this.isMagicEndFound = this.isMagicInWindow();
        }
        else //comment length bytes and the comment are now expected
        {
            this.magicDirEndBuff.update((byte)b);
            if (this.isMagicInWindow())
            {
                this.bytesReadAfterMagicDirEnd = 0;
                this.commLengthInZip = 0;
                this.commentBuff.reset();
                return;
            }
        	this.bytesReadAfterMagicDirEnd++;
            // The count starts at 1 for record offset 4, so record offset equals count + 3. Count
            // 17 is offset 20, the low byte of the comment length; count 18 is offset 21, the high
            // byte; comment bytes run from count 19 onward. The length is little-endian: bytes 2C
            // 01 give 44 + 256 = 300.
            if(this.bytesReadAfterMagicDirEnd == COMMENT_SIZE_AFTER_MAGIC_INDEX + 1 - MAGIC_DIR_END.length)
            {
            	//first of the length/2 bytes of comment
                this.commLengthInZip += (b & 0xFF);
            }
            else if (this.bytesReadAfterMagicDirEnd == COMMENT_START_AFTER_MAGIC_INDEX - MAGIC_DIR_END.length)
            {
            	//second of the length/2 bytes of comment
                this.commLengthInZip += (b & 0xFF)*256;
            }
            else if (this.bytesReadAfterMagicDirEnd >= COMMENT_START_AFTER_MAGIC_INDEX - MAGIC_DIR_END.length)
            {
            	//start to write the real comment in the byte array
                this.commentBuff.write(b);
            }
            
        }
    }

    private boolean isMagicInWindow()
    {
        final List<Byte> buff = this.magicDirEndBuff.getValue();
        for(int k=0;k<MAGIC_DIR_END.length; k++)
        {
            if((byte)buff.get(k) != ZipCommentOutputStream.MAGIC_DIR_END[k])
            {
                return false;
            }
        }
        return true;
    }
}
