/*
 * Parses part lines from a board description, keeping each part's shape, footprint and placement,
 * then turns pads into polygons per copper layer. A line starting with "part:" opens a new part
 * and makes it current, and every other line goes to that current part. The per-layer connected
 * and thermal pin lists decide which pads become isolation rings and which become thermal pads.
 * Both pad queries need every part to have a footprint, and the thermal query also needs the
 * part's parsed position.
 */
package prisavex;

import gpc.Gpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class parts implements IHPGL {
    
    /**
     * Keywords that part.Add accepts as a line's first token once the colon is removed. The
     * package keyword is spelled _package because package is reserved in Java.
     */
    public enum Elements {
        unknown,
        ref_text,
        _package,
        value,
        shape,
        pos
    }
            
    public enum partElements
    {    
        unknown,
        part,
        none
    }
    
    public class part {
        /**
         * Placement read from a pos line: origin, whether the part is on the other side, rotation,
         * and a last number that is only stored.
         */
        public class PartPosition {
            private Point<Long> _pos;
            private Boolean _sideChanged;
            private int _angle;
            private Long _misc;
            
            public PartPosition(Long pX, Long pY,Long pSideChanged, int pAngle, Long pMisc) {
                _pos=new Point<>(pX,pY);
                // Any positive flag puts the part on the other side, while zero or a negative
                // value keeps it where it is.
                _sideChanged=pSideChanged>0;
                _angle=pAngle;  
                _misc=pMisc;
            }
            
            public Point<Long> GetPosition() {return _pos;}
            public Boolean isSideChanged() {return _sideChanged;}
            public int getAngle() {return _angle;}
            public Long getMisc() {return _misc;}
        }
        /**
         * Lists pin names per copper layer index. The field is null unless assigned from outside
         * this class, which GetUnconnectedPinsAsPoly checks for.
         */
        public HashMap<Integer, List<String>> connectedPins=null;
        /**
         * Lists thermal pin names per layer index. It starts empty, so lookups need no null check.
         */
        public HashMap<Integer, List<String>>thermalPins;
        String _Name;
        String _Shape;
        footprints.footprint _Footprint;
        private PartPosition _PartPosition;

        
        // copper layers are swapped when the part is placed on the other side
        public int GetFinalLayerIdx(int pLayerIdx)
        {  
          // Goes through the layer's name so that only top and bottom copper trade places, and
          // inner layers keep their index. For example, with top at 0 and bottom at 1, a
          // side-changed part maps 0 to 1.
          int resultingLayerIdx;
          String layerName=options.sCopperLayersArray[pLayerIdx];
          if(layerName.equals("top copper"))
          {
              resultingLayerIdx=options.sCopperLayers.get("bottom copper");
          }
          else if(layerName.equals("bottom copper"))
          {
              resultingLayerIdx=options.sCopperLayers.get("top copper");
          }
          else
          {
              resultingLayerIdx=pLayerIdx;
          }
          return (_PartPosition._sideChanged)?resultingLayerIdx:pLayerIdx;
        }
        
        public PartPosition GetPartPosition() {return _PartPosition;}
        public String GetShape() {return _Shape;}
        public footprints.footprint GetFootprint() {return _Footprint;}
        public String GetName() {return _Name;}
        
        public part(String pName) {
            _Name=pName;
            thermalPins=new HashMap<>();
        }
        
        /**
         * Tokens must be separated by single spaces, because split leaves empty tokens that then
         * fail to parse as numbers. A first token outside Elements makes valueOf throw
         * IllegalArgumentException, while lines other than shape and pos are accepted and ignored.
         */
        public void Add(String pLine) {
            if (pLine.trim().isEmpty())
                 return;
            String[] elements=pLine.trim().split(" ");
            if (elements.length==0)
                return;
            // Dropped here because "package" would not match the _package constant in valueOf.
            if (elements[0].equals("package:"))
                return;
            Elements el=Elements.valueOf(elements[0].replace(":","").trim());
            switch(el) {
                case shape:
                    if(elements.length<2)
                        throw new UnknownError("Insufficient number of elements for shape block");
                    _Shape=elements[1].replace("\"","");
                    _Footprint=prisavex.GetFootprints().get(_Shape);
                    break;
                case pos:
                    if(elements.length<6)
                        throw new UnknownError("Insufficient number of elements for pos block");
                    // For example, "pos: 1000 2000 1 90 0" gives origin (1000, 2000) on the other
                    // side with rotation 90.
                    _PartPosition=new PartPosition(Long.parseLong(elements[1]),
                                                   Long.parseLong(elements[2]),
                                                   Long.parseLong(elements[3]),     
                                                   Integer.parseInt(elements[4]),      
                                                   Long.parseLong(elements[5])); 
                    break;
            }
        }
        
    }
    
    /**
     * Part that receives every non-part line; it is replaced by each new part line.
     */
    private part _CurrentPart=null;
 
    public HashMap<String, part> GetParts() {return Parts;}
    
    public HashMap<String, part> Parts=new HashMap<>();
    
    /**
     * A part name that has already been seen replaces the earlier entry in Parts.
     */
    public void Add(String pLine) {
        if(pLine.trim().isEmpty())
            return;
        String[] elements=pLine.trim().split(" ");
        if (elements.length==0)
            return;
        enumMan<partElements>emPartElements=new enumMan(partElements.none);
        String elem=elements[0].replace(":","").trim() ;
        // A token that enumMan accepts as a partElements name is handled here, and only part
        // changes state. Every other token is passed to the current part.
        if(emPartElements.isDefined(elem))
        {
            partElements el=partElements.valueOf(elem);
            switch(el) {
                case part:
                    if (elements.length<2)
                        throw new UnknownError("Insufficient number of parameters of part section");
                    String partName=elements[1];
                    _CurrentPart=new part(partName);
                    Parts.put(partName,_CurrentPart);
                    break;
            }
        }
        else 
        {        
            _CurrentPart.Add(pLine);
        }
    }
    
    /**
     * Nothing to finish, since parts are usable as soon as their lines are read.
     */
    @Override
    public void Commit() {
        
    }
    
    
    /**
     * For each pad not listed as connected or thermal on the layer, emits N_CONTOURS rings from
     * the outermost inwards. Each ring is appended as soon as it is built, and the pad is looked
     * up on the layer exactly as passed.
     */
    public List<List<Point2D.Double>> GetUnconnectedPinsAsPoly(int pLayerIdx)
    {
        List<List<Point2D.Double>>pol=null;
        List<List<Point2D.Double>> out =new LinkedList<List<Point2D.Double>>();
        for(part currentPart:Parts.values())
        {
            for(String currentPinName:currentPart.GetFootprint().GetPins().keySet())
            {   
                if((currentPart.connectedPins!=null&&currentPart.connectedPins.containsKey(pLayerIdx)&&currentPart.connectedPins.get(pLayerIdx).contains(currentPinName))   ||
                       (currentPart.thermalPins.containsKey(pLayerIdx)&&currentPart.thermalPins.get(pLayerIdx).contains(currentPinName))                          )
                { 
                }
                else
                {
                    // each contour is generated with a larger pad radius; the original radius is restored afterwards
                    long addedPadWidthInNm = prisavex.ADDED_PAD_RADIUS_IN_NM;
                    // With a base of 100000 nm, a gap of 200000 nm and three contours, the pad
                    // grows by 500000, then 300000, then 100000 nm.
                    for(int contourIdx=prisavex.N_CONTOURS;contourIdx>0;contourIdx--)
                    {
                        prisavex.ADDED_PAD_RADIUS_IN_NM=addedPadWidthInNm+(contourIdx-1)*prisavex.GAP_WIDTH_BETWEEN_CONTOURS_IN_NM;
                        List<List<Point2D.Double>> currentPadPoly=null;
                        // A pad that fails is reported, and its remaining contours are still
                        // tried.
                        try {
                            pol= currentPart.GetFootprint().GetPins().get(currentPinName).GetPoly(pLayerIdx,currentPart.GetPartPosition());
                        }
                        catch (Exception ex)
                        {
                        System.err.println(ex.getMessage());
                        }
                        if(currentPadPoly!=null)
                        {
                           if(pol==null)
                                pol=currentPadPoly;
                           else
                              pol=Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION,pol,currentPadPoly);
                        }
                        if(pol!=null)
                        {
                            out.addAll(pol);
                            // Cleared so the next contour does not append this ring again.
                            pol=null;
                        }
                    }
                    // Puts the base back, since the next pin reads it again as its starting width.
                    prisavex.ADDED_PAD_RADIUS_IN_NM=addedPadWidthInNm;
                }
            }
        }
        return out;
    }
    
    /**
     * Collects raw pad polygons for pins marked thermal on the layer. The pad is taken from the
     * side-swapped layer, so a part on the other side supplies its opposite outer layer. Result
     * order follows HashMap iteration.
     */
    public List<List<Point2D.Double>> GetThermalPadsAsDirtyPoly(int pLayerIdx)
    {
        List<List<Point2D.Double>>  out = new LinkedList<List<Point2D.Double>>();
        for(part currentPart:Parts.values())
        {
            for(String currentPinName:currentPart.GetFootprint().GetPins().keySet())
            {   
                if(currentPart.thermalPins.containsKey(pLayerIdx)&&currentPart.thermalPins.get(pLayerIdx).contains(currentPinName))
                {
                    List<List<Point2D.Double>> tmp=currentPart.GetFootprint().GetPins().get(currentPinName).GetDirtyPoly(currentPart.GetFinalLayerIdx(pLayerIdx),currentPart.GetPartPosition(),0);
                    if(tmp==null)
                        continue;
                    if(out==null) {
                        out=tmp;
                    }
                    else {
                        out.addAll(tmp);
                    }
                }
            }
        }
        return out;
    }
    
    /**
     * True once at least one part line has been read.
     */
    public Boolean IsFilled() {
        return Parts.size()>0;
    }
}
