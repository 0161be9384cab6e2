/*
 * Parses a line-based netlist into named nets, each holding pins that refer to part pins,
 * multi-segment copper connections with vias, and filled areas, then turns them into copper
 * outlines for each layer. Lines arrive through nets.Add, which opens a new net on a net line and
 * passes every other line to the most recent net; that net routes corner lines to its latest area
 * and seg or vtx lines to its latest connection, so the input must keep that nesting order. Commit
 * calls FillStoredPoly on every net, which uses the GPC clipper to unite tracks, vias, pads, pad
 * isolation rings and areas into StoredPoly. It repeats this for several widened contours by
 * temporarily changing the shared added-width values in prisavex. Vias at the ends of zero-length
 * segments go into the shared ThermalVertices map instead, and Commit finally orders the nets by
 * draw priority.
 */
package prisavex;

import gpc.Gpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class nets implements IHPGL{
	public enum Elements{
		none,
		net
	}
	public enum netElements{
		none,
		pin,
		connect,
		area
	}
	public enum areaElements{
		corner
	}
	public enum connectionElements{
		vtx,
		seg
	}
	/**
	 * Via vertices grouped by copper layer index; GetConnAsPoly appends to the map of
	 * prisavex.s_nets, and nothing here removes entries.
	 */
	public HashMap<Integer, List<net.Connection.vertex>> ThermalVertices=new HashMap<Integer, List<net.Connection.vertex>>();
	/**
	 * Returns null when the layer has no collected vias; otherwise one round outline per via,
	 * sized from its outline diameter plus the shared added via radius, skipping null results.
	 */
	public List<List<Point2D.Double>> GetThermalViasAsDirtyPoly(int pLayerIdx){
		List<List<Point2D.Double>> out=new LinkedList<List<Point2D.Double>>();
		if(ThermalVertices.get(pLayerIdx)==null)return null;
		for(net.Connection.vertex currentVtx:ThermalVertices.get(pLayerIdx)){
			List<List<Point2D.Double>> tmp=footprints.sGetDirtyPoly(currentVtx.GetPoint().ToPoint2D(), footprints.Shape.round, currentVtx._ViaOutlineDiameter, 0L, 0, 0L, prisavex.ADDED_VIA_RADIUS_IN_NM);
			if(tmp==null)continue;
			if(out==null)out=tmp;else out.addAll(tmp);
		}
		return out;
		
	}
	/**
	 * One net: pins keyed by their file number, plus connections and areas held in fixed arrays
	 * sized from the counts on the net line, and the polygons for each layer computed by
	 * FillStoredPoly.
	 */
	public class net{
		/**
		 * A filled copper polygon on one layer; its corners are filled in one at a time by Add,
		 * into a slot array sized when the area line is read.
		 */
		public class Area{
			public class corner{
				Point<Long> _Point;
				public corner(Point<Long> pPoint, Long pMisc1, Long pMisc2){
					_Point=pPoint; _Misc1=pMisc1; _Misc2=pMisc2;
				}
				public Point<Long> GetPoint(){return _Point;}
				public Long GetMisc1(){return _Misc1;}
				public Long GetMisc2(){return _Misc2;}
				Long _Misc1, _Misc2;
			}
			
			/**
			 * Slot i holds the corner whose file index is i+1; slots without a corner line stay
			 * null.
			 */
			corner[] _corners;
			int _LayerIdx;
			public int GetLayerIdx(){return _LayerIdx;}
			int  _Ncorners;
			Long _Misc;

			public String GetNetName(){return _netHook.GetName();}
			net _netHook;
			
			
			public Area(net pNetHook, int pNcorners, int pLayerIdx, Long pMisc){
				_netHook=pNetHook;
				_LayerIdx=pLayerIdx;
				_corners=new corner[pNcorners];
				_Misc=pMisc;
			}
			
			public corner[] GetCorners(){return _corners;}
			public Long GetMisc(){return _Misc;}
			
			/**
			 * Returns null for any other layer; otherwise a list with one contour whose points
			 * follow slot order, so every slot must already hold a corner.
			 */
			public List<List<Point2D.Double>> GetAreaAsPoly(int pIdxLayer){
				List<List<Point2D.Double>> out=new LinkedList<List<Point2D.Double>>();
				LinkedList<Point2D.Double> outI=new LinkedList<Point2D.Double>();
				if(_LayerIdx!=pIdxLayer)return null;
				for(int cIdx=0; cIdx<_corners.length; cIdx++){
					outI.add(new Point2D.Double(_corners[cIdx].GetPoint().getX(), _corners[cIdx].GetPoint().getY()));
				}
				out.add(outI);
				return out;
			}
			
			/**
			 * Same contour as GetAreaAsPoly, but returned without the outer list.
			 */
			public List<Point2D.Double> GetAreaAsSinglePoly(int pIdxLayer){
				if(_LayerIdx!=pIdxLayer)return null;
				LinkedList<Point2D.Double> out=new LinkedList<Point2D.Double>();
				for(int cIdx=0; cIdx<_corners.length; cIdx++){
					out.add(new Point2D.Double(_corners[cIdx].GetPoint().getX(), _corners[cIdx].GetPoint().getY()));
				}
				return out;
			}
			
			/**
			 * Expects "corner idx x y misc1 misc2"; for example "corner: 3 100 200 0 0" stores
			 * point (100,200) in slot 2. Fields are split on single spaces, so a doubled space
			 * makes an empty token that shifts the fields.
			 */
			public void Add(String pLine){
				if(pLine.trim().isEmpty())return;
				String[] elements=pLine.trim().split(" ");
				if(elements.length==0)return;
				String elem=(elements[0]).replace(":", "").trim();		
				@SuppressWarnings("unchecked")
				enumMan<areaElements> emAreaElements=new enumMan<areaElements>(areaElements.corner);
				if(emAreaElements.isDefined(elem)){
					areaElements el=areaElements.valueOf(elem);
					switch(el){
						case corner:
							if(elements.length<6)
								throw new UnknownError("Insufficient number of parameters of corner section");
							// An index outside 1 to the corner count throws
							// ArrayIndexOutOfBoundsException, and a non-numeric field throws
							// NumberFormatException.
							_corners[Integer.parseInt(elements[1])-1]=new corner(new Point<Long>(Long.parseLong(elements[2]),Long.parseLong(elements[3])), Long.parseLong(elements[4]), Long.parseLong(elements[5]));
							break;
					}
				}else
					throw new UnknownError("Unknown section - "+elements[0]);
			}
		}//end of area

		
		/**
		 * A track from a source pin to a destination pin: n segments join n+1 vertices, and
		 * segment k runs from vertex k to vertex k+1 on its own layer.
		 */
		public class Connection{
			public class segment{
				Connection _connectionHook;
				int _idxLayer;
				Long _Thickness;
				Long _Misc1;
				public int  GetIdxLayer(){return _idxLayer;}
				public Long GetThickness(){return _Thickness;}
				public Long GetMisc1(){return _Misc1;}
				public Long GetMisc2(){return _Misc2;}
				Long _Misc2;
				public segment(Connection pConnectionHook, int pidxLayer, Long pThickness, Long pMisc1, Long pMisc2){
					_connectionHook=pConnectionHook;
					_idxLayer=pidxLayer;
					_Thickness=pThickness;
					_Misc1=pMisc1;
					_Misc2=pMisc2;
				}
			}//end of segment in connection
			/**
			 * A point of a track on one layer; a drill hole diameter above zero makes it a via.
			 */
			public class vertex{
				Point<Long> _Point;
				public Point<Long> GetPoint(){return _Point;}
				int _LayerIdx;
				public int GetLayerIdx(){return _LayerIdx;}
				Long _Misc1;
				public Long GetMisc1(){return _Misc1;}
				Long _ViaOutlineDiameter;
				public Long GetViaOutlineDiamenter(){return _ViaOutlineDiameter;}
				Long _ViaDrillHoleDiameter;
				public Long GetViaDrillHoleDiameter(){return _ViaDrillHoleDiameter;}
				Long _Misc2;
				public Long GetMisc2(){return _Misc2;}
				public vertex(Point<Long> pPoint, int pLayerIdx, Long pMisc1, Long pViaOutlineDiamenter, Long pViaDrillHoleDiameter, Long pMisc2){
					_Point=pPoint;
					_LayerIdx=pLayerIdx;
					_Misc1=pMisc1;
					_ViaOutlineDiameter=pViaOutlineDiamenter;
					_ViaDrillHoleDiameter=pViaDrillHoleDiameter;
					_Misc2=pMisc2;
				}

				/**
				 * Emits tool moves that mill the via as concentric closed rings. It moves fast to
				 * the centre first, and each new ring is one tool width further in. With
				 * pDrawHoles the rings stop at the drill radius plus half a tool width; otherwise
				 * they stop at zero. A zero outline diameter draws nothing.
				 */
				public void DrawVia(export processMan, boolean pDrawHoles){
					if(_ViaOutlineDiameter==0)return;
					Point2D.Double actualPoint=_Point.ToPoint2D();
					processMan.ToolToMovingPosition();
					processMan.MoveXYFast(actualPoint);
					long minDimension=pDrawHoles?_ViaDrillHoleDiameter/2+(long)processMan.GetToolWidthHalfInNM():0;
					long minOutlinePinRadius=_ViaOutlineDiameter/2+prisavex.ADDED_VIA_RADIUS_IN_NM-(long)processMan.GetToolWidthHalfInNM();
					long delta=0;
					int contourIdx=0;
					boolean finalLoop=false;
					// Example: outline 800000, drill 300000, added radius 100000, tool width
					// 200000, holes drawn. minDimension is 250000 and the start radius is 400000.
					// The first ring uses diameter 800000; the radius then drops to 200000, below
					// the minimum, so it is clamped to 250000 with delta 250000. A final ring of
					// diameter 300000 is cut. If the start radius is already below the minimum, no
					// ring is cut.
					for(long outlineRad=minOutlinePinRadius; outlineRad>=minDimension; ){
							List<Point2D.Double> poly=footprints.sGetPoly(actualPoint, footprints.Shape.round, _ViaOutlineDiameter-2*delta,0L, 0, 0L, prisavex.ADDED_VIA_RADIUS_IN_NM).get(0);
							int pointIdx=0;
							for(Point2D.Double p:poly){
								// Only the first point of the first ring is reached by a fast
								// move; every later point, including the step onto the next ring,
								// is a working move.
								if(pointIdx==0&&contourIdx==0)
									processMan.MoveXYFast(p);
								else
									processMan.MoveXYWorking(p);
								pointIdx++;
							}
							//Make conture closed
							processMan.MoveXYWorking(poly.get(0));

						contourIdx++;
						delta+=processMan.GetToolWidthInNM();
						outlineRad-=processMan.GetToolWidthInNM();
						if(finalLoop)break;
						// Clamps the last ring to minDimension; finalLoop ends the loop right
						// after that ring is cut.
						if(outlineRad<minDimension){
							outlineRad=minDimension; 
							delta=_ViaOutlineDiameter/2+prisavex.ADDED_VIA_RADIUS_IN_NM-minDimension;
							finalLoop=true;
						}
						
					}					
				}//end of DrawVia
			}//end of vertex in Connection
		
			net _netHook;
			public String GetNetName(){return _netHook.GetName();}
			public net GetNet(){return _netHook;}
			
			
			
			int _SourcePinIdx;
			public int GetSourcePinIdx(){return _SourcePinIdx;}
			
			int _DestinationPinIdx;
			public int GetDestinationPinIdx(){return _DestinationPinIdx;}
			
			vertex[] _vtxs;
			public vertex[] GetVertexes(){return _vtxs;}
			
			segment[] _segs;
			public segment[] GetSegments(){return _segs;}
			
			Long _Misc;
			public Long GetMisc(){return _Misc;}
			
			public Connection(net pNetHook, int pSourcePinIdx, int pDestinationPinIdx, int pNsegments, Long pMisc){
				_netHook=pNetHook;
				_SourcePinIdx=pSourcePinIdx;
				_DestinationPinIdx=pDestinationPinIdx;
				// Holds one more vertex than there are segments, since each segment joins two
				// neighbouring vertices.
				_vtxs=new vertex[pNsegments+1];
				_segs=new segment[pNsegments];
				_Misc=pMisc;
			}
			/**
			 * Returns the union, on one layer, of a rounded outline for each segment plus circles
			 * around via ends, or null if nothing lies on the layer. Segments are walked from last
			 * to first. Each outline's half-width is thickness/2 plus pAddedWidthHalf, and the
			 * halving is integer division done before conversion. Vias at the ends of a
			 * zero-length segment are not drawn but queued in prisavex.s_nets.ThermalVertices.
			 */
			public List<List<Point2D.Double>> GetConnAsPoly(int pIdxLayer, long pAddedWidthHalf){
				List<List<Point2D.Double>> out=null;
				for(int vIdx=_vtxs.length-1; vIdx>0; vIdx--){
					List<List<Point2D.Double>> tmp =new LinkedList<List<Point2D.Double>>();
					List<Point2D.Double> tmpCurrContour=new LinkedList<Point2D.Double>();
					if(_segs[vIdx-1].GetIdxLayer()==pIdxLayer){
						boolean isSinglePoint=_vtxs[vIdx]._Point.GetLineLength(_vtxs[vIdx-1]._Point)==0;
						if(!isSinglePoint){
							double modThickHalf=_segs[vIdx-1].GetThickness()/2;
							// Angle points from vertex vIdx toward vIdx-1. The first arc of N+1
							// points sweeps half a turn around vIdx on the side facing away from
							// vIdx-1, and the second sweeps around vIdx-1, giving one closed
							// outline with rounded ends.
							double angle=Math.atan2(_vtxs[vIdx-1].GetPoint().getY()-_vtxs[vIdx].GetPoint().getY(),_vtxs[vIdx-1].GetPoint().getX()-_vtxs[vIdx].GetPoint().getX());
							//right side of track
							for(int i=0; i<=prisavex.N_VERT_POLYGON_LINE_EDGES; i++){
								double subAngle=(angle-Math.PI/2-i*Math.PI/prisavex.N_VERT_POLYGON_LINE_EDGES);
								tmpCurrContour.add(new Point2D.Double(_vtxs[vIdx].GetPoint().getX()+(modThickHalf+pAddedWidthHalf)*Math.cos(subAngle), _vtxs[vIdx].GetPoint().getY()+(modThickHalf+pAddedWidthHalf)*Math.sin(subAngle)));
							}
							//left side of track
							for(int i=0; i<=prisavex.N_VERT_POLYGON_LINE_EDGES; i++){
								double subAngle=(angle+Math.PI/2-i*Math.PI/prisavex.N_VERT_POLYGON_LINE_EDGES);
								tmpCurrContour.add(new Point2D.Double(_vtxs[vIdx-1].GetPoint().getX()+(modThickHalf+pAddedWidthHalf)*Math.cos(subAngle), _vtxs[vIdx-1].GetPoint().getY()+(modThickHalf+pAddedWidthHalf)*Math.sin(subAngle)));
							}
							//only wide part
							tmp.add(tmpCurrContour);
							if(out==null)out=tmp;else out=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, out, tmp);							
						}
						
						// Both ends are checked, so a via shared by two neighbouring segments on
						// this layer is handled from each of them: united twice or queued twice.
						for(int i=vIdx; i>=vIdx-1; i--)
						if(_vtxs[i].GetViaDrillHoleDiameter()>0){
							if(!isSinglePoint){
								if(out==null){
									out=getVertexPoly(_vtxs[i], prisavex.ADDED_VIA_RADIUS_IN_NM);								
								}else
									out=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, out,getVertexPoly(_vtxs[i], prisavex.ADDED_VIA_RADIUS_IN_NM) );
							}else{
									List<vertex> vias;
									if(prisavex.s_nets.ThermalVertices.get(pIdxLayer)==null){
										vias=new LinkedList<vertex>();
										prisavex.s_nets.ThermalVertices.put(pIdxLayer, vias);
									}else
										vias=prisavex.s_nets.ThermalVertices.get(pIdxLayer);
									// Each call for this layer appends again, so repeated calls
									// store the same vertex more than once.
									vias.add(_vtxs[i]);
							}
						}
						
					}
				}
				return out;
			}//end of GetConnAsPoly
			/**
			 * A circle of N_VERT_CIRCLE_APPROX points whose radius is the drill hole diameter
			 * value plus pAddedWidth.
			 */
			private List<List<Point2D.Double>> getVertexPoly(vertex pVertex, long pAddedWidth){
				List<List<Point2D.Double>> out=new LinkedList<List<Point2D.Double>>();
				LinkedList<Point2D.Double> tmp=new LinkedList<Point2D.Double>();
				for(int i=0; i<prisavex.N_VERT_CIRCLE_APPROX; i++){
					double alpha=i*2*Math.PI/prisavex.N_VERT_CIRCLE_APPROX;
					tmp.add(new Point2D.Double(pVertex.GetPoint().getX()+(pAddedWidth+pVertex.GetViaDrillHoleDiameter())*Math.cos(alpha), pVertex.GetPoint().getY()+(pAddedWidth+pVertex.GetViaDrillHoleDiameter())*Math.sin(alpha)));
				}
				out.add(tmp);
				return out;
			}
			
			
			/**
			 * Expects "seg idx layer thickness misc1 misc2" or "vtx idx x y layer misc1 outlineD
			 * drillD [misc2]", with a 1-based idx; a missing vtx misc2 becomes 0.
			 */
			public void Add(String pLine){
				if(pLine.trim().isEmpty())return;
				String[] elements=pLine.trim().split(" ");
				if(elements.length==0)return;
				String elem=(elements[0]).replace(":", "").trim();		
				@SuppressWarnings("unchecked")
				enumMan<connectionElements> emConnectionElements=new enumMan<connectionElements>(connectionElements.seg);
				if(emConnectionElements.isDefined(elem)){
					connectionElements el=connectionElements.valueOf(elem);
					switch(el){
						case seg:
							if(elements.length<6)
								throw new UnknownError("Insufficient number of parameters of seg section");
							Long thickness=Long.parseLong(elements[3]);
							// A zero thickness only prints a warning; the segment is still stored.
							if(thickness==0){
								System.err.format("Warning: zero thickness for connection (%3$d -> %4$d), segment %1$s, net %2$s \n", elements[1], this._netHook._Name, GetSourcePinIdx(), GetDestinationPinIdx());
							}
							_segs[Integer.parseInt(elements[1])-1]=new segment(this, Integer.parseInt(elements[2]), thickness, Long.parseLong(elements[4]), Long.parseLong(elements[5]));
							break;
						case vtx:
							if(elements.length<8)
								throw new UnknownError("Insufficient number of parameters of vtx section");
							_vtxs[Integer.parseInt(elements[1])-1]=new vertex(new Point<Long>(Long.parseLong(elements[2]),Long.parseLong(elements[3])), Integer.parseInt(elements[4]), Long.parseLong(elements[5]), Long.parseLong(elements[6]), Long.parseLong(elements[7]), elements.length>8?Long.parseLong(elements[8]):0);
							break;
					}
				}else
					throw new UnknownError("Unknown section - "+elements[0]);
			}
		}//end of Connection in net
		
		/**
		 * Links a net pin to the part pin written as "PART.PIN"; the part is looked up through
		 * prisavex.GetParts() at construction, so parts must be loaded first.
		 */
		public class PinInTermsOfNet{

			parts.part _Part;
			public parts.part GetPart(){return _Part;}
			String _PartPinName;			
			public String GetPartPinName(){return _PartPinName;}
			
			public PinInTermsOfNet(String pDescription){
				// The split on the dot must give exactly two pieces: "U1.3" gives part U1 and pin
				// 3, while "U1" or "A.B.C" throws.
				String[] pars=pDescription.split("\\.");
				if(pars.length!=2)
					throw new UnknownError("following pin description does not lead to two values:"+pDescription);
				_Part=prisavex.GetParts().get(pars[0]);
				_PartPinName=pars[1];
			}
			/**
			 * Records the pin in its part's thermalPins list for the layer, creating the list on
			 * first use and skipping a name already present.
			 */
			public void SetConnectedInside(int pLayerIdx){
				if(!_Part.thermalPins.containsKey(pLayerIdx))_Part.thermalPins.put(pLayerIdx, new LinkedList<String>());
				if(!_Part.thermalPins.get(pLayerIdx).contains(_PartPinName))
					_Part.thermalPins.get(pLayerIdx).add(_PartPinName);
			}
		}//end of pin

		/**
		 * Starts at 100; FillStoredPoly lowers it to 10 once the net has an area on a processed
		 * layer, and Commit sorts ascending.
		 */
		int _DrawPriority;
		public int GetPrio(){return _DrawPriority;}
		String _Name;
		public String GetName(){return _Name;}
		
		HashMap<Integer, PinInTermsOfNet> _Pins;
		public HashMap<Integer, PinInTermsOfNet> GetPins(){return _Pins;}
		
		Connection[] _Connections;
		public Connection[] GetConnections(){return _Connections;}
		
		Area[] _Areas;
		public Area[] GetAreas(){return _Areas;}
		
		/**
		 * For each layer index, all contours from every contour pass of FillStoredPoly, the widest
		 * pass first.
		 */
		public HashMap<Integer,List<List<Point2D.Double>>> StoredPoly;

		/**
		 * For each layer index, the union of this net's areas; it is created by FillStoredPoly, so
		 * it is null until that runs.
		 */
		public HashMap<Integer,List<List<Point2D.Double>>> AreasAsPoly;
		
		/**
		 * The latest connection and area opened by Add; the seg, vtx and corner lines that follow
		 * are sent to them.
		 */
		Connection _ActualConnection;
		Area _ActualArea;
		
		Long _DefaultWidth;
		Long _DefaultViaD;
		Long _DefaultViaHoleD;
		
		public net(String pName, int pNpins, int pNconnections, int pNareas, Long pDefaultWidth, Long pDefaultViaD, Long pDefaultViaHoleD){
			_Name=pName;
			_Pins=new HashMap<Integer, PinInTermsOfNet>(pNpins);
			_Connections=new Connection[pNconnections];
			_Areas=new Area[pNareas];
			StoredPoly=new HashMap<Integer,List<List<Point2D.Double>>>();
			_DefaultWidth=pDefaultWidth;
			_DefaultViaD=pDefaultViaD;
			_DefaultViaHoleD=pDefaultViaHoleD;
			_DrawPriority=100;
		}
		
		/**
		 * Unites every non-null area on the layer and returns null when there is none.
		 */
		public List<List<Point2D.Double>> getAreasAsPoly(int pSelectedLayerIdx){
			List<List<Point2D.Double>> areaPol=null;
			for(int aIdx=0; aIdx<GetAreas().length; aIdx++){
				if(GetAreas()[aIdx]==null)continue;
				if(!(GetAreas()[aIdx].GetLayerIdx()==pSelectedLayerIdx))continue;
				Area area=GetAreas()[aIdx];
				if(areaPol==null)
					areaPol=area.GetAreaAsPoly(pSelectedLayerIdx);
				else areaPol=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, area.GetAreaAsPoly(pSelectedLayerIdx), areaPol);
			}
			return areaPol;
		}
		
		/**
		 * Handles only layers whose name ends with "copper" or starts with "inner". For each one
		 * it runs N_CONTOURS passes from widest to narrowest; each pass unites tracks, pads and
		 * areas, and all passes are collected in StoredPoly.
		 */
		public void FillStoredPoly(){
			AreasAsPoly=new HashMap<Integer, List<List<Point2D.Double>>>(); 
			List<List<Point2D.Double>> pol=null; 
			for(String selectedLayerName:options.sCopperLayers.keySet()){
				if(! (selectedLayerName.endsWith("copper") || selectedLayerName.startsWith("inner"))) continue;
				int selectedLayerIdx=options.sCopperLayers.get(selectedLayerName);
				
				List<List<Point2D.Double>> areaPol=getAreasAsPoly(selectedLayerIdx);
				if(areaPol!=null)AreasAsPoly.put(selectedLayerIdx, areaPol);
				LinkedList<Integer> pinsUsed=new LinkedList<Integer>(); 
				pol=null;
				List<List<Point2D.Double>> resultPol=new LinkedList<List<Point2D.Double>>();				
				// Index 0 starts as used, so a connection end stored as 0 never gets a pad or a
				// thermal. Because of the +1 shift in Add, that is a file value of -1.
				pinsUsed.add(0);
				long addedConWidthInNm=prisavex.ADDED_CONN_WIDTH_HALF_IN_NM;
				long addedPadRadiusInNm=prisavex.ADDED_PAD_RADIUS_IN_NM;
				long addedViaRadiusInNm=prisavex.ADDED_VIA_RADIUS_IN_NM;
				// Example: with N_CONTOURS 3 and a gap of 200000, the passes widen by 400000,
				// 200000 and 0, and only the last is isLastContour.
				for(int contourIdx=prisavex.N_CONTOURS; contourIdx>0; contourIdx--){
					boolean isLastContour=(contourIdx==1);
					long addedContourWidth=(contourIdx-1)*prisavex.GAP_WIDTH_BETWEEN_CONTOURS_IN_NM;
					// The shared added widths are raised for this pass and put back after the
					// loop, because GetConnAsPoly, the pad outlines and the via code in this pass
					// all use them.
					prisavex.ADDED_CONN_WIDTH_HALF_IN_NM=addedConWidthInNm+addedContourWidth;
					prisavex.ADDED_PAD_RADIUS_IN_NM=addedPadRadiusInNm+addedContourWidth;
					prisavex.ADDED_VIA_RADIUS_IN_NM=addedViaRadiusInNm+addedContourWidth;
					
					//draw copper segments in layer
					for(int conIdx=0; conIdx<GetConnections().length; conIdx++){
						List<List<Point2D.Double>> tmpPol=null;
						if(GetConnections()[conIdx]==null)continue;
						Connection conn=GetConnections()[conIdx];
						// Connections of the net named in GLOBAL_AREA_COPPER_NET_NAME add no
						// tracks.
						if(!prisavex.GLOBAL_AREA_COPPER_NET_NAME.isEmpty()&&prisavex.GLOBAL_AREA_COPPER_NET_NAME.equals(conn.GetNetName()))continue;
						tmpPol=conn.GetConnAsPoly(selectedLayerIdx, prisavex.ADDED_CONN_WIDTH_HALF_IN_NM);
						// When pol already has content, the connection outline is computed a
						// second time for the union, so its thermal vias are queued again.
						if(pol==null)pol=tmpPol;else
							if(tmpPol!=null)
								pol=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, conn.GetConnAsPoly(selectedLayerIdx, prisavex.ADDED_CONN_WIDTH_HALF_IN_NM), pol);
						// Nothing of this connection is on this layer, so its pads are skipped
						// here.
						if(tmpPol==null)continue;//it meant that only via is in the layer
						if(conn.GetSegments().length==1 && conn.GetSegments()[0].GetIdxLayer()==options.sCopperLayers.get("rat line")){
							System.err.format("warning: rat line detected,  connection %1$d in net %2$s will be skipped", conIdx, _Name);
							continue;
						}
						//add source and destination pads to copper polygons
						int[] currPinIdxs=new int[] {conn.GetSourcePinIdx(), conn.GetDestinationPinIdx()};
						if(pol==null)continue;
						for(int currPinIdx:currPinIdxs){
							// pinsUsed grows only on the last pass, so earlier passes add the pads
							// again at their widened size.
							if(pinsUsed.contains(currPinIdx)) continue;
							parts.part currentPart=GetPins().get(currPinIdx).GetPart();
								
							List<List<Point2D.Double>> padPol=currentPart.GetFootprint().GetPins().get(GetPins().get(currPinIdx).GetPartPinName()).GetPoly(selectedLayerIdx, GetPins().get(currPinIdx).GetPart().GetPartPosition());								
							if(padPol==null)continue;
							pol=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, pol, padPol);
							
							
							
							// Example: isolation width 1000000 and tool width 200000 give
							// outer/inner rings of 900000/700000 and 500000/300000. The 200000
							// left over then gives 100000/500, and the loop ends.
							if(isLastContour){
								long padIsolationWidth=prisavex.ADDED_PAD_ISOLATION_WIDTH_IN_NM;
								for(;padIsolationWidth>0; ){
									long outerPadIsolationWidth=padIsolationWidth-prisavex.MILLING_TOOL_WIDTH_IN_NM/2;
									long innerPadIsolationWidth;
									if(padIsolationWidth>=2*prisavex.MILLING_TOOL_WIDTH_IN_NM){
										innerPadIsolationWidth=outerPadIsolationWidth-prisavex.MILLING_TOOL_WIDTH_IN_NM;
										padIsolationWidth-=2*prisavex.MILLING_TOOL_WIDTH_IN_NM;
									}else
									if(padIsolationWidth>=prisavex.MILLING_TOOL_WIDTH_IN_NM/2+500){
										innerPadIsolationWidth=500;
										padIsolationWidth=0;
									}else
										break;
									long tmpAddedPadWidth=prisavex.ADDED_PAD_RADIUS_IN_NM;
									// The shared pad radius is raised around each GetPoly call and
									// restored before the rings are combined.
									prisavex.ADDED_PAD_RADIUS_IN_NM=tmpAddedPadWidth+innerPadIsolationWidth;
									List<List<Point2D.Double>> padPolInner=currentPart.GetFootprint().GetPins().get(GetPins().get(currPinIdx).GetPartPinName()).GetPoly(selectedLayerIdx, GetPins().get(currPinIdx).GetPart().GetPartPosition());								
								
									prisavex.ADDED_PAD_RADIUS_IN_NM=tmpAddedPadWidth+outerPadIsolationWidth;
									List<List<Point2D.Double>> padPolOuter=currentPart.GetFootprint().GetPins().get(GetPins().get(currPinIdx).GetPartPinName()).GetPoly(selectedLayerIdx, GetPins().get(currPinIdx).GetPart().GetPartPosition());								
									prisavex.ADDED_PAD_RADIUS_IN_NM=tmpAddedPadWidth;
									// Removing the inner pad outline from the outer one leaves a
									// ring one tool width wide to be milled.
									padPolOuter=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_DIFF, padPolOuter, padPolInner);
									pol=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, padPolOuter, pol);
								}
							}
							if(currentPart.connectedPins==null)currentPart.connectedPins=new HashMap<Integer, List<String>>();
							List<String> connectedPinsInCurrenLayer;							
							if(currentPart.connectedPins.containsKey(selectedLayerIdx)){
								connectedPinsInCurrenLayer=currentPart.connectedPins.get(selectedLayerIdx);
							}else{
							   connectedPinsInCurrenLayer=new LinkedList<String>();
							   currentPart.connectedPins.put(selectedLayerIdx, connectedPinsInCurrenLayer);
							}
							
							// Appended on every pass and for every connection that reaches this
							// pin, so the list may repeat names.
							connectedPinsInCurrenLayer.add(GetPins().get(currPinIdx).GetPartPinName());
								
							if(isLastContour)pinsUsed.add(currPinIdx);
						}
					}
					
					if(areaPol!=null){
						//set thermals
						for(int currentPinIdx:GetPins().keySet()){
							if(pinsUsed.contains(currentPinIdx))continue;
							parts.part currentPart=GetPins().get(currentPinIdx).GetPart();
							List<List<Point2D.Double>> padPol=currentPart.GetFootprint().GetPins().get(GetPins().get(currentPinIdx).GetPartPinName()).GetPoly(selectedLayerIdx, GetPins().get(currentPinIdx).GetPart().GetPartPosition());								
							List<List<Point2D.Double>> tmpPol=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, areaPol, padPol);
							// If adding the pad does not increase the contour count, the pad is
							// taken to touch the area. For example, one area contour plus a
							// separate pad gives two contours, so no thermal is recorded.
							if(tmpPol.size()==areaPol.size()){//then there is intersection with area
								PinInTermsOfNet currentPin=GetPins().get(currentPinIdx);
								currentPin.SetConnectedInside(selectedLayerIdx);
							}
						}						
						if(pol==null)pol=areaPol;
						else
							pol=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, areaPol, pol);
						
						this._DrawPriority=10;
					}
					
					// Each pass adds its own contours, so the layer ends up with one set of
					// contours per pass.
					if(pol!=null)resultPol.addAll(pol);
					pol=null;
				}
				prisavex.ADDED_CONN_WIDTH_HALF_IN_NM=addedConWidthInNm;
				prisavex.ADDED_PAD_RADIUS_IN_NM=addedPadRadiusInNm;
				prisavex.ADDED_VIA_RADIUS_IN_NM=addedViaRadiusInNm;
				StoredPoly.put(selectedLayerIdx,resultPol );				
			}
		}

		/**
		 * Accepts "pin n PART.PIN", "connect idx src dst nsegs misc" and "area idx ncorners layer
		 * misc". Other recognised tokens go to the latest area or connection, and lines arriving
		 * before one exists are dropped.
		 */
		public void Add(String pLine){

			if(pLine.trim().isEmpty())return;
			String[] elements=pLine.trim().split(" ");
			if(elements.length==0)return;
			String elem=(elements[0]).replace(":", "").trim();
			@SuppressWarnings("unchecked")
			enumMan<netElements> emNetElements=new enumMan<netElements>(netElements.area);
			@SuppressWarnings("unchecked")
			enumMan<connectionElements> emConnectionElements=new enumMan<connectionElements>(connectionElements.seg);
			@SuppressWarnings("unchecked")
			enumMan<areaElements> emAreaElements=new enumMan<areaElements>(areaElements.corner);
			
			
			if(emNetElements.isDefined(elem)){
				netElements el=netElements.valueOf(elem);
				switch(el){
					case pin:
						if(elements.length<3)
							throw new UnknownError("Insufficient number of parameters of pin section");
						// Pins are keyed by their file number as written; a repeated number
						// replaces the earlier pin.
						_Pins.put(Integer.parseInt(elements[1]), new PinInTermsOfNet(elements[2]));
						break;
					case connect:
						if(elements.length<6)
							throw new UnknownError("Insufficient number of parameters of connect section");
						// Source and destination get one added, so a file value of 0 points at pin
						// key 1.
						_ActualConnection=new Connection(this,Integer.parseInt(elements[2])+1,Integer.parseInt(elements[3])+1,Integer.parseInt(elements[4]),Long.parseLong(elements[5]));
						_Connections[Integer.parseInt(elements[1])-1]=_ActualConnection;
						break;
					case area:
						if(elements.length<5)
							throw new UnknownError("Insufficient number of parameters of area  section");
						_ActualArea=new Area(this, Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Long.parseLong(elements[4]));
						_Areas[Integer.parseInt(elements[1])-1]=_ActualArea;
						break;
				}
			}else
			if(emAreaElements.isDefined(elem)){
				if(_ActualArea!=null)
					_ActualArea.Add(pLine);
			}else
			if(emConnectionElements.isDefined(elem)){
				if(_ActualConnection!=null)
					_ActualConnection.Add(pLine);
			}
		}//end of Add
		
	}//end of net
	
	
	/**
	 * A "net name npins nconn nareas width viaD viaHoleD" line opens a net; every other non-empty
	 * line goes to the current net, so a net line must come first.
	 */
	public void Add(String pLine){

		if(pLine.trim().isEmpty())return;
		String[] elements=pLine.trim().split(" ");
		if(elements.length==0)return;
		String elem=(elements[0]).replace(":", "").trim();
		@SuppressWarnings("unchecked")
		enumMan<Elements> emElements=new enumMan<Elements>(Elements.net);
		
				if(emElements.isDefined(elem)){
				Elements el=Elements.valueOf(elem);
				switch(el){
					case net:
						if(elements.length<8)
							throw new UnknownError("Insufficient number of parameters of net section");
						// Quotes around the name are removed, and a second net with the same name
						// replaces the first in Nets.
						String netName=elements[1].replace("\"", "");
						_ActualNet = new net(netName, Integer.parseInt(elements[2]), Integer.parseInt(elements[3]), Integer.parseInt(elements[4]), Long.parseLong(elements[5]), Long.parseLong(elements[6]), Long.parseLong(elements[7]));
						Nets.put(netName,_ActualNet);
						break;
				}
			}else{
				_ActualNet.Add(pLine);
			}
	}
	public HashMap<String, net> Nets=new HashMap<String, net>();
	List<net> NetListByDrawPriority;
	public void Commit() {
		// Builds polygons for every net before sorting, because FillStoredPoly is what sets each
		// draw priority.
		for(net nt:Nets.values()){nt.FillStoredPoly();}
		NetListByDrawPriority=new ArrayList<net>(Nets.values());
		Collections.sort(NetListByDrawPriority,new Comparator<net>() {
			@Override
			public int compare(net n1, net n2) {
				// Sorts ascending, so nets with areas (10) come before plain nets (100).
				return n1.GetPrio()-n2.GetPrio();
			}
			});		
	}

	/**
	 * True as soon as at least one net line has been parsed.
	 */
	public Boolean IsFilled() {
		if(Nets.size()>0) return true; else return false;
	}
	/**
	 * The net opened by the latest net line; Add forwards all other lines to it.
	 */
	private net _ActualNet;

}
