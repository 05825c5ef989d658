/*
 * Loads frame layouts and timed sequences from byte arrays, then draws one frame at a time by
 * blitting its parts from the inherited sprite sheet. The super constructor loads the regions
 * first, and loadFrames reads their sizes to compute each frame's extent, so region data must
 * exist before frames are loaded. loadSequence fills one sequence slot with frame ids and
 * durations. frameIndexAt turns elapsed time into a position in that sequence, and drawFrame takes
 * that position, with -1 meaning draw nothing. It places each part according to the anchor and one
 * of eight orientations.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits the image and the region arrays; all frame and sequence data is kept in public fields
 * that callers may read directly.
 */
public final class Animation extends SpriteSheet {

    /**
     * Per frame, the largest right or bottom edge (part offset plus region size) over its parts,
     * never below 0; the origin is not included. Used to shift the frame for RIGHT, BOTTOM and
     * centred anchoring.
     */
    public int[] extentX = null;
    public int[] extentY = null;

    /**
     * Per-frame origin, read as signed bytes, so -128 to 127; added to every part offset of that
     * frame when drawing.
     */
    public int[] originX = null;
    public int[] originY = null;

    /**
     * Indexed by frame, then by part: region index (0 to 255) and signed offset of each part, in
     * load order, which is also the draw order.
     */
    public int[][] partIds = null;
    public int[][] partXs = null;
    public int[][] partYs = null;

    /**
     * Indexed by sequence: frame ids into the per-frame arrays and how long each is shown. Rows
     * stay null until loadSequence fills them.
     */
    public int[][] frameIds = null;
    public int[][] frameTimes = null;

    /**
     * Per sequence, the sum of its frame times, in the same units as the time given to
     * frameIndexAt.
     */
    public long[] totalTime = null;
    
    /**
     * sequenceCount fixes how many sequence slots exist, so every seqIndex later passed to
     * loadSequence must be below it.
     */
    public Animation(Image image, byte[] regionData, int sequenceCount) {
        
        super(image, regionData);
        
        this.frameIds = new int[sequenceCount][];
        this.frameTimes = new int[sequenceCount][];
        this.totalTime = new long[sequenceCount];
        
    }    
    
    /**
     * Layout: one unsigned frame-count byte, then for each frame an unsigned part count, signed
     * origin x and y, then three bytes per part: unsigned region index and signed x and y offsets.
     * A null array leaves every frame array null; a second call replaces all frames.
     */
    public final void loadFrames(byte[] data) {
    
        if (data != null) {
        
            int i = 0;
            int frameCount = 0;
            int partCount = 0;
            int pos = 0;
            int region = 0;
        
            // Masked so counts from 128 to 255 stay positive: byte 0xC8 gives 200, not -56.
            frameCount = data[pos] & 0xff;
            this.extentX = new int[frameCount];
            this.extentY = new int[frameCount];
            this.originX = new int[frameCount];
            this.originY = new int[frameCount];
            this.partIds = new int[frameCount][];
            this.partXs = new int[frameCount][];
            this.partYs = new int[frameCount][];
            
            pos++;
        
            // loop through each frame
            for (i = 0; i < frameCount; i++) {

                partCount = data[pos++] & 0xff;

                // Not masked, so origin bytes keep their sign.
                this.originX[i] = data[pos++];
                this.originY[i] = data[pos++];
                
                this.partIds[i] = new int[partCount];
                this.partXs[i] = new int[partCount];
                this.partYs[i] = new int[partCount];
                
                extentX[i] = 0;
                extentY[i] = 0;
            
                // loop through each part of each frame
                for (int j = 0; j < partCount; j++) {

                    // The region index must be below the number of loaded regions, or the extent
                    // lookup below throws.
                    region = data[pos++];
                    partIds[i][j] = region & 0xff;
                    partXs[i][j] = data[pos++];
                    partYs[i][j] = data[pos++];

                    // Example: parts at x -4 with width 10 and at x 6 with width 8 give edges 6
                    // and 14, so extentX is 14; a frame whose parts all end left of 0 keeps extent
                    // 0.
                    if (partXs[i][j] + regionW[partIds[i][j]] > extentX[i])
                        extentX[i] = partXs[i][j] + regionW[partIds[i][j]];
                    
                    if (partYs[i][j] + regionH[partIds[i][j]] > extentY[i])
                        extentY[i] = partYs[i][j] + regionH[partIds[i][j]];
                        

                }

            }
            
        }
    
    }
    
