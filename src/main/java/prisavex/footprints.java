/*
 * Parses a line-based footprint description into named footprints whose pins carry one pad per
 * copper layer, and turns those pads into polygon outlines for cutting. Lines flow from the outer
 * Add to the footprint opened by the latest name line, and from there to the pin opened by the
 * latest pin line, so name and pin lines must precede the lines they own. sGetPoly yields one open
 * pad outline, and sGetDirtyPoly yields four unclosed corner pieces that stop at the thermal
 * spokes. Pin.Draw calls sGetPoly repeatedly with shrinking sizes to cut concentric outlines
 * through an export object.
 */
package prisavex;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class footprints implements IHPGL{
	/**
	 * Chosen in a centroid line by its position in this list, so the order of constants is part of
	 * the input format.
	 */
	public enum CentroidStyle{
		Default, Set;
	}
	/**
	 * Keywords a footprint block may start a line with; footprint.Add acts on name, author,
	 * source, centroid, units, n_pins and pin, ignores the rest, and hands any other first word to
	 * the current pin.
	 */
	public enum Elements {
		xxx, name, author, source,description, units, sel_rect, ref_text, value_text, centroid, outline_polyline, n_pins, pin, text, next_corner, close_polyline
	}
	
	/**
	 * Pad lines give the shape as an index into this list, so index 0 is none and 1 is round;
	 * reordering changes how existing input is read.
	 */
	public enum Shape{
    	none, round, square, rect, rounded_rect, oval, octagon
    }
	/**
	 * Also picked by index, from the optional seventh token of a pad line, with Default when that
	 * token is absent.
	 */
	public enum CopperAreaConnection{
		Default, no_connect, thermal, no_thermal
	}
	
	
		// builds one quadrant of the pad outline between the thermal connections and mirrors it to all four corners
		public static  List<List<Point2D.Double>> sGetDirtyPoly(Point2D.Double pOrigin, Shape pShape, Long pDiameter, Long pWidthHalf, Integer pAngle, Long pRadius, Long additionalWidthHalf){
			// Offsets collected here cover the first quadrant only and are relative to the pad
			// centre; the loop after the switch mirrors them into four corners. Returns null when
			// a half extent is narrower than a spoke half width, and four empty lists for
			// Shape.none, since no case adds points for it.
			List<Point2D.Double> out = new LinkedList<Point2D.Double>();
			// Half the diameter plus the extra width; for the elongated shapes this is the half
			// extent along the height, placed on x or y by the rotation below.
			Long shiftU = pDiameter/2 + additionalWidthHalf; 
			Long minOutlinePinRadius = pDiameter/2 + additionalWidthHalf;
			// The spokes lie along both axes through the centre, so kept copper must sit farther
			// than this from each axis.
			Long thermalConnWidthHalf = prisavex.THERMAL_CONNECTIONS_WIDTH_IN_NM/2; 
			
			int nVertices;
			switch(pShape){
			case round:
			case octagon:
				nVertices = (pShape.equals(Shape.octagon) ?8 :prisavex.N_VERT_CIRCLE_APPROX);
				double thermalConnMinAngle = Math.sin(thermalConnWidthHalf/minOutlinePinRadius);
				for(double angle = thermalConnMinAngle; angle < Math.PI/2 - thermalConnMinAngle; angle += Math.PI/nVertices){
					double x = minOutlinePinRadius * Math.cos(angle);
					double y = minOutlinePinRadius * Math.sin(angle);
					// Below the diagonal a point is kept only if it lies above the horizontal
					// spoke, and above the diagonal only if it lies right of the vertical spoke;
					// points inside either spoke band are dropped.
					if((thermalConnWidthHalf  < y || angle > Math.PI/4 )
						&&(thermalConnWidthHalf  < x || angle < Math.PI/4)
					 ){
						out.add(new Point2D.Double(x, y));
					}
				}
				break;
			case square:
				// Three points: where the right edge leaves the horizontal spoke, the corner, and
				// where the top edge meets the vertical spoke; with no spoke width nothing is
				// added.
				double x = thermalConnWidthHalf;
				if(x > 0 ){
					out.add(new Point2D.Double(shiftU, x));
					out.add(new Point2D.Double(shiftU, shiftU));
					out.add(new Point2D.Double(x, shiftU));
				}
				break;
			case rect:
			case rounded_rect:
			case oval:
				Long xDelta, yDelta;
				// At 90 or 270 degrees the height runs along x and the width along y; at 0 or 180
				// it is the other way round.
				switch(pAngle){
				case 90:
				case 270:
					xDelta = shiftU;
					yDelta = pWidthHalf + additionalWidthHalf;
					break;
				case 0:
				case 180:
					xDelta = pWidthHalf + additionalWidthHalf;
					yDelta = shiftU;
					break;
				default: 
					throw new IllegalArgumentException("Only 0,90,180 and 270 degrees part rotation are supported");
				}
				// A side shorter than the spoke half width leaves no copper beside the spoke in
				// this quadrant.
				if(xDelta < thermalConnWidthHalf || yDelta < thermalConnWidthHalf)
					return null;
				Long xd = xDelta - thermalConnWidthHalf;
				Long yd = yDelta - thermalConnWidthHalf;
			
				
				// Plain rectangle: the right edge from the spoke, the corner, then the top edge to
				// the other spoke, each point only when that edge has length left.
				if(pShape.equals(Shape.rect)){
	                if(yd > 0)
	                	out.add(new Point2D.Double(xDelta, thermalConnWidthHalf));
	                if( yd > 0|| xd > 0)
	                	out.add(new Point2D.Double(xDelta, yDelta));
	                if(xDelta > thermalConnWidthHalf)
	                	out.add(new Point2D.Double(thermalConnWidthHalf, yDelta));
					break;
				}
				
				Long xDeltaInner = 0L, yDeltaInner = 0L;
				double iAngle = 0, fAngle =Math.PI/2;
				long xRemain =0, yRemain = 0;
				// An oval is a straight part capped by a half circle whose radius is the shorter
				// half extent; the arc centre is inset only along the longer axis.
				if(pShape.equals(Shape.oval)){
					// Wider than tall: the radius is yDelta with no y inset, so the arc's y equals
					// the spoke half width at iAngle and the arc starts just clear of the
					// horizontal spoke.
					if(xDelta > yDelta){
						minOutlinePinRadius = yDelta; 
						xDeltaInner = xDelta - minOutlinePinRadius;
						xRemain = xDeltaInner - thermalConnWidthHalf;
						iAngle = Math.asin(thermalConnWidthHalf/(double)minOutlinePinRadius);
					}
					else{
						minOutlinePinRadius = xDelta;
						yDeltaInner = yDelta - minOutlinePinRadius; 
						yRemain = yDeltaInner - thermalConnWidthHalf;
						fAngle = Math.acos(thermalConnWidthHalf/(double)minOutlinePinRadius);
					}
				}
				else{ //rounded_rect
					// Rounded rectangle: the corner arc centre is inset by the corner radius on
					// both axes, and xRemain and yRemain are the straight edge lengths left
					// outside the spokes.
					minOutlinePinRadius = pRadius + additionalWidthHalf;
    				xDeltaInner = xDelta - minOutlinePinRadius; 
    				yDeltaInner = yDelta - minOutlinePinRadius;
    				xRemain = xDeltaInner - thermalConnWidthHalf;
    				yRemain = yDeltaInner - thermalConnWidthHalf;
				}
				
				// A negative remainder means the spoke edge cuts the arc itself, so the arc start
				// moves to that crossing. Example: xDelta 500, yDelta 300, radius 250 and spoke
				// half 100 give yDeltaInner 50 and yRemain -50, so iAngle is asin(0.2) and the
				// first arc point is about (495, 100), on the spoke edge.
				if(yRemain < 0)										
				iAngle = Math.asin(-yRemain/(double)minOutlinePinRadius);
				// Same for the vertical spoke: the arc's x, xDeltaInner plus radius times cos,
				// equals the spoke half width at acos(-xRemain/radius).
				if(xRemain < 0)										
				fAngle = Math.acos(-xRemain/(double)minOutlinePinRadius);
				
				// Integer division; the arc below gets nVertices + 1 points, both ends included.
				nVertices = prisavex.N_VERT_CIRCLE_APPROX/4;
				Point2D.Double p = null;
			
				// Straight start on the right edge, from the spoke edge to where the arc begins.
				if(yRemain > 0){
					out.add(new Point2D.Double(xDelta, thermalConnWidthHalf));
				}

    			for(int i = 0; i <= nVertices; i++){            								
    				double angle = iAngle + i * (fAngle-iAngle)/nVertices; 
    				p = new Point2D.Double(xDeltaInner + minOutlinePinRadius * Math.cos(angle),
    						yDeltaInner + minOutlinePinRadius * Math.sin(angle));
    				out.add(p);
    			}    							

				// Straight end on the top edge, from the arc end to the vertical spoke edge; with
				// the example above this point is (100, 300).
				if(xRemain > 0){
					out.add(new Point2D.Double(thermalConnWidthHalf, yDelta));
				}
				
				
				break;
			}
			// Each corner gets its own list of absolute points: index 0 is +x +y, 1 is -x +y, 2 is
			// -x -y and 3 is +x -y.
			List<List<Point2D.Double>> ret = new LinkedList<List<Point2D.Double>>();
			Point2D.Double pnt; 
			for(int cornerIdx = 0; cornerIdx < 4; cornerIdx++){
				// obtain appropriate directions
				int xDirection = ((cornerIdx == 0 || cornerIdx == 3)?1:-1);
                int yDirection = (cornerIdx < 2?1:-1);
                List<Point2D.Double> tmpPointList = new LinkedList<Point2D.Double>();
                
				// Mirroring across one axis flips the traversal direction, so for corners 1 and 3
				// the points are read backwards to keep all four pieces running the same way
				// round.
				boolean isReverted = xDirection*yDirection < 0;
				if(isReverted){
					for(int idx = out.size() - 1; idx >= 0; idx--){
						pnt = out.get(idx);
	                    tmpPointList.add(new Point2D.Double(pOrigin.x + xDirection * pnt.x, pOrigin.y + yDirection * pnt.y));
					}
				}
				else{
					for(int idx = 0; idx < out.size(); idx++){
						pnt = out.get(idx);
	                    tmpPointList.add(new Point2D.Double(pOrigin.x + xDirection * pnt.x, pOrigin.y + yDirection * pnt.y));
					}
				}
				//NOTE: here close vector is not added
				ret.add(tmpPointList);
			}
				
			return ret;
		}
		
		/**
		 * Builds the whole pad outline as absolute points, wrapped in a one-element list to match
		 * sGetDirtyPoly's result shape; the first point is not repeated at the end, so callers
		 * close the outline themselves, as Draw does.
		 */
		public static List<List<Point2D.Double>> sGetPoly(Point2D.Double pOrigin, Shape pShape, Long pDiameter, Long pWidthHalf, Integer pAngle, Long pRadius, Long additionalWidthHalf){
			List<Point2D.Double> out = new LinkedList<Point2D.Double>();
			Long shiftU = pDiameter/2 + additionalWidthHalf; 
			Long minOutlinePinRadius = pDiameter/2 + additionalWidthHalf;
			
			int nVertices;
			switch(pShape){
			case round:
			case octagon:
				// Vertices lie on the circle starting at angle 0; an octagon uses eight of them,
				// so its corners, not its flats, touch the radius.
				nVertices = (pShape.equals(Shape.octagon) ?8 :prisavex.N_VERT_CIRCLE_APPROX);
				for(int i = 0; i < nVertices; i++){
					double angle = i * 2 * Math.PI / nVertices;
					out.add(new Point2D.Double(pOrigin.x + minOutlinePinRadius * Math.cos(angle),
							pOrigin.y + minOutlinePinRadius * Math.sin(angle)));
				}				
				break;
			// Corners in the order -x -y, -x +y, +x +y, +x -y; the rect case below uses the same
			// order.
			case square:
				out.add(new Point2D.Double(pOrigin.x - shiftU, pOrigin.y - shiftU));
				out.add(new Point2D.Double(pOrigin.x - shiftU, pOrigin.y + shiftU));
				out.add(new Point2D.Double(pOrigin.x + shiftU, pOrigin.y + shiftU));
				out.add(new Point2D.Double(pOrigin.x + shiftU, pOrigin.y - shiftU));
				break;
			case rect:
			case rounded_rect:
			case oval:
				Long xDelta, yDelta;
				switch(pAngle){
				case 90:
				case 270:
					xDelta = shiftU;
					yDelta = pWidthHalf + additionalWidthHalf;
					break;
				case 0:
				case 180:
					xDelta = pWidthHalf + additionalWidthHalf;
					yDelta = shiftU;
					break;
				default: 
					throw new IllegalArgumentException("Only 0,90,180 and 270 degrees part rotation are supported");
				}
				// The same rotation rule as in sGetDirtyPoly decides which of height and width
				// lies along x.
				if(pShape.equals(Shape.rect)){
					out.add(new Point2D.Double(pOrigin.x - xDelta, pOrigin.y - yDelta));
					out.add(new Point2D.Double(pOrigin.x - xDelta, pOrigin.y + yDelta));
					out.add(new Point2D.Double(pOrigin.x + xDelta, pOrigin.y + yDelta));
					out.add(new Point2D.Double(pOrigin.x + xDelta, pOrigin.y - yDelta));
					break;
				}
				Long xDeltaInner, yDeltaInner;
				// Equal extents give a full circle with both insets zero.
				if(pShape.equals(Shape.oval)){
					minOutlinePinRadius = Math.min(xDelta, yDelta); 
					xDeltaInner = (xDelta > yDelta?xDelta - minOutlinePinRadius:0L);
					yDeltaInner = (yDelta > xDelta?yDelta - minOutlinePinRadius:0L);
				}
				else{ //rounded_rect
					minOutlinePinRadius = pRadius + additionalWidthHalf;
    				xDeltaInner = xDelta - minOutlinePinRadius; 
    				yDeltaInner = yDelta - minOutlinePinRadius;
				}
				
				// Each corner below gets nVertices arc points from its start angle up to, but not
				// including, its end angle, then the end point itself.
				nVertices = prisavex.N_VERT_CIRCLE_APPROX/4;
				Point2D.Double p = null;
				for(int cornerIdx = 0; cornerIdx < 4;cornerIdx++){
					for(int i = 0; i < nVertices; i++){
						// Corner 0 sweeps from -90 to 0 degrees around the +x -y centre, 1 from 0
						// to 90 around +x +y, 2 from 90 to 180 around -x +y and 3 from 180 to 270
						// around -x -y, tracing the outline counterclockwise.
						double angle = -Math.PI/2 + cornerIdx * Math.PI/2 + i * Math.PI/2/nVertices;
						p = new Point2D.Double(pOrigin.x + (cornerIdx > 1?-1:1) * xDeltaInner + minOutlinePinRadius * Math.cos(angle),
								pOrigin.y + (cornerIdx > 0 && cornerIdx < 3?1:-1) * yDeltaInner + minOutlinePinRadius * Math.sin(angle));
	           
						out.add(p);
					}
					Point2D.Double lastPoint = new Point2D.Double(pOrigin.x + (cornerIdx > 1?-1:1) * xDeltaInner + minOutlinePinRadius * Math.cos(cornerIdx * Math.PI/2),
							pOrigin.y + (cornerIdx > 0 && cornerIdx < 3?1:-1) * yDeltaInner + minOutlinePinRadius * Math.sin(cornerIdx * Math.PI/2));
					// The end point is skipped when it equals the last arc point, as with a zero
					// radius, where every point is the arc centre.
					if(!p.equals(lastPoint))
						out.add(lastPoint);
				}
				break;
			}
			List<List<Point2D.Double>> ret = new LinkedList<List<Point2D.Double>>();
			ret.add(out);
			return ret;
		}
	/**
	 * Values in a footprint and its pins stay in file units and pass through HPGL.ToNM with the
	 * footprint's current unit each time a getter runs.
	 */
	public class footprint{
		String _Name, _Author, _Source;
		public HashMap<String, Pin> GetPins() {
			return Pins;
		}

		/**
		 * Keyed by pin name with quotes removed; a second pin line with the same name replaces the
		 * first.
		 */
		public HashMap<String,Pin> Pins;
		
		/**
		 * Values from a centroid line, stored unconverted.
		 */
		class Centroid{
			CentroidStyle _CentroidStyle; 
			double _X; 
			double _Y; 
			Long _Angle;
			
			public Centroid(CentroidStyle pCentroidStyle, double pX, double pY, Long pAngle){
				_CentroidStyle = pCentroidStyle;
				_X = pX;
				_Y = pY;
				_Angle = pAngle;
			}
			
			public CentroidStyle GetCentroidStyle(){
				return _CentroidStyle;
			}
			public double GetX(){
				return _X;
			}
			public double GetY(){
				return _Y;
			}
			public Long GetAngle(){
				return _Angle;
			}
		}
		Centroid _Centroid;
		
		public class Pin{

			/**
			 * Copper shape of one pin on one layer; heights and widths are raw file values,
			 * swapped on read when the pin is turned by a quarter turn.
			 */
			public class Pad{
				Shape _Shape;
				Double _Height;
				Double _LWidth;
				Double _RWidth;
				Long _Radius;	
				
				Pin _Pin;
				/**
				 * Set once in the constructor from the pin's rotation, which Pin's constructor has
				 * already stored before any pad line is read.
				 */
				Boolean _isRectangularRotation;	
				CopperAreaConnection _CopperAreaConnection;
				
				public Pad(Shape pShape, Double pHeight, Double pLWidth,Double pRWidth, Long pRadius, CopperAreaConnection pCopperAreaConnection,
						Pin pPin){
					_Shape = pShape;					
					_Height = pHeight;					
					_LWidth = pLWidth;
					_RWidth = pRWidth;
					_Radius = pRadius;
					_CopperAreaConnection = pCopperAreaConnection;
					_Pin = pPin;
					
					// Only the elongated shapes swap axes: at 90 or 270 degrees their total width
					// becomes the height, and half the height becomes each side width.
					if(_Shape == Shape.oval || _Shape == Shape.rect || _Shape == Shape.rounded_rect)
						_isRectangularRotation = _Pin.GetRotate() == 90L || _Pin.GetRotate() == 270L; 
					else
						_isRectangularRotation = false;
				}
				
				public Shape GetShape(){
					return _Shape;
				}
				private Double getRotatedHeight(){
					return (_isRectangularRotation ?_LWidth + _RWidth :_Height);
				}
				private Double getRotatedLWidth(){
					return (_isRectangularRotation ?_Height/2 : _LWidth);
				}
				private Double getRotatedRWidth(){
					return (_isRectangularRotation ?_Height/2 : _RWidth);
				}

				/**
				 * Round pads use the height; other shapes take the smaller of total width and
				 * height. Example: height 40 with widths 10 and 15 gives 25.
				 */
				public Long GetMinDiameter(){
					switch(_Shape){
					case round:
						return GetHeight();
						default:
							return HPGL.ToNM((getRotatedLWidth() + getRotatedRWidth() > getRotatedHeight()?getRotatedHeight():getRotatedLWidth() + getRotatedRWidth()), _Pin._Parent._unit);
					}
				}
				
				public Long GetHeight() {
					return HPGL.ToNM(getRotatedHeight(), _Pin._Parent._unit);
				}
				public Long GetLWidth() {
					return HPGL.ToNM(getRotatedLWidth(), _Pin._Parent._unit);
				}
				public Long GetRWidth() {
					return HPGL.ToNM(getRotatedRWidth(), _Pin._Parent._unit);
				}			
				public Long GetRadius() {
					return HPGL.ToNM(_Radius, _Pin._Parent._unit);				
				}
				public CopperAreaConnection GetCopperAreaConnection(){
					return _CopperAreaConnection;
				}
				
			}
			public Pad[] GetPads(){
			    return _Pads;
			}
			/**
			 * One slot per copper layer, indexed by the values of options.sCopperLayers; its
			 * length is the number of Elements constants, so layer indices must stay below that.
			 */
			Pad[] _Pads = new Pad[Elements.values().length];
			
			public Pin(footprint pParent,Long pHoleDiameter, double pX, double pY, Long pRotate){
				_Parent = pParent;
				_HoleDiameter = pHoleDiameter;
				_X = pX;
				_Y = pY;
				_Rotate = pRotate;				
			}
			Long _HoleDiameter; 
			public Long GetHoleDiameter() {
				return HPGL.ToNM(_HoleDiameter, _Parent.GetUnit());				
			}
			public Point<Long> GetPosition() {
				return new Point<Long>(GetX(), GetY());
			}

			public Long GetX() {
				return HPGL.ToNM(_X, _Parent.GetUnit());				
			}
			public Long GetY() {
				return HPGL.ToNM(_Y, _Parent.GetUnit());				
			}
			public Long GetRotate() {
				return _Rotate;
			}
			
			double _X, _Y;
			Long _Rotate;
			footprint _Parent;
			
			/**
			 * Reads a pad line: layer token, shape index, height, left width and right width, then
			 * an optional radius and copper area connection. Layers not found in
			 * options.sCopperLayers are skipped, and a second line for the same layer replaces the
			 * pad.
			 */
			public void Add(final String pLine){
				if(pLine.trim().isEmpty())return;			
				String[] elements = pLine.trim().split(" ");
				if(elements.length == 0)return;
				
				// A token such as "top_pad:" becomes "top copper", the key form also used in
				// swapIdxLayer.
				String layer = elements[0].replace(":", "").replace("_pad", " copper").trim();				
				if(options.sCopperLayers.containsKey(layer)){
					int idxLayer = options.sCopperLayers.get(layer); 
					if(elements.length < 5) throw new UnknownError(String.format("Insufficient number of elements for pad %1$s block", pLine));
					// An index outside Shape or CopperAreaConnection throws
					// ArrayIndexOutOfBoundsException, and a malformed number throws
					// NumberFormatException.
					_Pads[idxLayer] = new Pad(Shape.values()[Integer.parseInt(elements[1])], //shape index
							Double.parseDouble(elements[2]), //double _Height
							Double.parseDouble(elements[3]), // double _LWidth;
							Double.parseDouble(elements[4]), // double _RWidth;
							elements.length > 5 ?Long.parseLong(elements[5]) :0, // radius
							elements.length > 6 ?CopperAreaConnection.values()[Integer.parseInt(elements[6])] : CopperAreaConnection.Default, //copper area connection
							this
							);
				}								
			}
			
			/**
			 * Moves the tool over the pin and cuts the pad outline repeatedly, each pass shrunk by
			 * one tool width, down to the drill hole plus half a tool width when pDrawHoles is
			 * set, otherwise down to zero.
			 */
			public void Draw(export processMan, int pidxLayer, parts.part.PartPosition pPartPosition, boolean pDrawHoles){
			    Pad pad = GetPads()[pidxLayer];
			    if(pad == null)return;
			    
				// The pin offset is built from the part's side flag and angle, then added to the
				// part position to get the board point.
				Point<Long> pointInsidePart = new Point<Long>(GetX(), GetY(),pPartPosition.isSideChanged() , pPartPosition.getAngle());
				Point<Long> absolutePinPoint = new Point<Long>(pPartPosition.GetPosition().getX() + pointInsidePart.getX(), pPartPosition.GetPosition().getY() + pointInsidePart.getY());
				Point2D.Double actualPoint = new Point2D.Double(absolutePinPoint.getX(), absolutePinPoint.getY());
				
			    // These moves happen before the shape check below, so the tool travels to the pin
			    // even for pads that are not cut.
			    processMan.ToolToMovingPosition();
				processMan.MoveXYFast(actualPoint);
				long drillHoleRadius = (pDrawHoles?GetHoleDiameter()/2 + (long)processMan.GetToolWidthHalfInNM():0);
				long minDimension = drillHoleRadius;
				long delta = 0;
				int contourIdx = 0;
				
				
				boolean finalLoop = false;
				
				if(pad.GetShape() == Shape.none ||( pad.GetHeight() == 0 && pad.GetLWidth() == 0))return;
				// If this starting radius is already below minDimension, the loop never runs and
				// nothing is cut.
				long outlineRad = (pad.GetMinDiameter()  + prisavex.ADDED_PAD_RADIUS_IN_NM)/2;
				// Cuts concentric outlines inward, one tool width per pass; outlineRad only ends
				// the loop while delta shrinks the polygon. Once outlineRad drops below the limit
				// it is clamped and exactly one more pass follows, shrunk only down to the limit,
				// e.g. start 500, tool 150 and limit 200 cut four outlines.
				while(outlineRad >= minDimension ){
					List<Point2D.Double> poly = footprints.sGetPoly(actualPoint, 														
															pad.GetShape(), 
															pad.GetHeight() - 2 * delta, 
															pad.GetLWidth() - delta, 
															pPartPosition.getAngle(),
															(pad.GetRadius()-delta>0?pad.GetRadius()-delta:0),
															prisavex.ADDED_PAD_RADIUS_IN_NM 
															).get(0); 
									
					int pointIdx = 0;
					for(final Point2D.Double p: poly){
						// Only the very first point is a fast move; each later contour is reached
						// from the previous one with working moves.
						if(pointIdx == 0 && contourIdx == 0){
							processMan.MoveXYFast(p);
						}
						else{
							processMan.MoveXYWorking(p);
						}
						pointIdx++;
					}
					// Returns to the first point because sGetPoly leaves the outline open.
					processMan.MoveXYWorking(poly.get(0));
					contourIdx++;

					delta += (long)processMan.GetToolWidthInNM();
					outlineRad -= processMan.GetToolWidthInNM();
					
					if(finalLoop)
						break;
					
					if(outlineRad < minDimension){
						outlineRad = minDimension;
						// Chosen so the final half extent passed to sGetPoly, GetHeight() / 2
						// minus delta plus ADDED_PAD_RADIUS_IN_NM, equals minDimension; for a
						// round pad, the last outline radius is exactly the limit.
						delta = pad.GetMinDiameter()/2 + prisavex.ADDED_PAD_RADIUS_IN_NM - minDimension;
						finalLoop = true;					
					}
				}					
			}
			
			/**
			 * Maps top copper to bottom copper, and every other index to top copper.
			 */
			private int swapIdxLayer(int pIdxLayer){
                if(options.sCopperLayers.get("top copper") == pIdxLayer)
                    return options.sCopperLayers.get("bottom copper");
                else
                    return options.sCopperLayers.get("top copper");
			}
			/**
			 * Outline of the pad at the pin's board position; for a part on the other side, the
			 * pad defined for the opposite copper layer is used. Returns null when no pad exists
			 * or it has no shape.
			 */
			public List<List<Point2D.Double>> GetPoly(int  pidxLayer, parts.part.PartPosition pPartPosition){
				Point<Long> point = new Point<Long>(GetX(), GetY(),pPartPosition.isSideChanged() , pPartPosition.getAngle());
				Point<Long> actualPoint = new Point<Long>(pPartPosition.GetPosition().getX() + point.getX(), pPartPosition.GetPosition().getY() + point.getY());
			    if(pPartPosition.isSideChanged())
			        pidxLayer = swapIdxLayer(pidxLayer);
                Pad pad = GetPads()[pidxLayer];
                
				if(pad == null || pad._Shape == Shape.none)return null;
				Point2D.Double origin = new Point2D.Double(actualPoint.getX(), actualPoint.getY());
				return footprints.sGetPoly(origin, 
										pad.GetShape(), 
										pad.GetHeight(), 
										pad.GetLWidth(), 
										pPartPosition.getAngle(),
										pad.GetRadius(), 
										prisavex.ADDED_PAD_RADIUS_IN_NM);												
			}	
			/**
			 * Same position rule as GetPoly but without the layer swap; returns null without a
			 * pad, and sGetDirtyPoly may itself return null.
			 */
			public List<List<Point2D.Double>> GetDirtyPoly(int   pidxLayer, parts.part.PartPosition pPartPosition ,int pCopperAreaConnection){
				Point<Long> point = new Point<Long>(GetX(), GetY(),pPartPosition.isSideChanged() , pPartPosition.getAngle());
				Point<Long> actualPoint = new Point<Long>(pPartPosition.GetPosition().getX() + point.getX(), pPartPosition.GetPosition().getY() + point.getY());
				Pad pad = GetPads()[pidxLayer];
				if(pad == null )return null;
				Point2D.Double origin = new Point2D.Double(actualPoint.getX(), actualPoint.getY());					
				return footprints.sGetDirtyPoly(origin, 
						pad.GetShape(), 
						pad.GetHeight(), 
						pad.GetLWidth(), 
						pPartPosition.getAngle(),
						pad.GetRadius(), 
						prisavex.ADDED_PAD_RADIUS_IN_NM);												
			}	
			
			
		}
		public footprint(){
			Pins = new HashMap<String, Pin>();
		}
		/**
		 * Nanometres until a units line names another export.Units constant.
		 */
		export.Units _unit = export.Units.NM;
		public export.Units GetUnit(){
			return _unit;
		}
        int _nPins;
        /**
         * Name of the pin that receives the lines footprint.Add does not recognise; each pin line
         * sets it.
         */
        String _pinNameCurrent = "";
        /**
         * Dispatches one line of a footprint block by its first word with any colon removed;
         * recognised keywords fill footprint fields and others go to the current pin, so a pin
         * line must come before its pad lines.
         */
        public void Add(final String pLine){
        	if(pLine.trim().isEmpty())return;			
			String[] elements = pLine.trim().split(" ");
			if(elements.length == 0)return;
			
			String elem = elements[0].replace(":", "").trim();
			enumMan<Elements> emElements = new enumMan<Elements>(Elements.author);
			
			if(!emElements.isDefined(elem)){//if this element not defined then it is pin
				Pins.get(_pinNameCurrent).Add(pLine);
				return;
			}
			
			Elements el = Elements.valueOf(elem);
			switch(el){
			case name:
				if(elements.length < 2) throw new UnknownError("Insufficient number of elements for name block");
				_Name = elements[1];				
				
				break;
			case author:
				if(elements.length < 2) throw new UnknownError("Insufficient number of elements for author block");
				_Author = elements[1];				
				
				break;
			case source:
				if(elements.length < 2) throw new UnknownError("Insufficient number of elements for source block");
				_Source = elements[1];				
				
				break;
			case centroid:
				// The first value selects from CentroidStyle.values(), followed by x, y and angle.
				if(elements.length < 5) throw new UnknownError("Insufficient number of elements for centroid block");
				_Centroid = new Centroid(
						CentroidStyle.values()[Integer.parseInt(elements[1])],
						Double.parseDouble(elements[2]),
						Double.parseDouble(elements[3]),
						Long.parseLong(elements[4])
						);
				break;
			case units:
				if(elements.length < 2) throw new UnknownError("Insufficient number of elements for units block");
				// Affects every pin of this footprint, including earlier ones, since pins convert
				// on read.
				_unit = export.Units.valueOf(elements[1]);
				break;
			case n_pins:
				if(elements.length < 2) throw new UnknownError("Insufficient number of elements for n_pin block");
				_nPins = Integer.parseInt(elements[1]);
				break;
			case pin:
				// After the keyword, a pin line needs a name, hole diameter, x, y and rotation.
				if(elements.length < 6) throw new UnknownError("Insufficient number of elements for pin block");
				_pinNameCurrent = elements[1].replace("\"", "");
				// Drops everything from the first dot so the hole diameter parses as a Long, e.g.
				// "35.5" becomes 35.
				int hasDecimalPoint = elements[2].indexOf(".");
				Pins.put(_pinNameCurrent,
					new Pin(
						this,
						Long.parseLong(hasDecimalPoint > 0?elements[2].substring(0, hasDecimalPoint):elements[2]),
						Double.parseDouble(elements[3]),
						Double.parseDouble(elements[4]),
						Long.parseLong(elements[5])
						)
				);
				break;
			default:									
				break;
			}
			
        }
		
	};
	/**
	 * Footprint opened by the latest name line; every other line goes to it.
	 */
	private footprint _CurrentFootprint = null;
	
	/**
	 * Returns the map itself, so callers see later additions.
	 */
	public HashMap<String, footprint> GetFootprints() {
		return _hFootprints;
	}

	private HashMap<String,footprint> _hFootprints = new HashMap<String,footprint>();
	public enum mainElements{
		name
	}
	/**
	 * Entry point for each input line: a name line opens a new footprint, and every other line
	 * goes to the footprint opened last, so a name line must come first.
	 */
	public void Add(final String pLine){		
		if(pLine.trim().isEmpty())return;			
		String[] elements = pLine.trim().split(" ");
		if(elements.length == 0)return;
		
		String elem = elements[0].replace(":", "").trim();
		enumMan<mainElements> emMainElements = new enumMan<mainElements>(mainElements.name);
		
		// Only name is in mainElements, and it also exists in Elements, so valueOf succeeds.
		if(emMainElements.isDefined(elem)){
			Elements el = Elements.valueOf(elem);
			switch(el){
			case name:
				// Stored under the name without quotes; a repeated name replaces the earlier
				// footprint in the map.
				String name = elements[1].replace("\"", "").trim();
				_CurrentFootprint = new footprint();
				_hFootprints.put(name, _CurrentFootprint);
				// The same line is forwarded so the new footprint records _Name, which keeps any
				// quotes.
				_CurrentFootprint.Add(pLine);
				break;
			default:
				break;
			}
		}
		else {
			_CurrentFootprint.Add(pLine);
		}
	}

	@Override
	public void Commit() {
	}

	public void HPGLDump() {		
	}
	/**
	 * True once any name line has been read.
	 */
	public Boolean IsFilled(){
		return _hFootprints.size() > 0;
	}
}
