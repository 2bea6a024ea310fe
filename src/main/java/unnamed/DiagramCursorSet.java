/*
 * Holds up to two cursors on a diagram's x axis, stored in diagram coordinates, together with an
 * optional label. Touch positions arrive in screen coordinates and are converted with the given
 * Matrix: placeCursor and moveCursorTo map them through its inverse, while findCursorAt maps each
 * cursor forward and compares it with the touch. After each change, normalizeCursors keeps a lone
 * cursor in the start slot and orders a pair so that start is not to the right of end. getCursors
 * and the single and range tests rely on that order.
 */
package unnamed;

import android.graphics.Matrix;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DiagramCursorSet {

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * DiagramCursor overrides neither equals nor hashCode, so the set from getCursors compares
     * cursors by identity, and removeCursor does the same with ==.
     */
    public static class DiagramCursor {
        @Override
        public String toString() {
            String myStr = "DiagramCursor@"+ Integer.toHexString( hashCode () ) + " (";
            myStr += "cursorX: " + String.format(Locale.ENGLISH, "%.2f", position );
            myStr += ")";
            return myStr;
        }

        DiagramCursor ( DiagramCursor source ) {
            position = source.position;
        }

        DiagramCursor( float xOffset ) {
            position = xOffset;
        }

        public float getPosition() {
            return position;
        }

        public void setPosition (float position) {
            this.position = position;
        }

        private float  position;
    }

    private String label;
    private DiagramCursor startCursor;
    private DiagramCursor endCursor;

    public DiagramCursor getStartCursor() {
        return startCursor;
    }

    /**
     * Stores a copy, so the caller's object is not the one held here. Identity lookups must use
     * the result of getStartCursor.
     */
    public void setStartCursor( DiagramCursor startCursor ) {
        if (startCursor == null ) {
            this.startCursor = null;
        } else {
            this.startCursor = new DiagramCursor( startCursor );
        }
    }

    public DiagramCursor getEndCursor() {
        return endCursor;
    }

    public void setEndCursor( DiagramCursor endCursor ) {
        if (endCursor == null ) {
            this.endCursor = null;
        } else {
            this.endCursor = new DiagramCursor( endCursor );
        }
    }

    /**
     * A single cursor is read from startCursor because normalization moves a lone end cursor into
     * that slot.
     */
    public Set getCursors() {
        final HashSet cursors = new HashSet();
        switch ( countCursors() ) {
            case 2:
               cursors.add( startCursor );
               cursors.add( endCursor) ;
                break;
            case 1:
                cursors.add( startCursor );
                break;
        }
        return cursors;
    }
    private static final int TouchSlop = 25 ;
    /**
     * Computed on the first hit test and then shared by all instances through this static field.
     */
    private static float touchSlop = 0;
    /**
     * screenX is in screen coordinates, so each cursor is mapped through matrix before comparing. A
     * hit is strictly within touchSlop on either side. The start cursor is tested first and wins
     * when both are in range.
     */
    public DiagramCursor findCursorAt (float screenX, Matrix matrix) {
        DiagramCursor found = null;
        if (touchSlop == 0) {
            touchSlop = DrawingUtils.dpToPx( TouchSlop  );
        }
        float[] xy;
        if ( startCursor != null ) {
            xy = new float[2];
            xy[0] = startCursor.position;
            xy[1] = 0;

            matrix.mapPoints( xy );
            // This is the same as |screenX - mappedX| < touchSlop. For example, with touchSlop 50
            // and a cursor mapped to 200, touches just above 150 up to just below 250 count as
            // hits.
            if ( ( ( screenX + touchSlop ) > xy[0] ) && (screenX < (xy[0] + touchSlop )) ) {
                found = startCursor;
            }
        }
        if ( found == null  ) {
            if ( endCursor != null ) {
                xy = new float[2];
                xy[0] = endCursor.position;
                xy[1] = 0;
                matrix.mapPoints(xy);
                if (((screenX + touchSlop) > xy[0]) && (screenX < (xy[0] + touchSlop))) {
                    found = endCursor;
                }
            }
        }
        return found;
    }

    private int countCursors() {
        int result = 0;
        if ( startCursor != null ) {
            result ++;
        }
        if (endCursor != null) {
            result ++;
        }
        return result;
    }

    public boolean isSingleCursor() {
        return countCursors () == 1;
    }

    public boolean isRangeCursor() {
        return countCursors () == 2;
    }

    public boolean hasCursors() {
        return  countCursors () > 0;
    }

    /**
     * Swapping the objects rather than their positions keeps each cursor's identity, so a dragged
     * cursor can move from the end slot to the start slot.
     */
    private void normalizeCursors() {
        switch ( countCursors() ) {
            case 2:
                if (startCursor.getPosition() > endCursor.getPosition()) {
                    DiagramCursor tmp = startCursor;
                    startCursor = endCursor;
                    endCursor = tmp;

                }
                break;
            case 1:
                if (endCursor != null) {
                    startCursor = endCursor;
                    endCursor = null;
                }
                break;
        }
    }

    public void placeCursor (float screenX, Matrix matrix ) {
        final Matrix inverted = new Matrix();
        // If the matrix cannot be inverted, the call does nothing.
        if ( matrix.invert( inverted  ) ) {
            final float[] xy = new float[2];
            xy[0] = screenX;
            xy[1] = 0;
            inverted.mapPoints(xy);
            final float localX = xy[0];


            // With no cursors the touch adds the start cursor, with one it adds the end cursor,
            // and with two it moves the nearer one, where a tie moves the end cursor. For example,
            // with start at 10, end at 30 and a touch at 20, both distances are 10, so end becomes
            // 20.
            switch ( countCursors() ) {
                case 0:
                    setStartCursor(new DiagramCursor(localX));
                    break;
                case 1:
                    setEndCursor(new DiagramCursor(localX));
                    break;
                case 2:
                    float startDistance = Math.abs(startCursor.getPosition() - localX);
                    float endDistance = Math.abs(endCursor.getPosition() - localX);
                    if (startDistance < endDistance) {
                        startCursor.setPosition(localX);
                    } else {
                        endCursor.setPosition(localX);
                    }
                    break;
            }
            normalizeCursors();
        }
    }

    public void moveCursorTo ( DiagramCursor cursor, float screenX, Matrix matrix ) {
        final Matrix inverted = new Matrix();
        if ( matrix.invert( inverted  ) ) {
            final float[] xy = new float[2];

            xy[0] = screenX;
            xy[1] = 0;
            inverted.mapPoints( xy );
            final float localX = xy[0];
            setCursorPosition( cursor, localX );
        }
    }

    /**
     * The passed object is updated in place. Normalization may then swap the slots, so after start
     * is dragged past end, getEndCursor returns this same object.
     */
    public void setCursorPosition( DiagramCursor cursor, float localX ) {
        cursor.setPosition( localX );
        normalizeCursors ();
    }

    /**
     * Matches by identity, and a cursor that is not held here is ignored. Removing the start
     * cursor promotes the end cursor to start.
     */
    public void removeCursor(DiagramCursor cursor) {
        if ( cursor == startCursor ) {
            setStartCursor( null );
        } else if (cursor == endCursor) {
            setEndCursor( null );
        }
        normalizeCursors();
    }


    @Override
    public String toString() {
        String myStr = "DiagramCursorSet@"+ Integer.toHexString( hashCode () ) + " (";
        myStr +="start: "+ startCursor;
        myStr +=", ";
        myStr +="end: "+ endCursor+"";
        myStr += ")";
        return myStr;
    }
}