    /**
     * Layout: an unsigned frame-count byte, then four bytes per frame: frame id and duration, each
     * 16-bit little-endian (0 to 65535). A null array leaves the slot unchanged, so an unloaded
     * slot keeps making frameIndexAt return -1.
     */
    public final void loadSequence(int seqIndex, byte[] data) {

        if (data != null) {
        
            int frameCount = data[0] & 0xff;
            int pos = 1;

            this.frameIds[seqIndex] = new int[frameCount];
            this.frameTimes[seqIndex] = new int[frameCount];
            this.totalTime[seqIndex] = 0;

            // loop through each frame in the sequence (little-endian 16-bit values)
            for (int i = 0; i < frameCount; i++) {

                // Java evaluates operands left to right, so the first byte read is the low byte:
                // bytes 0x05, 0x01 give 5 + 256 = 261.
                this.frameIds[seqIndex][i] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                this.frameTimes[seqIndex][i] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

                this.totalTime[seqIndex] += this.frameTimes[seqIndex][i];

            }

        }
        
    }
    
    /**
     * Returns the position within the sequence, not the frame id, whose time span holds the given
     * time. It returns -1 if the sequence is unloaded, or if the time has run past the end without
     * repeat. Example: frame times 100, 50, 200: time 120 skips frame 0 because 0 + 100 is not
     * above 120, then stops at 1 because 100 + 50 > 120.
     */
    public final int frameIndexAt(int sequenceIndex, long time, boolean repeat) {

        long t = 0;
        int frameIndex = -1;

        if (frameTimes[sequenceIndex] == null) {
            return -1;
        }

        // Repeat wraps with modulo: in a sequence lasting 350, time 420 becomes 70 and gives
        // position 0, and time 350 restarts at 0.
        if (time >= totalTime[sequenceIndex]) {
            if (!repeat)
                return -1;
            else
                time = time % totalTime[sequenceIndex];
        }
        
        // A frame with duration 0 is never chosen, since t + 0 is not greater than a time at or
        // past t.
        for (int i = 0; i < frameTimes[sequenceIndex].length; i++) {

            if ((t + frameTimes[sequenceIndex][i]) > time) {
                frameIndex = i;
                break;
            }
            
            t += frameTimes[sequenceIndex][i];

        }

        return frameIndex;
        
    }
    
    /**
     * Fetches a DirectGraphics from g on every call; callers drawing many frames can pass one to
     * the other overload instead.
     */
    public final void drawFrame(Graphics g, int sequenceIndex, int frameIndex, int x, int y, int anchor, int orientation) {
        drawFrame(g, DirectUtils.getDirectGraphics(g), sequenceIndex, frameIndex, x, y, anchor, orientation);
    }

