/*
 * Loads a stroke font from two binary files and returns per-character polylines that are scaled
 * and rotated for drawing. The constructor reads every glyph from the .smf file into an array. It
 * then reads the .xtb table, which maps a font index and an 8-bit character code to a glyph index
 * that GetChar looks up. Each glyph stores its strokes as point lists with a bounding box filled
 * during reading. Its sizing methods turn those font units into output coordinates. All multi-byte
 * values are little-endian and are decoded through specialTypes buffers.
 */
package garnoren;

import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import utils.cReference;

public class garnoren {
    public enum FONT_TYPE {
        SMALL_SIMPLEX,
        SMALL_DUPLEX,
        SIMPLEX,
        DUPLEX,
        TRIPLEX,
        MODERN,
        SCRIPT_SIMPLEX,
        SCRIPT_DUPLEX,
        ITALLIC_DUPLEX,
        ITALLIC_TRIPLEX,
        FANCY,
        GOTHIC,
    }

    /**
     * One glyph, held as a list of strokes where each stroke is a list of points in font units. It
     * is an inner class, so it can only be created through a garnoren instance.
     */
    public class SMCharacter {
        private final double WADJUST = 1.5;
        private final double HADJUST = 1.0;
        private final double BASE_CHARACTER_WIDTH = 16.0F;
        public static final double BASE_CHARACTER_HEIGHT = 22.0F;
        private final double TEXT_DROP = 2.0F;

        private final double NM_IN_ONE_PT = 352777.77777777775; //Nanometers in one point
        private int _cVertexCount;
        private LinkedList<LinkedList<Point2D.Double>> _cVertex = new LinkedList<>();
        /**
         * endianessBuffer is an inner class of specialTypes, so building one needs this enclosing
         * instance.
         */
        private specialTypes _st = new specialTypes();
        public double minX;
        public double minY;
        /**
         * The bounds start at opposite extremes, with the minimums set in the constructor, so the
         * first stored point sets all four.
         */
        public double maxX = -Double.MAX_VALUE;
        public double maxY = -Double.MAX_VALUE;

        public SMCharacter() {
            minX = Double.MAX_VALUE;
            minY = Double.MAX_VALUE;
        }

        /**
         * Reads a 4-byte count and then that many pairs of 8-byte doubles. An x below -63.5 is a
         * pen-up marker that opens a new stroke list, unless it is the last record. The first pair
         * is consumed but never stored or counted in the bounds. With a count of 3, i is 3 for the
         * skipped pair, then 2 and 1 for the stored ones.
         */
        public void Read(DataInputStream d) throws IOException {
            specialTypes.endianessBuffer ebVertexCount = _st.new endianessBuffer(d, 4);
            _cVertexCount = ebVertexCount.GetInt();
            LinkedList<Point2D.Double> currentLinkedList = new LinkedList<>();
            _cVertex.add(currentLinkedList);

            for (int i = _cVertexCount; i > 0; i--) {
                specialTypes.endianessBuffer ebVertexPoint = _st.new endianessBuffer(d, 8);
                double x = ebVertexPoint.GetDouble();
                ebVertexPoint = _st.new endianessBuffer(d, 8);
                // Stored y values, and so minY and maxY, are the file's values negated.
                double y = -ebVertexPoint.GetDouble();

                if (x < -63.5) {
                    if (i == 1) {
                        return;
                    }

                    currentLinkedList = new LinkedList<>();
                    _cVertex.add(currentLinkedList);
                } else {
                    if (i < _cVertexCount) {
                        currentLinkedList.add(new Point2D.Double(x, y));
                        if (x > maxX)
                            maxX = x;
                        if (x < minX)
                            minX = x;
                        if (y > maxY)
                            maxY = y;
                        if (y < minY)
                            minY = y;
                    }
                }
            }
        }

        /**
         * Returns the internal lists themselves, so a caller's changes affect every later sizing
         * call.
         */
        public LinkedList<LinkedList<Point2D.Double>> GetVertices() {
            return _cVertex;
        }

        /**
         * Scales x by pCharWidth / 24 and y + 2 by pCharHeight / 22, then outputs (curx + sin*x -
         * cos*y, cury + cos*x + sin*y). At rotation 0 this is (curx - y, cury + x). For example,
         * with sizes 24 and 22, start (0,0) and point (4, -5), y becomes -3 and the output is (3,
         * 4).
         */
        public LinkedList<LinkedList<Point2D.Double>> GetVerticesRealSize(Point2D.Double pStart, double pRotation, double pCharWidth, double pCharHeight) {
            LinkedList<LinkedList<Point2D.Double>> outVertices = new LinkedList<>();

            double curx = pStart.x;
            double cury = pStart.y;
            double x_scale = pCharWidth / (WADJUST * BASE_CHARACTER_WIDTH);
            double y_scale = pCharHeight / (HADJUST * BASE_CHARACTER_HEIGHT);
            double sin_val = Math.sin(pRotation);
            double cos_val = Math.cos(pRotation);

            double cZoomValue = 1.0;

            for (LinkedList<Point2D.Double> ll: _cVertex) {
                LinkedList<Point2D.Double> currentLinkedList = new LinkedList<>();
                outVertices.add(currentLinkedList);

                for (Point2D.Double point: ll) {
                    double x = point.x * x_scale;
                    double y = (point.y + TEXT_DROP) * y_scale;

                    Point2D.Double currentOutputPoint = new Point2D.Double( (curx + (sin_val * x - cos_val * y)) / cZoomValue,
                            (cury + (cos_val * x + sin_val * y)) / cZoomValue);
                    currentLinkedList.add(currentOutputPoint);
                }
            }

            return outVertices;
        }

