/*
 * Holds one image and a table of rectangles within it, loaded from a byte array at construction.
 * drawTransformed shows one rectangle by clipping to it and drawing the whole image through Nokia
 * DirectGraphics, optionally mirrored. drawPart uses the standard drawRegion instead.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public Image image = null;

    public int[] srcX = null;
    public int[] srcY = null;

    public int[] regionW = null;
    public int[] regionH = null;
    
    public SpriteSheet(Image image, byte[] regionData) {
       
        this.image = image;
        loadRegions(regionData);
            
    }
    
    /**
     * Layout: byte 0 is the index size (1 or 2), byte 1 the unsigned region count, then one record
     * per region. Each record holds an index, x, y, width and height, using one byte each or two
     * big-endian bytes each. Other index sizes leave every region at 0, and null data leaves the
     * arrays null.
     */
    private void loadRegions(byte[] data) {
    
        if (data != null) {
        
            byte indexSize = data[0];
            int count = data[1] & 0xff;
            
            srcX = new int[count];
            srcY = new int[count];
            regionW = new int[count];
            regionH = new int[count];
            
            int i = 0;
            
            switch (indexSize) {
            
                case 1: // load 1-byte region indexes
    
                    i = count * 5; // bytes to read

                    int n = 0;                    
                    int k = 0;
                    
                    for (int j = 0; j < i; j += 5) {
                    
                        // The record's own index picks the slot, so records may come in any order;
                        // an index at or above count throws, and slots that no record names stay
                        // 0.
                        k = data[2 + j] & 0xff; // region index to assign to

                        srcX[k] = data[3 + j] & 0xff;
                        srcY[k] = data[4 + j] & 0xff;
                        regionW[k] = data[5 + j] & 0xff;
                        regionH[k] = data[6 + j] & 0xff;
                        
                    }
                    
                    break;
                
                case 2: // load 2-byte region indexes
                
                    i = count * 10; // bytes to read

                    for (int j = 0; j < i; j += 10) {
                    
                        k = 2 + j;
                        
                        // Big-endian pairs: bytes 0x01, 0x2C give 300.
                        n = ((data[k++] & 0xff) << 8) | (data[k++] & 0xff);
                        srcX[n] = ((data[k++] & 0xff) << 8) | (data[k++] & 0xff);
                        srcY[n] = ((data[k++] & 0xff) << 8) | (data[k++] & 0xff);
                        regionW[n] = ((data[k++] & 0xff) << 8) | (data[k++] & 0xff);
                        regionH[n] = ((data[k++] & 0xff) << 8) | (data[k++] & 0xff);
                        
                    }
            
            }
            
        }
        
    }
    
    /**
     * Clips to the region's rectangle at x, y and draws the whole image offset so only the region
     * shows through; the clip stays set after the call.
     */
    public final void drawTransformed(
        Graphics g,
        DirectGraphics dg,
        int regionIndex, 
        int x, 
        int y, 
        int anchor,
        int transform) {
     
        // region 
        int sx = srcX[regionIndex];
        int sy = srcY[regionIndex];
        int sw = regionW[regionIndex];
        int sh = regionH[regionIndex];
 
        // limit draw area to region size
        g.setClip(x, y, sw, sh);
 
        // image
        int iw = image.getWidth();
		
		// only the plain and horizontally flipped cases are drawn
		switch(transform) {
			case 0:
				// Example: a region at source x 32 drawn at x 100 places the image at 68, so
				// source column 32 lands on 100.
				dg.drawImage(image, x - sx, y - sy, anchor, transform);
				break;
							
			case DirectGraphics.FLIP_HORIZONTAL:
				// With image width 128, sx 32, sw 16 and x 100, the mirrored image starts at 20
				// and source column c lands on 20 + 127 - c, so columns 47 down to 32 fill 100 to
				// 115, the clip.
				dg.drawImage(image, x - iw + sx + sw, y - sy,  anchor, transform);
				break;
		}		
        
    }
  
    /**
     * No transform and no clip change; the region is always anchored at its top left.
     */
    public final void drawPart(Graphics g, int regionIndex, int x, int y) {
    
        g.drawRegion(image, srcX[regionIndex], srcY[regionIndex], 
            regionW[regionIndex], regionH[regionIndex], 0, x, y, Graphics.TOP | Graphics.LEFT);
    
    }
    
    
}