    // orientation selects one of eight orientations (0-7)
    public final void drawFrame(Graphics g, DirectGraphics dg, int sequenceIndex, int frameIndex, int x, int y, int anchor, int orientation) {
    
        // frameIndex is a position in the sequence as returned by frameIndexAt, so -1 draws
        // nothing; the frame id stored there selects the part layout.
        if (frameIndex > -1) {

            int i = 0;
            int transform = 0;
            int posX = 0;
            int posY = 0;

            int frameId = frameIds[sequenceIndex][frameIndex];
            int partCount = partIds[frameId].length;
            int[] parts = partIds[frameId];

            // Each part is drawn with a TOP | LEFT anchor, because the offsets computed below
            // already contain the anchoring and origin.
            for (i = 0; i < partCount; i++) {

                // Reset for each part because each anchoring block sets only one of the two; an
                // orientation outside 0 to 7 leaves both at 0 and transform at 0, so the part is
                // drawn at x, y.
                posX = 0;
                posY = 0;
                
                // Horizontal anchoring: LEFT places the frame by its origin, RIGHT shifts it left
                // by the extent, anything else centres on half the extent. Orientations 2 and 3 mirror
                // the offset and subtract the part width so mirrored parts keep their edges lined
                // up.
                if ( (anchor & Graphics.LEFT) != 0 ) {

                    // LEFT is tested before RIGHT, so an anchor holding both uses LEFT. Example
                    // for orientation 0: part x 3 with origin x -2 gives posX 1.
                    switch (orientation) {
                        case 0:
                            posX = partXs[frameId][i] + originX[frameId];
                            break;
                        case 1:
                            posX = partXs[frameId][i] + originX[frameId];
                            break;
                        case 2:
                            // Example: part x 3, origin -2 and region width 10 give -3 + 2 - 10 =
                            // -11, so a part that covered 1 to 11 now covers -11 to -1, mirrored
                            // about x.
                            posX = -partXs[frameId][i] - originX[frameId] - regionW[parts[i]];
                            break;
                        case 3:
                            posX = -(partXs[frameId][i] + originX[frameId]) - regionW[parts[i]];
                            break;
                        case 4:
                            // Orientations 4 to 7 swap axes: the horizontal offset goes into posY,
                            // and the vertical block below fills posX.
                            posY = partXs[frameId][i] + originX[frameId];
                            break;
                        case 5:
                            posY = partXs[frameId][i] + originX[frameId];
                            break;
                        case 6:
                            posY = -(partXs[frameId][i] + originX[frameId]) - regionW[parts[i]];
                            break;
                        case 7:
                            posY = -(partXs[frameId][i] + originX[frameId]) - regionW[parts[i]];
                            break;
                    } 

                }
                else if ( (anchor & Graphics.RIGHT) != 0 ) {

                    // The same offsets minus the full width extent: with extent 14, the LEFT
                    // example's posX of 1 becomes -13, so the frame's right edge lands on x.
                    switch (orientation) {
                        case 0:
                            posX = partXs[frameId][i] + originX[frameId] - extentX[frameId];
                            break;
                        case 1:
                            posX = partXs[frameId][i] + originX[frameId] - extentX[frameId];
                            break;
                        case 2:
                            posX = extentX[frameId] - partXs[frameId][i] - originX[frameId] - regionW[parts[i]];
                            break;
                        case 3:
                            posX = -(partXs[frameId][i] + originX[frameId] - extentX[frameId]) - regionW[parts[i]];
                            break;
                        case 4:
                            posY = partXs[frameId][i] + originX[frameId] - extentX[frameId];
                            break;
                        case 5:
                            posY = partXs[frameId][i] + originX[frameId] - extentX[frameId];
                            break;
                        case 6:
                            posY = -(partXs[frameId][i] + originX[frameId] - extentX[frameId]) - regionW[parts[i]];
                            break;
                        case 7:
                            posY = extentX[frameId] - partXs[frameId][i] - originX[frameId] - regionW[parts[i]];
                            break;
                        
                    } 


                }
                else {

                    // Half the extent uses integer division, so an odd extent of 15 shifts by 7
                    // and the frame sits half a pixel right of the exact centre.
                    switch (orientation) {
                        case 0:
                            posX = partXs[frameId][i] + originX[frameId] - (extentX[frameId]/2);
                            break;
                        case 1:
                            posX = partXs[frameId][i] + originX[frameId] - (extentX[frameId]/2);
                            break;
                        case 2:
                            posX = extentX[frameId]/2 - partXs[frameId][i] - originX[frameId] - regionW[parts[i]];
                            break;
                        case 3:
                            posX = -(partXs[frameId][i] + originX[frameId] - (extentX[frameId]/2)) - regionW[parts[i]];
                            break;
                        case 4:
                            posY = partXs[frameId][i] + originX[frameId] - (extentX[frameId]/2);
                            break;
                        case 5:
                            posY = partXs[frameId][i] + originX[frameId] - (extentX[frameId]/2);
                            break;
                        case 6:
                            posY = -(partXs[frameId][i] + originX[frameId] - (extentX[frameId]/2)) - regionW[parts[i]];
                            break;
                        case 7:
                            posY = extentX[frameId]/2 - (partXs[frameId][i] + originX[frameId]) - regionW[parts[i]];
                            break;
                        
                    } 

                }

                // Vertical anchoring follows the same rule with TOP, BOTTOM and the centre, using
                // the height extent; odd orientations mirror vertically, and for 4 to 7 the y offset sets
                // x.
                if ( (anchor & Graphics.TOP) != 0 ) {

                    // TOP is tested before BOTTOM; VCENTER, BASELINE or no vertical flag fall to
                    // the centred branch.
                    switch (orientation) {
                        case 0:
                            posY = partYs[frameId][i] + originY[frameId];
                            break;
                        case 1:
                            posY = -(partYs[frameId][i] + originY[frameId]) - regionH[parts[i]];
                            break;
                        case 2:
                            posY = partYs[frameId][i] + originY[frameId];
                            break;
                        case 3:
                            posY = -(partYs[frameId][i] + originY[frameId]) - regionH[parts[i]];
                            break;
                        case 4:
                            posX = partYs[frameId][i] + originY[frameId];
                            break;
                        case 5:
                            posX = -(partYs[frameId][i] + originY[frameId]) - regionH[parts[i]];
                            break;
                        case 6:
                            posX = partYs[frameId][i] + originY[frameId];
                            break;
                        case 7:
                            posX = -(partYs[frameId][i] + originY[frameId]) - regionH[parts[i]];
                            break;
                    }
                } 
                else if ( (anchor & Graphics.BOTTOM) != 0 ) {

                    switch (orientation) {
                        case 0:
                            posY = partYs[frameId][i] + originY[frameId] - extentY[frameId];
                            break;
                        case 1:
                            posY = -(partYs[frameId][i] + originY[frameId] - extentY[frameId]) - regionH[parts[i]];
                            break;
                        case 2:
                            posY = partYs[frameId][i] + originY[frameId] - extentY[frameId];
                            break;
                        case 3:
                            posY = -(partYs[frameId][i] + originY[frameId] - extentY[frameId]) - regionH[parts[i]];
                            break;
                        case 4:
                            posX = partYs[frameId][i] + originY[frameId] - extentY[frameId];
                            break;
                        case 5:
                            posX = -(partYs[frameId][i] + originY[frameId] - extentY[frameId]) - regionH[parts[i]];
                            break;
                        case 6:
                            posX = partYs[frameId][i] + originY[frameId] - extentY[frameId];
                            break;
                        case 7:
                            posX = extentY[frameId] - partYs[frameId][i] - originY[frameId] - regionH[parts[i]];
                            break;
                    } 

                }
                else {

                    switch (orientation) {
                        case 0:
                            posY = partYs[frameId][i] + originY[frameId] - (extentY[frameId]/2);
                            break;
                        case 1:
                            posY = -(partYs[frameId][i] + originY[frameId] - extentY[frameId]/2) - regionH[parts[i]];
                            break;
                        case 2:
                            posY = partYs[frameId][i] + originY[frameId] - extentY[frameId]/2;
                            break;
                        case 3:
                            posY = -(partYs[frameId][i] + originY[frameId] - extentY[frameId]/2) - regionH[parts[i]];
                            break;
                        case 4:
                            posX = partYs[frameId][i] + originY[frameId] - extentY[frameId]/2;
                            break;
                        case 5:
                            posX = -(partYs[frameId][i] + originY[frameId] - extentY[frameId]/2) - regionH[parts[i]];
                            break;
                        case 6:
                            posX = partYs[frameId][i] + originY[frameId] - extentY[frameId]/2;
                            break;
                        case 7:
                            posX = -(partYs[frameId][i] + originY[frameId] - (extentY[frameId]/2)) - regionH[parts[i]];
                            break;
                    }

                }

                            // map the orientation to a DirectGraphics manipulation value
                            transform = 0;
                            // Orientations outside 0 to 7 keep transform 0; the chosen value goes
                            // to drawTransformed unchanged.
                            switch (orientation) {
                                case 0:
                                    transform = 0;
                                    break;
                                case 1:
                                    transform = 8372;
                                    break;
                                case 2:
                                    transform = DirectGraphics.FLIP_HORIZONTAL;
                                    break;
                                case 3:
                                    transform = 180;
                                    break;
                                case 4:
                                    transform = 8462;
                                    break;
                                case 5:
                                    transform = 90;
                                    break;
                                case 6:
                                    transform = 270;
                                    break;
                                case 7:
                                    transform = 8282;
                                    break;
                            }
                
                // Draw part of the sprite
                this.drawTransformed(g, dg, parts[i], x + posX, y + posY, Graphics.TOP | Graphics.LEFT, transform);

            }
        }
    
    }
    
}
