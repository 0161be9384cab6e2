/*
 * Loads a board outline line by line. An 'outline' line records a corner count, and each 'corner'
 * line becomes a Point in QPoints, kept in input order. Each corner also updates the extremes of
 * the transformed coordinates. GetDeltaX/GetDeltaY return the bounding box size and throw until a
 * corner is added, and Commit divides the minimums by 1,000,000.
 */
package prisavex;

import java.util.LinkedList;

public class board implements IHPGL {

    private int _Ncorners;
    /**
     * Each extreme starts at the opposite Long limit, so the first corner sets both minimum and
     * maximum.
     */
    private Long _maxX = Long.MIN_VALUE;
    private Long _maxY = Long.MIN_VALUE;
   
    private Long _minX = Long.MAX_VALUE;
    private Long _minY = Long.MAX_VALUE;
    
    private Double _minXmm;
    private Double _minYmm;
 
    public enum Elements {
        outline,
        corner
    };
    
    public LinkedList<Point<Long>> QPoints = new LinkedList();

    public Long GetDeltaX() {
        if ((_maxX != Long.MIN_VALUE) && (_minX != Long.MAX_VALUE)) {
            return _maxX - _minX;
        } 
        
        throw new SecurityException("board must be preloaded");
    }
   
    public Long GetDeltaY() {
        if ((_maxY != Long.MIN_VALUE) && (_minY != Long.MAX_VALUE)) {
            return _maxY - _minY;
        } 
        
        throw new SecurityException("board must be preloaded");
    }
      
    public Long GetMinX() {
        return _minX;
    }

    public Long GetMinY() {
        return _minY;
    }    
    
    @Override
    public void Add(String pLine) {
        if (pLine.trim().isEmpty()) { return; }
        // Tokens must be separated by single spaces; element 0 names the block type, with any ':'
        // removed.
        String[] elements = pLine.trim().split(" ");
        if (elements.length == 0) { return; }
        // valueOf throws IllegalArgumentException for any first word other than outline or corner.
        Elements el = Elements.valueOf(elements[0].replace(":", "").trim());
        switch(el)
        {
            case outline:                
                _Ncorners = Integer.parseInt(elements[1]);
                break;
            case corner:
                if (elements.length < 5) {
                   throw new UnknownError("Insufficient number of elements for corner block");
                }

                // Element 1 is skipped; elements 2 and 3 are x and y, and element 4 is the
                // rotation, which must be 0, 90, 180 or 270. Every corner gets a thickness of 20
                // mil. Example: "corner: 1 100 200 90" stores raw (100, 200), and its transformed
                // (200, -100) updates the extremes.
                Point<Long> point = new Point<>(Long.parseLong(elements[2]), Long.parseLong(elements[3]), false, Integer.parseInt(elements[4]), HPGL.ToNM(20.0, export.Units.MIL));                
                if (point.getX() > _maxX) {
                    _maxX = point.getX();
                }
                if (point.getY() > _maxY) {
                    _maxY = point.getY();                    
                }             
                
                if (point.getX() < _minX) {
                    _minX = point.getX();
                }
                
                if (point.getY() < _minY) {
                    _minY = point.getY();
                }                
                
                QPoints.add(point);
                break;
        }
    }

    @Override
    public void Commit() {
        // Example: a minimum x of 2,500,000 gives 2.5.
        _minXmm = _minX / 1000000.0;
        _minYmm = _minY / 1000000.0;
    }

    @Override
    public Boolean IsFilled() {
        return QPoints.size() > 0;
    }
}
