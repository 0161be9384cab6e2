/*
 * Holds a long x,y position plus a rotation of 0, 90, 180 or 270, a mirror flag and a thickness.
 * The raw fields keep their given values; getX and getY work out rotated, then mirrored,
 * coordinates on each call through a longCalc instance. GetLineLength, GetShortedPointFrom and
 * AddVector work on those transformed coordinates, while AddPoint2D adds to the raw fields. All of
 * them return new points with rotation 0 and no mirroring.
 */
package prisavex;

import java.awt.geom.Point2D;

public class Point<T extends Long> {

    private Long _x;
    private Long _y;    
    private Boolean _mirrored = false;
    /**
     * Only 0, 90, 180 and 270 are handled; any other value makes getX and getY throw.
     */
    private int _rotationAngle;
    private Long _thickness;
    
    private longCalc _calc;
    
    private void _init() {
        _calc = new longCalc();
    }

    public Point(Long pX, Long pY, Boolean pMirrorred, int pRotationAngle, Long pThickness) {
        _x = pX;
        _y = pY;
        _mirrored = pMirrorred;
        _rotationAngle = pRotationAngle;
        _thickness = pThickness;
        _init();
    }
    
    public Point(Long pX, Long pY, Boolean pMirrorred, int pRotationAngle) {
        _x = pX;
        _y = pY;
        _mirrored = pMirrorred;
        _rotationAngle = pRotationAngle;
        _thickness = 0L;
        _init();
    }    
    
    public Point(Long pX, Long pY, Long pThickness) {
        _x = pX;
        _y = pY;                        
        _thickness = pThickness;
        _init();
    }    
    
    public Point(Long pX, Long pY) {
        _x = pX;
        _y = pY;                        
        _init();
        // _init must run before this line because it creates _calc; the thickness starts at
        // gainVal(0).
        _thickness = _calc.gainVal(0);
    }
    
    public Point(Point2D.Double pPoint, Long pThickness) {
        // The casts truncate toward zero, e.g. 2.9 becomes 2 and -2.9 becomes -2.
        _x = (long) pPoint.x;
        _y = (long) pPoint.y;        
        _init();
        _thickness = pThickness;
    }      
    
    public Point2D.Double ToPoint2D() {
        // Applies rotation but not mirroring, unlike getX/getY.
        return new Point2D.Double(this.getRotatedX().longValue(), this.getRotatedY().longValue());
    }
    
     public Long getX() {  
         // Mirroring negates x only at 0 or 180, while getY negates y only at 90 or 270. Example:
         // raw (3, 5) mirrored at 90 gives getX 5 and getY 3; mirrored at 0 it gives (-3, 5).
         return ((_mirrored.booleanValue()) && ((_rotationAngle == 0) || (_rotationAngle == 180))  ? _calc.intMul(-1, this.getRotatedX()) :getRotatedX());
     }

     public Long getY() {
          return ((_mirrored.booleanValue()) && ((_rotationAngle == 90) || (_rotationAngle == 270)) ? _calc.intMul(-1, this.getRotatedY()) : getRotatedY());
     }
     
     public Long GetLineLength(Point<Long> pLineEnd) {

        // Euclidean distance between the two transformed positions, via longCalc.hypotenuse.
        return _calc.hypotenuse(_calc.Sub(getX(), pLineEnd.getX()), _calc.Sub(getY(), pLineEnd.getY()));
     }
     
     public Point<Long> GetShortedPointFrom(Point<Long> pOrigin, Long pModifiedLength)
     {
         
        // Takes the direction from pOrigin to this point and adds pModifiedLength to their
        // distance, so a negative value shortens it. The result lies on the same ray from pOrigin.
        // Example: origin (0,0), point (3,4) and -1 give a point at distance 4.
        double alpha = _calc.atan2(getY(), pOrigin.getY(), getX(), pOrigin.getX());        
        Long hypotenuse = _calc.hypotenuse(_calc.Sub(getX(), pOrigin.getX()), _calc.Sub(getY(), pOrigin.getY()));
        hypotenuse = _calc.Sum(hypotenuse, pModifiedLength);
        return new Point(_calc.Sum(pOrigin.getX(),_calc.lCosX(hypotenuse, alpha)), _calc.Sum(pOrigin.getY(),_calc.lSinX(hypotenuse, alpha)));
     }
     
     public Point<Long> AddPoint2D(Point2D.Double p2Dpoint) {
        // Adds the truncated offset to the raw _x/_y, ignoring rotation, mirroring and thickness.
        return new Point<>((long) p2Dpoint.x + _x, (long) p2Dpoint.y + _y);
     }
           
     public Point<Long> AddVector(Point<Long> pLineEnd, double pAngle, Long pLength) {

        // Starts with the direction from this point to pLineEnd, turns it by pAngle, then steps
        // pLength along the result from this point.
        double alpha = _calc.atan2(pLineEnd.getY(), this.getY(), pLineEnd.getX(), this.getX());        
        alpha += pAngle;

        Long resDeltaX = _calc.lCosX(pLength, alpha);
        Long resDeltaY = _calc.lSinX(pLength, alpha);
        
        return new Point(_calc.Sum(this.getX(),resDeltaX), _calc.Sum(this.getY(),resDeltaY));
      }         

     /**
      * Maps (x, y) to (y, -x) at 90, (-x, -y) at 180 and (-y, x) at 270, which is a clockwise
      * turn; getRotatedY must follow the same table.
      */
     private Long getRotatedX() {
         switch (_rotationAngle) {
            case 0:
               return _x;
            case 90:
               return _y;
            case 180:
               return _calc.intMul(-1,_x);
            case 270:               
               return _calc.intMul(-1,_y);
         }
         
         // TBD
         throw new RuntimeException(String.format("Rotation angle %1$d is not supported", _rotationAngle));
     }

     private Long getRotatedY() {
         
         switch (_rotationAngle) {
            case 0:
               return _y;
            case 90:
               return _calc.intMul(-1,_x);
            case 180:
               return _calc.intMul(-1,_y);
            case 270:
               return _x;
         }
         
         // TBD
         throw new RuntimeException(String.format("Rotation angle %1$d is not supported", _rotationAngle));
     }

    public Long getThickness() {
        return _thickness;     
    }
    
    public void setThickness(Long val) {
        _thickness = val;
    }
}
