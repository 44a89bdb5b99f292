package com.seltanex.formats;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.Utilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * Represents a String message in the SFM2 file format. The string consists of a
 * line count and then each line as a string. The string string is allowed to
 * contain a few special control codes that determine the graphics and flashing
 * behavior of the individual lines. LineEffects objects can be extracted from
 * the SFM2 string and an SFM2 string can be constructed from a plaintext and a
 * LineEffects object.
 */
@Embedded
public class Sfm2String extends SfmString implements OperatingEnvironment {
    
    private final static String LOG_ID = "Sfm2String";
    
    private static final int ANIMATION_MOVING_DURATION = 1300;
    private static final int ANIMATION_LAST_FRAME_DURATION = 800;
    
    private static final String FLASH_STRING = "\f32";
    
    public Sfm2String() {
        
    }

    /**
     * Builds a SfmString from a DataInput.
     * @param in - The input data to parse.
     * @throws IOException 
     */
    public Sfm2String(DataInput in) throws IOException {
        super(in);
    }
    
    /**
     * Builds a SfmString containing a line count and the string string to be 
     * encoded in this SfmString.
     * @param lines - The number of lines in the string.
     * @param s - the string string contained in this SfmString.
     */
    public Sfm2String(int lines, String s) {
        super(lines, s);
    }

    /**
     * Builds a SfmString from another SfmString by cloning the contents.
     * @param ss - The SfmString to copy.
     */
    public Sfm2String(Sfm2String ss) {
        super(ss);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(7);
        out.writeByte(lineCount);
        out.writeUTF(text);
    }
    
    @Override
    public LineEffects getLineEffects() {
        boolean[] flash = new boolean[lineCount];
        int[] graphics = new int[lineCount];
        
        String[] lines = SfmString.splitIntoLines(text);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            flash[i] = line.indexOf('\f') != -1;
            int pos = line.indexOf('\u000b');
            if (pos == -1) {
                graphics[i] = -1;
            } else {
                try {
                    graphics[i] = Integer.parseInt(line.substring(pos + 1, pos + 3));
                } catch (Exception ex) {
                    Log.warn(LOG_ID, ex);
                    graphics[i] = -1;
                }
            }
        }
        