        /**
         * Uses one scale, pFontSize / 22, for both axes. It measures x from minX, or back from
         * maxX when mirrored, so the glyph starts at x = 0, and lifts y by 9 scaled units. It then
         * rotates about the origin, leaving positioning to the caller. outRealWidth receives (maxX
         * - minX + 8) * scale. For example, size 22, minX -5, maxX 5 and point (3, -4) at rotation
         * 0 give (8, 5), or (2, 5) when mirrored, and a width of 18.
         */
        public LinkedList<LinkedList<Point2D.Double>> GetVerticesRealSize2(double pRotation, double pFontSize, boolean pMirror, cReference<Double> outRealWidth) {
            LinkedList<LinkedList<Point2D.Double>> outVertices = new LinkedList<>();

            double x_scale = pFontSize / BASE_CHARACTER_HEIGHT;
            double y_scale = pFontSize / BASE_CHARACTER_HEIGHT;
            double y_offset = 9.0 * y_scale;

            outRealWidth.Set((maxX - minX + 8.0) * x_scale);
            double sin_val = Math.sin(pRotation);
            double cos_val = Math.cos(pRotation);

            for (LinkedList<Point2D.Double> ll: _cVertex) {
                LinkedList<Point2D.Double> currentLinkedList = new LinkedList<>();
                outVertices.add(currentLinkedList);

                for (Point2D.Double point: ll) {
                    double x;
                    if (pMirror)
                        x = (maxX - point.x) * x_scale;
                    else
                        x = (point.x - minX) * x_scale;
                    double y = point.y * y_scale + y_offset;
                    Point2D.Double currentOutputPoint = new Point2D.Double(cos_val * x - sin_val * y , sin_val * x +  cos_val * y);
                    currentLinkedList.add(currentOutputPoint);
                }
            }

            return outVertices;
        }
    }

    /**
     * Both data files, Hershey.smf and Hershey.xtb, are named from this field and opened relative
     * to the working directory.
     */
    private String _fontName = "Hershey";
    private SMCharacter _characters[];
    /**
     * Indexed as [font][code], each entry holds an index into _characters, and a negative entry
     * means the glyph is absent.
     */
    private int _cXlationTable[][];

    /**
     * Any load failure is rethrown as UnknownError, an unchecked Error.
     */
    public  garnoren(String pFontName) {
        loadFontData();
        loadXlationData();
    }

    private void loadFontData()
    {
        String file = _fontName + ".smf";
        specialTypes st = new specialTypes();

        try {
            InputStream input = null;
            DataInputStream disInFile = null;

            try {
                input = new BufferedInputStream(new FileInputStream(file));
                disInFile = new DataInputStream(input);

                //Read total number of Characters
                specialTypes.endianessBuffer ebNCharacters = st.new endianessBuffer(disInFile, 4);
                int nCharacters = ebNCharacters.GetInt();
                _characters = new SMCharacter[nCharacters];

                //Read each character
                for (int i = 0; i < nCharacters; i++)
                {
                    SMCharacter smChar = new SMCharacter();
                    smChar.Read(disInFile);
                    _characters[i] = smChar;
                }
            }finally{
                if (input != null)
                    input.close();
            }
        }catch (FileNotFoundException ex) {
            throw new UnknownError(String.format("Font stroke file %1$s was not found", file));
        }
        catch (IOException ex) {
            throw new UnknownError(String.format("Exception occured during Font loading: %1$s", ex.toString()));
        }
    }

    private void loadXlationData() {
        String file = _fontName + ".xtb";
        specialTypes st = new specialTypes();
        _cXlationTable = new int[12][256];

        try
        {
            InputStream input = null;
            DataInputStream disInFile = null;

            try {
                input = new BufferedInputStream(new FileInputStream(file));
                disInFile = new DataInputStream(input);

                // The file holds the lower halves of all twelve rows first, then the upper halves.
                // That is 24 blocks of 512 bytes, or 128 ints each, so the two loops must run in
                // this order.
                for (int i = 0; i < 12; i++)
                {
                    specialTypes.endianessBuffer ebFontPageHalf = st.new endianessBuffer(disInFile, 512);
                    ebFontPageHalf.FillIntArray(_cXlationTable[i],0, 128);
                }

                for (int i = 0; i < 12; i++)
                {
                    specialTypes.endianessBuffer ebFontPageHalf = st.new endianessBuffer(disInFile, 512);
                    ebFontPageHalf.FillIntArray(_cXlationTable[i],128, 128);
                }
            }finally{
                if (input != null)
                    input.close();
            }
        }catch (FileNotFoundException ex) {
            throw new UnknownError(String.format("Font xlation file %1$s was not found", file));
        }
        catch (IOException ex) {
            throw new UnknownError(String.format("Exception occured during Font loading: %1$s", ex.toString()));
        }
    }

    /**
     * pFont must be 0 to 11 and pOrdinalValue 0 to 255, or the array access throws. For example,
     * GetChar(2, 65) returns the glyph indexed at row 2, entry 65, and gives back the same shared
     * SMCharacter every time.
     */
    public SMCharacter GetChar(int pFont, int pOrdinalValue) {
        int charId = _cXlationTable[pFont][pOrdinalValue];
        if (charId < 0) {
            throw new IndexOutOfBoundsException(String.format("Character, ordinal value = %1$d not found in xlation table for font Id = %2$d", pOrdinalValue, pFont));
        }

        return _characters[charId];
    }
}
