/*
 * Renders board geometry into a one-byte-per-pixel image at RASTERIZATION_DPI, then replays that
 * image as tool moves to another export target. Used as a target itself, it draws working moves
 * and polygons into pixels, shifted so the board minimum lands on pixel 0, while fast moves and
 * tool height changes leave no mark. Export scans every yStep-th row and sends a fast move to the
 * start of each run and a cutting move to its end. Image size and stroke are fixed at construction
 * from the panel or board extent and the tool width.
 */
package prisavex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.List;

public class raster extends export {
    private WritableRaster _raster;
    private Graphics2D _graphics;
    /**
     * Nanometres per inch (25.4 mm), which turns DPI into pixel counts.
     */
    static final long nmPerInch=25400000L;
    
    /**
     * Last position reached by any move, used as the start of the next drawn line.
     */
    private Point2D.Double actualPoint=new Point2D.Double();

    /**
     * The graphics draw straight into _raster, so whatever is painted ends up in the bytes that
     * Export reads.
     */
    public raster()
    {
        int[] defaultPixelMask=new int[]{1};
        _raster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE,
                getWidth(),getHeight(),                   
                1,null);
        _raster.setPixel(0, 0,defaultPixelMask);
        ColorModel cm=createColorModel();
        BufferedImage img = new BufferedImage(cm,_raster, false, null);
        _graphics=img.createGraphics();
        _graphics.setStroke(new BasicStroke(nmToPixels(
                    (prisavex.JOB_DRAW)?prisavex.DRAWING_TOOL_WIDTH_IN_NM:prisavex.MILLING_TOOL_WIDTH_IN_NM)));
        SetColorBlack(true);
    }
    
    /**
     * With panelization the whole working area is rasterised; otherwise only the board extent is.
     */
    static double getWorkingWidthInNM() {return prisavex.USE_PANELIZATION?1E06*prisavex.WORKING_AREA_WIDTH_IN_MM:prisavex.s_board.GetDeltaX();}
    static double getWorkingHeightInNM() {return prisavex.USE_PANELIZATION?1E06*prisavex.WORKING_AREA_HEIGHT_IN_MM:prisavex.s_board.GetDeltaY();}

    static int getWidth() {return nmToPixels(getWorkingWidthInNM());}
    static int getHeight() {return nmToPixels(getWorkingHeightInNM());}
    
    static int mmToPixels(double pMm) {
        return nmToPixels(pMm * 1000000);
    }
    /**
     * For example, at 600 DPI a 100 mm width is 1E08 nm, and 600 × 1E08 / 25400000 ≈ 2362.2 rounds
     * to 2362 pixels.
     */
    static int nmToPixels(double pNm) {
        return (int)Math.round(prisavex.RASTERIZATION_DPI * pNm / nmPerInch);
    }
    
    /**
     * Never returns less than 1, so the row scan always advances. At 600 DPI, 20000 nm works out
     * to about 0.47, which becomes 1.
     */
    int nmToPixelsMin1(double pNm) {
        return (prisavex.RASTERIZATION_DPI * pNm>=nmPerInch)?(int)Math.round(prisavex.RASTERIZATION_DPI * pNm / nmPerInch):1;
    }
    
    double pixelsToNm(int pPixels) {
        return pPixels * (double)nmPerInch / prisavex.RASTERIZATION_DPI;
    }
    
    public class point
    {
        public int x;
        public int y;
        public point(int pX,int pY) {x=pX;y=pY;}
    }
    
    /**
     * At 1000 DPI with a minimum x of 1000000 nm, x = 3540000 nm becomes 100 pixels, and
     * pixelsToNmShifted maps 100 back to 3540000.
     */
    point nmToPixelsShifted(Point2D.Double pPoint) {
        return new point(nmToPixels(pPoint.x-prisavex.s_board.GetMinX()),nmToPixels(pPoint.y-prisavex.s_board.GetMinY()));
    }
    
    Point2D.Double pixelsToNmShifted(point pPoint) {
        return new Point2D.Double(pixelsToNm(pPoint.x)+prisavex.s_board.GetMinX(),pixelsToNm(pPoint.y)+prisavex.s_board.GetMinY());
    }
    
    private void drawImage(Graphics g, byte[] data) {
        ColorModel cm=createColorModel();
        DataBuffer buffer = new DataBufferByte(data, data.length);
        SampleModel sm= cm.createCompatibleSampleModel(getWidth(),getHeight());
        WritableRaster tileRaster =Raster.createWritableRaster(sm,buffer,null);
        BufferedImage img = new BufferedImage(cm,tileRaster, false, null);
        g.drawImage(img, 0, 0, null);
    }
    
    /**
     * Palette where index 0 is black and index 1 is white, the two pixel values Export
     * distinguishes.
     */
    private ColorModel createColorModel() {
        int n_colors = 2;

        byte[] reds;
        byte[] greens;
        byte[] blues;
        
        reds = new byte[n_colors];
        greens = new byte[n_colors];
        blues = new byte[n_colors];

        blues[0] = (byte)0x00;
        greens[0] = (byte)0x00;
        reds[0] = (byte)0x00;
        
        blues[1] = (byte)0xff;
        greens[1] = (byte)0xff;
        reds[1] = (byte)0xff;
        
        return new IndexColorModel(2,
                                   2,
                                   reds,
                                   greens,
                                   blues);

    }
    
    @Override
    public void MoveXYWorking(Point2D.Double pPoint)
    {
        point src=nmToPixelsShifted( actualPoint);
        point dst=nmToPixelsShifted(pPoint);
         _graphics.drawLine(src.x,src.y,dst.x,dst.y);
         actualPoint.setLocation(pPoint);
    }
    
    /**
     * Each contour is filled on its own in the current colour, so an inner contour is painted over
     * instead of being left as a hole.
     */
    @Override
    public void DrawWholePolygon(List<List<Point2D.Double>>pPol, Boolean pFill)
    {
        if(pPol!=null) 
        {
            for(List<Point2D.Double> contour:pPol) {
                drawPolygon(toPolygon(contour),  pFill);
            }
        }
    }
    
    /**
     * true paints value 1, which Export cuts unless RASTERIZATION_INVERT is set; false paints 0.
     */
    @Override
    public void SetColorBlack(boolean isBlackColor)
    {
        _graphics.setColor(
                ((isBlackColor) ?Color.WHITE:Color.BLACK));
    }
    
    private Polygon toPolygon(List<Point2D.Double>pContour)
    {
        Polygon retPol=new Polygon();
        for(Point2D.Double pt:pContour)
        {
            point p=nmToPixelsShifted(pt);
            retPol.addPoint(p.x,p.y);
        }
        return retPol;
    }
    private void drawPolygon(Polygon pPolygon,Boolean pFill)
    {     
        if(pFill)
        {
            _graphics.fillPolygon(pPolygon);
        }
        else
        {
            _graphics.drawPolygon(pPolygon);
        }
    }
    
    /**
     * Only records the position, so rapid moves draw nothing.
     */
    @Override
    public void MoveXYFast(Point2D.Double pPoint)
    {
        actualPoint.setLocation(pPoint);
    }
     
    /**
     * Tool height has no meaning in an image, so this method, ToolToWorkingPosition and Finalize
     * do nothing.
     */
    @Override
    public void ToolToMovingPosition()
    {
    
    }
    @Override
    public void ToolToWorkingPosition(double pDepth)
    {
 
    }
    
    @Override
    public void Finalize()
    {
    }
    
    public WritableRaster GetRaster() {
        return _raster;
    }
    
    @Override
    public void Export(export process)
    {
        Area copperArea=null;
        int isInWorkingPos=0;
        int scanlineStride=_raster.getWidth();
        process.Initialize();
        process.SetSpeed(prisavex.FEED_RATE_MILLING);
        // Rows are yStep pixels apart, and y advances both in the loop header and before the
        // reverse row. With yStep 3 and height 10 the rows are 0 forward, 3 reverse, 6 forward and
        // 9 reverse.
        int yStep= nmToPixelsMin1(prisavex.RASTERIZATION_TOOL_WIDTH_IN_NM);
        int skipYstart=-1;
        int skipYend=-1;
        int y;
        // rows are scanned alternately left to right and right to left
         for (y = 0; y < _raster.getHeight(); y+=yStep)
        {
            int xStart=0;
            int xEnd=scanlineStride;
            for (int x = xStart; x < xEnd; x++)
            {
                // The single band stores one byte per pixel row after row, so y * width + x
                // addresses the pixel.
                int pixel=_raster.getDataBuffer().getElem(scanlineStride * y + x);
                // == binds before ^, so the test is (pixel == state) XOR invert, and without
                // invert the scan skips while the pixel equals the state. For the row 0 0 1 1 1 0,
                // the tool rises and moves fast to x = 2, then lowers and cuts to x = 5, the first
                // pixel after the run.
                if(
                        (pixel ==isInWorkingPos^prisavex.RASTERIZATION_INVERT)&&
                         !
                         (
                         (x==_raster.getWidth()-1)&&isInWorkingPos==1 // close an open segment at the end of the row
                         )
                 )
                {
                    continue;
                }
                else
                {              
                    // The tool is raised before the rapid move and lowered only right before the
                    // cut.
                    if(isInWorkingPos==0)
                    {
                        process.ToolToMovingPosition();
                        process.MoveXYFast(pixelsToNmShifted(new point(x,y)));
                        isInWorkingPos=1;
                    }
                    else
                    {
                        process.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                        process.MoveXYWorking(pixelsToNmShifted(new point(x,y)));
                        isInWorkingPos=0;
                    }
                }
            }
            // A run that starts on the row's last pixel is not carried into the next row.
            isInWorkingPos=0;
            
            y+=yStep;
            // The break ends the pass when only the forward row still fits.
            if(y>=_raster.getHeight())
                break;            
            for (int x = scanlineStride-1; x >=0;x--)
            {
                int pixel=_raster.getDataBuffer().getElem(scanlineStride * y + x);
                if(
                   (((pixel ==isInWorkingPos^prisavex.RASTERIZATION_INVERT)))&&
                   !   
                   (
                     (x==0)&&(isInWorkingPos==1) // close an open segment at the start of the row
                   )                                
                )
                {
                    continue;
                }
                else
                {
                   if(isInWorkingPos==0)
                    {
                        process.ToolToMovingPosition();
                        process.MoveXYFast(pixelsToNmShifted(new point(x,y)));
                        isInWorkingPos=1;
                    }
                    else
                    {
                        process.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                        process.MoveXYWorking(pixelsToNmShifted(new point(x,y)));
                        isInWorkingPos=0;
                    }                    
                }
            }
            // Same reset as after the forward row, so no run spans two rows.
            isInWorkingPos=0;
        }
        process.Finalize();
    }
}