        return new LineEffects(flash, graphics);
    }
    
    public static Sfm2String interpolate(String text, LineEffects le) {
        String[] lines = SfmString.splitIntoLines(text.replaceAll("\u0008", "").replaceAll("\u001b", ""));
        int line_count = 0;
        StringBuilder text_builder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            try {
                int gid = le.graphics[i];
                text_builder.append(lines[i]);
                if (gid != -1) {
                    text_builder.append('\u000b' + (gid > 9 ? Integer.toString(gid) : "0" + Integer.toString(gid)));
                }
                if (le.flashing[i]) {
                    text_builder.append(FLASH_STRING);
                }
                text_builder.append("\n");
                line_count++;
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
                if (text_builder.charAt(text_builder.length() - 1) != '\n') {
                    text_builder.append('\n');
                }
            }
        }
        
        return new Sfm2String(line_count, text_builder.toString());
    }
    
    /**
     * Removes all text effecs from the SFM2 string. There are no extra line 
     * spaces inserted in place of superscript or subscript text. All text is 
     * plain text.
     * @param text
     * @return 
     */
    public static String stripOutFormattingCharacters(String text) {
        String new_text = text;
        // Replace newline characters to space charcters.
        new_text = new_text.replaceAll("\n", " ");
        new_text = new_text.replaceAll("\u0002", "");
        new_text = new_text.replaceAll("\u0013", "");
        new_text = new_text.replaceAll("\u0003", "");
        new_text = new_text.replaceAll("\u0004", "");
        new_text = new_text.replaceAll("\f", "");
        new_text = new_text.replaceAll("\u001b", "");
        // Remove the length-prefixed block that follows a backspace marker.
        int pos = new_text.indexOf('\u0008');
        if (pos != -1) {
            try {
                int len = Integer.parseInt(new_text.substring(pos + 1, pos + 3));
                new_text = new_text.substring(0, pos) + new_text.substring(pos + 3 + len);
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
            }
        }
        new_text = new_text.replaceAll("\b", "");
        new_text = new_text.replaceAll("\u0005", "");
        new_text = new_text.replaceAll("\u0006", "");
        
        return new_text;
    }

    @Override
    public String renderingProblem() {
        return null;
    }
    
    private static final class Line {
        boolean animated;
        boolean flashing;
        int on;
        int off;
        
        int graphicID;
        int cycleTime;
        int drawDelay;
        
        int y;
        int height;
        
        public Line(String line, int drawDelay) {
            this.drawDelay = drawDelay;
            cycleTime = 0;
            
            // Parse special character to determine the line's flashing.
            int pos;
            if ((pos = line.indexOf('\f')) != -1) {
                try {
                    on = (Integer.parseInt(line.substring(pos + 1, pos + 2)) + 1) * 100;
                    off = (Integer.parseInt(line.substring(pos + 2, pos + 3)) + 1) * 100;
                    flashing = true;
                    cycleTime = on + off;
                } catch (Exception ex) {
                    Log.warn(LOG_ID, ex);
                }
            } else {
                flashing = false;
            }
            
            // Parse special character to determine the line's graphic.
            if ((pos = line.indexOf('\u000b')) != -1) {
                try {
                    graphicID = Integer.parseInt(line.substring(pos + 1, pos + 3)); 
                    
                    switch (graphicID) {
                        // Static.
                        case 0:
                        case 1:
                            animated = false;
                            break;

                        // Grounded sliding arrows.
                        case 2:
                        case 3:
                            animated = true;
                                                    
                            cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                            break;
                        
                        // Sliding chevrons.
                        case 4:
                        case 5:
                            animated = true;
                            
                            cycleTime = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                            break;

                        default:
                            animated = false;
                            break;
                    }
                    
                } catch (Exception ex) {
                    Log.warn(LOG_ID, ex);
                }
            } else {
                graphicID = -1;
                animated = false;
            }
        }
        
        /**
         * Obtains the minimum length of time between this frame and the 
         * subsequent frame.
         * @param boardWidth
         * @param time
         * @return 
         */
        public int getTimeUntilNextFrame(int boardWidth, int time) {
            int next = 0;
            
            if (flashing) {
                int period = on + off;
                int t = time % period;
                if (t < off) {
                    next = off - t;
                } else {
                    next = period - t;
                }
            }
            
            if (animated) {
                int period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                int t = time % period;
                
                int n;
                if (t < ANIMATION_MOVING_DURATION) {
                    if (graphicID == 4 || graphicID == 5){
                       
                        int max_chevron_count = boardWidth / ((height >> 1) + (height >> 1));
                        int per_frame_time = ANIMATION_MOVING_DURATION / max_chevron_count; 
                        
                        n = per_frame_time - (t % per_frame_time);
                    } else {
                   
                        int per_frame_time = drawDelay;
                        n = per_frame_time - (t % per_frame_time);
                    }
                    
                } else {
                    n = period - t;
                }
                
                if (next > 0) {
                    next = Math.min(next, n);
                } else {
                    next = n;
                }
            }
            return next;
        }
        
        /**
         * Clears the line on the provided buffer.
         * @param buffer 
         */
        public void clear(PictureElement[][] buffer) {
            int y_stop = y + height;
            for (int i = y; i < y_stop; i++) {
                PictureElement[] row = buffer[i];
                for (int j = 0; j < row.length; j++) {
                    row[j] = GrayscalePictureElement.BLACK;
                }
            }
        }
        
        /**
         * Draws this line on the provided buffer.
         * @param buffer
         * @param time 
         */
        public void draw(PictureElement[][] buffer, int time) {
            int buffer_width = buffer[0].length;
            boolean draw = true;
            
            if (flashing) {
                int period = on + off;
                int t = time % period;
                if (t < off) {
                    draw = false;
                }
            }
            
            if (draw) {
                if (animated) {
                    clear(buffer);
                    switch (graphicID) {
                        // Grounded sliding arrows.
                        case 2:
                        case 3:
                            int period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                            int t = time % period;
                                                        
                            if (t < ANIMATION_MOVING_DURATION) {
                                int count = ANIMATION_MOVING_DURATION / drawDelay;
                                int frame = t / drawDelay;
                                drawArrow(buffer, graphicID == 3, y, 0, (frame * buffer_width / count), height);
                            } else {
                                drawArrow(buffer, graphicID == 3, y, 0, buffer_width, height);
                            }
                            break;
                            
                        case 4:
                        case 5:
                            period = ANIMATION_MOVING_DURATION + ANIMATION_LAST_FRAME_DURATION;
                            t = time % period;
                            // Integer approximation of the number of chevrons that fit across the board.
                            int max_chevron_count = buffer_width / ((height >> 1) + (height >> 1));

                            if(t < ANIMATION_MOVING_DURATION) {
                                drawChevrons(buffer, graphicID == 5, y, 0, height, max_chevron_count * t / ANIMATION_MOVING_DURATION, height >> 1);
                            } else {
                                drawChevrons(buffer, graphicID == 5, y, 0, height, max_chevron_count, height >> 1);
                            }
                            break;
                    }
                }
            } else {
                // Clear the area.
                int y_stop = y + height;
                for (int i = y; i < y_stop; i++) {
                    PictureElement[] row = buffer[i];
                    for (int j = 0; j < row.length; j++) {
                        row[j] = GrayscalePictureElement.BLACK;
                    }
                }
            }
        }
    }

    private static void drawChevrons(PictureElement[][] buffer, boolean right, int y, int x_offset, int height, int count, int thickness) {
        int board_width = buffer[0].length;
        if (right) {
            for (int i = 0; i < count; i++) {
                drawChevron(buffer, right, y, x_offset + i * 2 * thickness, height, thickness);
            }
        } else {
            for (int i = 0; i < count; i++) {
                drawChevron(buffer,right, y, board_width - (x_offset + i * 2 * thickness) - thickness - (height >> 1), height, thickness);
            }
        }
    }

    private static void drawChevron(PictureElement[][] buffer, boolean right, int y, int x_offset, int height, int thickness) {

        // A chevron is drawn with an odd height so that it is shaped like a triangle.
        int draw_height = (height & 1) == 1 ? height : height - 1;
        int half_height = draw_height >> 1;

        int x_start;
        int x_stop;

        for (int i = 0; i < draw_height; i++) {
            PictureElement[] line = buffer[y + (height-draw_height)+i];

            if (right) {
                x_start = x_offset + (i < half_height ? i : draw_height - i - 1);
                x_stop = x_start + thickness;
            } else {
                x_start = x_offset + Math.abs(i - half_height);
                x_stop = x_start + thickness;
            }
            for (int j = x_start; j < x_stop; j++) {
                line[j] = GrayscalePictureElement.WHITE;
            }

        }
    }
    
    /**
     * Draws an arrow within the defined bounds.
     * @param buffer
     * @param right
     * @param y
     * @param x_offset
     * @param width
     * @param height 
     */
    private static void drawArrow(PictureElement[][] buffer, boolean right, int y, int x_offset, int width, int height) {
        if ((height & 1) == 0) {
            height = Math.max(1, height - 1);
        }
                
        int buffer_width = buffer[0].length;
        
        int half_height = height >> 1;
        int head_width = Math.min(height, buffer_width / 3);
        
        // Calculate the body height and offset.
        int body_height = (height + 2) / 3;
        if ((body_height & 1) == 0) {
            body_height = Math.max(1, body_height - 1);
        }
        int body_offset = (height - body_height) >> 1;
        
        int x_start = right ? x_offset : Math.min(buffer_width, (buffer_width - x_offset) - width + head_width);
        int x_stop = right ? Math.max(0, (x_offset + width) - head_width) : buffer_width - x_offset;
        
        // Draw the body.
        int body_stop = y + body_offset + body_height;
        for (int i = y + body_offset; i < body_stop; i++) {
            PictureElement[] row = buffer[i];
            for (int j = x_start; j < x_stop; j++) {
                row[j] = GrayscalePictureElement.WHITE;
            }
        }
        
        // Draw the head.
        if (right) {
            int head_start_x = x_stop;
            for (int i = 0; i < height; i++) {
                PictureElement[] row = buffer[y + i];
                int head_stop_x = head_start_x + head_width - (((head_width - 1) * Math.abs(i - half_height)) / half_height);
                for (int j = head_start_x; j < head_stop_x; j++) {
                    row[j] = GrayscalePictureElement.WHITE;
                }
            }
        } else {
            int head_stop_x = x_start;
            int head_x_offset = Math.max(0, (x_offset + x_start) - head_width);
            for (int i = 0; i < height; i++) {
                PictureElement[] row = buffer[y + i];
                int head_start_x = head_x_offset + (((head_width - 1) * Math.abs(i - half_height)) / half_height);
                for (int j = head_start_x; j < head_stop_x; j++) {
                    row[j] = GrayscalePictureElement.WHITE;
                }
            }
        }
    }
    
    @Transient
    FrameIterator frameIterator = null;
    
    @Override
    public final Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
        if( frameIterator == null ) {
            // FIXME The operating environment passed in here is not used by
            // the frame iterator.
            frameIterator = new Sfm2String.FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
        } else {
            frameIterator.reset();
        }
        
        return frameIterator;
    }
    
    @Override
    public void dispose() {
        frameIterator = null;
    }

    @Override
    public void invalidateDisplayCaches() {
        frameIterator = null;
    }
    
    private final class FrameIterator implements Iterator<DisplayFrame> {

        int frameIndex = 0;
        DisplayFrame[] frames;
        Line[] lines;
        DisplayFrame baseFrame;
        int[] linePositions;
        int[] lineHeights;
        int width, height;
        PictureElement[][] staticPixels;

        int[] frameTimes;
        int[] frameDurations;
        
        FrameIterator(int width, int height, int displayTime, DisplayBuffer displayBuffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
            
            this.width = width;
            this.height = height;

            // Create a Line array with the line count and line heights.
            String[] line_texts = SfmString.splitIntoLines(text);
            int line_count = line_texts.length;
            lines = new Line[line_count];
            
            for (int i = 0; i < line_count; i++) {
                lines[i] = new Line(line_texts[i], drawDelay);
            }
            
            // Parses the text string with the line graphic positions to create a DisplayBuffer
            // and a DisplayFontCharacter[][] to draw the string.
            displayBuffer.clearBuffer();
            DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(text);
            DisplayFontCharacter[][] chars = new DisplayFontCharacter[line_count][];
            displayBuffer.drawFormattedText(lineCount, text, chars, li);
                        
            // Compute the height and vertical position of all the lines.
            lineHeights = li.lineHeights;
            
            linePositions = new int[line_count];
            int pos = li.verticalPadding;
            for (int i = 0; i < line_count; i++) {
                linePositions[i] = pos;
                pos += li.lineHeights[i];
                if (i < li.lineSpacings.length) {
                    pos += li.lineSpacings[i];
                }
            }
            
            for (int i = 0; i < line_count; i++) {
                lines[i].y = linePositions[i];
                lines[i].height = lineHeights[i];
            }
            
            // Draw and save the lines who's positions never change.
            PictureElement[][] buffer = displayBuffer.getBuffer();
            for (int i = 0; i < line_count; i++) {
                Line line = lines[i];
                if (line.graphicID == 0 ) {
                    line.clear(buffer);
                    drawArrow(buffer, false, linePositions[i], 0, width, lineHeights[i]);
                }
                if(line.graphicID == 1) {
                    line.clear(buffer);
                    drawArrow(buffer, true, linePositions[i], 0, width, lineHeights[i]);
                }
            }
                        
            // Compute the animation cycle length.
            int total_cycle_time = 0;
            for (int i = 0; i < line_count; i++) {
                int ct = lines[i].cycleTime;
                if (ct != 0) {
                    if (total_cycle_time == 0) {
                        total_cycle_time = ct;
                    } else {
                        total_cycle_time = Utilities.lcm(total_cycle_time, lines[i].cycleTime);
                    }
                }
            }
            
            // Determine how many frames we need during one cycle loop.
            int time = 0;
            int frame_count = 1;
            int[] nexts = new int[line_count];
            while (time < total_cycle_time) {
                for (int i = 0; i < line_count; i++) {
                    nexts[i] = lines[i].getTimeUntilNextFrame(width, time);
                }
                
                int min = Integer.MAX_VALUE;
                for (int n : nexts) {
                    min = n > 0 ? Math.min(min, n) : min;
                }

                time += min;
                if (time < total_cycle_time) {
                    frame_count++;
                }
            }

            // Compute the frame timings.
            frames = new DisplayFrame[frame_count];
            frameTimes = new int[frame_count];
            frameDurations = new int[frame_count];
            time = 0;
            int frame_index = 0;
            while (time < total_cycle_time) {
                for (int i = 0; i < line_count; i++) {
                    nexts[i] = lines[i].getTimeUntilNextFrame(width, time);
                }

                int min = Integer.MAX_VALUE;
                for (int n : nexts) {
                    min = n > 0 ? Math.min(min, n) : min;
                }

                frameTimes[frame_index] = time;
                frameDurations[frame_index] = min;

                time += min;
                frame_index++;
            }

            // Fix the frame duration if no animations are present.
            if (total_cycle_time == 0) {
                frameDurations[0] = displayTime;
            }

            // Cache the draw base frame.
            baseFrame = new DisplayFrame(buffer, true);
            staticPixels = baseFrame.getPixels();
        }
        
        public void reset() {
            frameIndex = 0;
        }

        @Override
        public boolean hasNext() {
            return frameIndex < frames.length;
        }

        @Override
        public DisplayFrame next() {
            if (frames[frameIndex] == null) {
				int line_count = lines.length;
                
				// Create a buffer and copy the static frame.
                PictureElement[][] buf = new PictureElement[height][width];
                for (int i = 0; i < height; i++) {
                    PictureElement[] src = staticPixels[i];
                    PictureElement[] dst = buf[i];
                    for (int j = 0; j < width; j++) {
                        dst[j] = src[j];
                    }
                }
                
				// Draw the moving graphics.
                for (int i = 0; i < line_count; i++) {
                    lines[i].draw(buf, frameTimes[frameIndex]);
                }
                
                frames[frameIndex] = new DisplayFrame(buf, false);
            
                if( frameIndex != 0 && frameIndex != frames.length-1 )
                {
                    frames[frameIndex].disposeAfterCache = true;
                }
                
            }
            frames[frameIndex].setDisplayTime(frameDurations[frameIndex]);
            return frames[frameIndex++];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Sfm2String)) {
            return false;
        } else {
            Sfm2String s = (Sfm2String) o;
            return lineCount == s.lineCount && text.equals(s.text);
        }
    }
    
    @Override
    public int hashCode() {
        return lineCount ^ text.hashCode();
    }
    
    public static void main(String[] args) {
        InformationDaemon.readConfigurationVariablesForTesting();
        Sfm2String st = new Sfm2String(1, args.length > 0 ? args[0] : "");
        Message m = new Message(st);
        LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
        JFrame f = new JFrame("Test");
        BufferJPanel p = new BufferJPanel(48, 27);
        f.getContentPane().add(p);
        SequenceRenderer r = new SequenceRenderer(p, fm, 20, st, new SpecialEffects(), false);
        f.pack();
        f.setVisible(true);
        r.setSequence(m);
        r.start();
        r.setRender(true);
    }
    
    // Implementation of OperatingEnvironment interface
    
    @Override
    public String getRemoteHostName() {
        return "localhost";
    }
    
    @Override
    public DirectConnectionManager getConnectionManager() {
        return null;
    }
    
    @Override
    public boolean useLocalServer() {
        // Note, that if run in this context with a remote connection there is
        // no way for this object to distinguish the two. They are intended ARE
        // different things it's just that run in this context they are the same
        // type of thing being that they both run locally
        
        return true;
    }
    @Override
    public LocalSourceProvider getLocalSourceProvider ()
    {
        return null;
    }
    
    @Override
    public boolean useSharedConnection() {
        return false;
    }
    
    @Override
    public void addListener(EventsPacketHandler h) {}
    
    @Override
    public void removeListener(EventsPacketHandler h) {}
    
    @Override
    public void subscribeToDataSource(String[] sourceID, String[] argument) {}

    @Override
    public void unsubscribeToDataSource(String sourceID, String argument) {}
    
    @Override
    public String getConfiguration(String id) {
        return InformationDaemon.getConfiguration(id);
    }
    
    @Override
    public boolean canDoLineEffects() {
        return true;
    }
    
    @Override
    public LibrarianProtocol getLibrarian() {
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        return llp;
    }
    
    @Override
    public void doneWithLibrarian(LibrarianProtocol lp) {
        if (lp instanceof LocalLibrarianProtocol) {
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol) lp);
        } else {
            Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
        }
    }
    
    @Override
    public String getMessageBoardType() {
        return "fullmatrix";
    }
}
