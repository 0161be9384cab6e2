/*
 * Turns board data (outline, parts, nets, texts) into tool motion by calling an export object.
 * Drawing passes trace tracks, texts and the outline with ladder-style lines, milling passes trace
 * or rasterize polygons, drilling visits holes grouped by drill bit, and cutting follows the board
 * outline. Draw() and Mill(nets) walk the configured DRAW_ORDER or MILL_ORDER and dispatch to
 * per-element methods, several of which read the global prisavex.s_* data and settings rather than
 * their arguments. SortHoles fills and orders the static hmHoles map and Drill reads it, so
 * SortHoles must run first. The RESIDUAL_COPPER case rewrites global settings and starts another
 * processing run from inside the current one.
 */
package prisavex;

import gpc.Gpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Every method sends its moves to the single export given at construction. Feeds, Z depths, layer
 * choice and ordering all come from static prisavex settings.
 */
public class Job implements IJobProcessing  {

    private export processMan;
    
    /**
     * Hole positions keyed by the drill bit diameter in nm they were matched to, each list in
     * drilling order once SortHoles has run. Because it is static it is shared by all Job
     * instances, and nothing in this class clears it, so a second SortHoles call appends to the
     * lists already there.
     */
    static HashMap < Long, LinkedList<Point<Long>> > hmHoles = new HashMap();
    
    /**
     * Offset in nm added to each pin and via hole as SortHoles stores it. It is read while
     * SortHoles runs, so it must be set beforehand.
     */
    public static Point2D.Double s_TempOffsetInNM = new Point2D.Double(0, 0);
    
    public Job(export pProcessMan) {
        this.processMan = pProcessMan;
    }

    public export GetExport() {
        return processMan;
    }

    
    /**
     * Draws the pins of every part on the selected copper layer at drawing feed. pDrawHoles is
     * passed on to each pin's own Draw, which decides how holes are shown.
     */
    public void Draw(parts pParts, boolean pDrawHoles) {
        processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);

        for (parts.part Item: pParts.Parts.values()) {
            // Each part starts with the tool lifted and a fast move to the part position before
            // its pins are drawn.
            processMan.ToolToMovingPosition();
            processMan.MoveXYFast(Item.GetPartPosition().GetPosition().ToPoint2D());

            footprints.footprint fpt = Item.GetFootprint();

            // A part without a footprint ends the whole pass with UnknownError. Draw() catches it
            // for the current order element only.
            if (fpt == null) {
                throw new UnknownError(String.format("Footprint %1$s is not defined", Item.GetShape()));
            }

            for (final footprints.footprint.Pin pin : fpt.GetPins().values()) {
                // The layer index passed to the pin is the part's final layer for the selected
                // copper layer, which takes the part's side into account as computed by
                // GetFinalLayerIdx.
                pin.Draw(this.processMan, Item.GetFinalLayerIdx(options.sCopperLayers.get(prisavex.SelectedLayerName)), Item.GetPartPosition(), pDrawHoles);    
            }   
        }
    } 
    
    /**
     * Draws every connection segment on the selected layer as its own ladder-style line, nets
     * taken in draw priority order, then draws the vias at each vertex. srcPoint and dstPoint are
     * reassigned for every drawn segment, so their initial values are never used.
     */
    public void Draw(nets pNets) {
        processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);
        Point<Long> srcPoint = new Point<Long>(0L, 0L);
        Point<Long> dstPoint = new Point<Long>(0L, 0L);

        for (final nets.net nt : pNets.NetListByDrawPriority) {
            for (int conIdx = 0; conIdx < nt.GetConnections().length; conIdx++) {
                nets.net.Connection conn = nt.GetConnections()[conIdx];
                
                // Segment segIdx runs from vertex segIdx to vertex segIdx+1, so each connection
                // must have one more vertex than segments.
                for (int segIdx = 0; segIdx < conn.GetSegments().length; segIdx++) {
               
                    // Segments on other layers are skipped, but the vertex loop below still draws
                    // vias for every vertex of the connection.
                    if (conn.GetSegments()[segIdx].GetIdxLayer() != options.sCopperLayers.get(prisavex.SelectedLayerName)) {
                        continue;
                    }
                    
                    Boolean srcConnectedToPadWithHole = false;
                    Boolean dstConnectedToPadWithHole = false;
                    // With FILL_PADS on, both flags stay false and the segment runs between its
                    // raw vertexes.
                    if (!prisavex.FILL_PADS) {
                        srcConnectedToPadWithHole = conn.GetVertexes()[segIdx].GetLayerIdx() == options.sCopperLayers.get("thru pad");
                        dstConnectedToPadWithHole = conn.GetVertexes()[segIdx + 1].GetLayerIdx() == options.sCopperLayers.get("thru pad");                    
                    }
                    if (srcConnectedToPadWithHole || dstConnectedToPadWithHole) {
                        if (srcConnectedToPadWithHole) {
                            nets.net.PinInTermsOfNet pinCurrSrc = nt.GetPins().get(conn.GetSourcePinIdx());
                            // The end on a through pad is moved along the segment by minus half
                            // the pad's hole diameter. With a hole of 1000000 nm the shift is
                            // -500000; integer division truncates toward zero, so 1000001 gives
                            // -500000 as well.
                            Long holeDiameter = pinCurrSrc.GetPart().GetFootprint().GetPins().get(pinCurrSrc._PartPinName).GetHoleDiameter();
                            srcPoint = conn.GetVertexes()[segIdx].GetPoint().GetShortedPointFrom(conn.GetVertexes()[segIdx + 1].GetPoint(), -1 * holeDiameter / 2);
                        }
                        else {
                            srcPoint = conn.GetVertexes()[segIdx].GetPoint();
                        }
                        if (dstConnectedToPadWithHole) {
                            nets.net.PinInTermsOfNet pinCurrDst = nt.GetPins().get(conn.GetDestinationPinIdx());
                            Long holeDiameter = pinCurrDst.GetPart().GetFootprint().GetPins().get(pinCurrDst._PartPinName).GetHoleDiameter();
                            dstPoint = conn.GetVertexes()[segIdx + 1].GetPoint().GetShortedPointFrom(conn.GetVertexes()[segIdx].GetPoint(), -1 * holeDiameter / 2);
                        }
                        else {
                            dstPoint = conn.GetVertexes()[segIdx + 1].GetPoint();
                        }
                    }
                    else {
                        srcPoint = conn.GetVertexes()[segIdx].GetPoint();
                        dstPoint = conn.GetVertexes()[segIdx + 1].GetPoint();
                    }

                    // The line width is the segment thickness plus the added half width on both
                    // sides, for example 300000 + 2 * 50000 = 400000 nm. Only srcPoint gets the
                    // thickness.
                    srcPoint.setThickness(conn.GetSegments()[segIdx].GetThickness() + 2 * prisavex.ADDED_CONN_WIDTH_HALF_IN_NM);
                    // Each segment gets its own lift, fast move and plunge, so consecutive
                    // segments are not milled as one continuous path.
                    processMan.ToolToMovingPosition();
                    processMan.MoveXYFast(srcPoint.ToPoint2D());
                    processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                    processMan.LadderStyleLine(srcPoint, dstPoint);
                }
                for (int vtxIdx = 0; vtxIdx < conn.GetVertexes().length; vtxIdx++) {
                    // The flag asks DrawVia to show the hole only when pads are not filled.
                    conn.GetVertexes()[vtxIdx].DrawVia(processMan, !prisavex.FILL_PADS);
                }
            }
        }
    }
    
    /**
     * Draws the texts of the selected layer as outlined strokes at drawing feed.
     */
    public void Draw(texts pTexts) {
        if (pTexts.Texts.isEmpty()) {
            return;
        }
        
        // Texts are keyed by layer index, so nothing is drawn when the selected layer has no
        // entry.
        Integer selectedLayerIdx = options.sCopperLayers.get(prisavex.SelectedLayerName);
        
        if (!pTexts.Texts.containsKey(selectedLayerIdx)) {
            return;
        }
        
        processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);
        
        List<List<Point2D.Double>>pol = null;
        
        for (texts.text currentText: pTexts.Texts.get(selectedLayerIdx)) {
            // GetTextAsDirtyPoly widens the glyph outlines by ADDED_TEXT_WIDTH_IN_NM; a null
            // result skips the text.
            pol = currentText.GetTextAsDirtyPoly(prisavex.ADDED_TEXT_WIDTH_IN_NM);
            if (pol != null) {
                for (List<Point2D.Double> contour : pol) {
                    processMan.ToolToMovingPosition();
                    int i = 0;
                    Point2D.Double previousPoint = null;

                    for(Point2D.Double pt : contour) {
                        // The first point of a contour gets a fast move and a plunge. Each later
                        // point gets a ladder line from the previous point, using the text's
                        // stroke width as the thickness.
                        if (i > 0) {
                            processMan.LadderStyleLine(new Point<Long>(previousPoint, currentText.GetStrokeWidth()), new Point<Long>(pt, currentText.GetStrokeWidth()));
                        }
                        else {
                            processMan.MoveXYFast(pt);
                            processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);                            
                        }

                        previousPoint = pt;
                        i++;
                    }
                }
                // Lifts after the whole text. Each contour already starts with its own lift, so
                // pen-up travel between contours is covered.
                processMan.ToolToMovingPosition();
            }
        }
    }
    
    /**
     * Traces the outline as a closed loop: tool to init position, fast move and plunge at the
     * first point, a ladder line to each later point, then one back to the first. With a single
     * point only a zero-length closing line is drawn.
     */
    public void Draw(board pBoard) {
        if (pBoard.QPoints.isEmpty()) {
            return;
        }
        Point<Long> actualPoint = null;
        int cnt = 0;
        for (Point p : pBoard.QPoints) {
            if (cnt++ > 0) {
                processMan.LadderStyleLine(actualPoint, p);
            }
            else {
                processMan.SetSpeed(prisavex.FEED_RATE_DRAWING);
                processMan.ToolToInitPosition();
                processMan.MoveXYFast(p.ToPoint2D());
                processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
            }
            actualPoint = p;
        }
        processMan.LadderStyleLine(actualPoint, pBoard.QPoints.get(0));
    }    

    /**
     * Same closed loop as Draw(board), but with plain working moves at milling feed, and only when
     * MILL_BOARD is set. No lift follows the closing move.
     */
    public void Mill(board pBoard) {
        if (pBoard.QPoints.isEmpty() || !prisavex.MILL_BOARD) {
            return;
        }
        Point<Long> actualPoint = null;
        int cnt = 0;

        for (Point p : pBoard.QPoints) {
            if (cnt++ > 0) {
                processMan.MoveXYWorking(p.ToPoint2D());
            }
            else {
                processMan.SetSpeed(prisavex.FEED_RATE_MILLING);
                processMan.ToolToInitPosition();
                processMan.MoveXYFast(p.ToPoint2D());
                processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
            }
            actualPoint = p;
        }
        processMan.MoveXYWorking(pBoard.QPoints.get(0).ToPoint2D());
    }

    /**
     * Walks DRILL_BIT_DIAMETERS_IN_NM in list order and stops at the first bit whose diameter plus
     * tolerance covers the request. With bits 800000 and 1000000 nm and a tolerance of 50000, a
     * request of 1020000 returns 1000000. A request of 900000 is out of tolerance for both, so it
     * warns and returns 800000. A request below the first bit minus tolerance warns and returns
     * the first bit. A request above the last bit plus tolerance throws NoSuchElementException.
     */
    private static Long getAppropriateHoleDiameter(Long pRealDiameter) {
        long previousDiameter = 0;

        for (final Long diameter : prisavex.DRILL_BIT_DIAMETERS_IN_NM) {            
            if (pRealDiameter <= diameter + prisavex.DRILL_BIT_TOLERANCE_IN_NM) {
                // if the hole diameter matches the diameter from DRILL_BIT_DIAMETERS_IN_NM within tolerance, no warning is necessary
                if (pRealDiameter - prisavex.DRILL_BIT_TOLERANCE_IN_NM <= diameter && diameter <= pRealDiameter + prisavex.DRILL_BIT_TOLERANCE_IN_NM){
                    return diameter;
                }
                
                // Out of tolerance, the bit before this one in the list is used, or this one when
                // it is the first. The message divides by 1E06 to print nanometres as millimetres.
                if (previousDiameter == 0) {
                    previousDiameter = diameter;
                }
                System.err.printf(
                        "Warning: no drill bit for diameter %.2f in tol %.2f found, diameter %.2f will be used instead.\n"
                        , ((float)pRealDiameter) / 1E06
                        , ((float)prisavex.DRILL_BIT_TOLERANCE_IN_NM) / 1E06
                        , ((float)previousDiameter) / 1E06
                );
                return previousDiameter;
            }
            previousDiameter = diameter;
        }
        throw new NoSuchElementException(String.format(
          "No suitable drill bit found for diameter %1$d. Check your DRILL_BIT_DIAMETERS_IN_NM in config file or modify DRILL_BIT_TOLERANCE_IN_NM",
           pRealDiameter 
        ));
        
    }

    /**
     * Builds hmHoles from every pin hole of pParts and every via of prisavex.s_nets, each matched
     * to a listed drill bit by getAppropriateHoleDiameter. It then orders each bit's list by
     * nearest neighbour. A hole that fits no bit throws NoSuchElementException and leaves hmHoles
     * partly filled.
     */
    public static void SortHoles(parts pParts) {
        
        // add temporarily two holes for leveling
        if (hmHoles.isEmpty() && prisavex.DRILL_SMALLEST_HOLES_IN_BOTTOM_CORNERS) {
            // Both leveling holes go under the first listed bit. If hmHoles already has entries
            // from an earlier call or from millDrawDots, they are not added.
            hmHoles.put(prisavex.DRILL_BIT_DIAMETERS_IN_NM[0], new LinkedList < Point < Long >> ());
            hmHoles.get(prisavex.DRILL_BIT_DIAMETERS_IN_NM[0]).add(
                    new Point < Long > (
                        (long) prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.x,
                        (long) prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.y
                    )
            );
            hmHoles.get(prisavex.DRILL_BIT_DIAMETERS_IN_NM[0]).add(
                    new Point < Long > (
                        (long) (prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.x
                                       + prisavex.WORKING_AREA_WIDTH_IN_MM * 1E06),
                        (long) prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.y
                    )
            );
        }
        
        for (final parts.part currentPart : pParts.Parts.values()) {
            for (footprints.footprint.Pin currentPin : currentPart.GetFootprint().Pins.values()) {
                // Pins without a hole (diameter 0 or less) are skipped.
                if (currentPin.GetHoleDiameter() > 0) {
                    // The pin coordinates, together with the part's side flag and angle, give the
                    // pin offset inside the part. That offset is then added to the part position
                    // to get absolute board coordinates.
                    Point<Long> pointInsidePart = new Point (
                            currentPin.GetX(),
                            currentPin.GetY(),
                            currentPart.GetPartPosition().isSideChanged(),
                            currentPart.GetPartPosition().getAngle()
                    );
                    Point<Long> absolutePinPoint = new Point(
                            currentPart.GetPartPosition().GetPosition().getX() + pointInsidePart.getX(),
                            currentPart.GetPartPosition().GetPosition().getY() + pointInsidePart.getY()
                    );
                    
                    // Pin holes are widened by ADDED_HOLE_DIAMETER_WIDTH_IN_NM on both sides before
                    // a bit is matched. Via holes below are matched unwidened.
                    Long kDiameter = getAppropriateHoleDiameter(currentPin.GetHoleDiameter() + 2 * prisavex.ADDED_HOLE_DIAMETER_WIDTH_IN_NM);
                    // A list is created the first time a bit diameter is used, so only bits that
                    // get holes appear as keys.
                    if (hmHoles.get(kDiameter) == null) {
                        hmHoles.put(
                                kDiameter, 
                                new LinkedList < Point < Long >> ());
                    }
                    // Each stored hole is shifted by s_TempOffsetInNM. The corner leveling holes
                    // are not shifted.
                    hmHoles.get(kDiameter).add(absolutePinPoint.AddPoint2D(s_TempOffsetInNM));
                }
            }
        }
        
        // Via holes come from prisavex.s_nets, whatever parts are passed in.
        for (final nets.net currNet: prisavex.s_nets.Nets.values()) {
            for (final nets.net.Connection currConnection :  currNet.GetConnections()) {
                for (final nets.net.Connection.vertex currVertex :  currConnection.GetVertexes()) {
                    if (currVertex.GetViaDrillHoleDiameter() > 0) {
                        // An out-of-range via diameter throws here as it does for pins.
                        Long kDiameter = getAppropriateHoleDiameter(currVertex.GetViaDrillHoleDiameter());
                        if (hmHoles.get(kDiameter) == null) {
                            hmHoles.put(
                                    kDiameter, 
                                    new LinkedList < Point < Long >> ());
                        }
                        hmHoles.get(kDiameter).add(currVertex.GetPoint().AddPoint2D(s_TempOffsetInNM));
                    }
                }
            }
        }
        
        // order the holes of each diameter by nearest neighbour
        for (final Long kDiameter : prisavex.DRILL_BIT_DIAMETERS_IN_NM) {
            LinkedList < Point < Long >> drills = hmHoles.get(kDiameter);
            
            if (drills != null) {
                // Greedy nearest-neighbour path: the first hole stays first and each step pulls
                // the closest remaining hole into the next slot. With A(0,0), B(10,0), C(1,0), the
                // nearest to A is C, so the swap gives A, C, B. When corner holes were added, the
                // first bit's path starts at the left-bottom corner.
                for (int startIdx = 0; startIdx < drills.size() - 1; startIdx++) {

                    Long dist;
                    Long tmpHoleMinDist = Long.MAX_VALUE;
                    // Falls back to the last index. Any finite distance below Long.MAX_VALUE
                    // replaces it.
                    int tmpHoleMinIdx = drills.size() - 1;
                    Point<Long> workingHole = drills.get(startIdx);

                    for (int idx = startIdx + 1; idx < drills.size(); idx++) {
                        if ((dist = drills.get(idx).GetLineLength(workingHole)) < tmpHoleMinDist) {
                            tmpHoleMinDist = dist;
                            tmpHoleMinIdx = idx;
                        }
                    }
                    
                    // The nearest hole becomes the next start point. When it is already at
                    // startIdx+1, the swap leaves the list unchanged.
                    Collections.swap(drills, tmpHoleMinIdx, startIdx + 1);
                }
            }
        }
    }
    
    /**
     * Drills the holes stored by SortHoles, one bit at a time in DRILL_BIT_DIAMETERS_IN_NM order.
     * It reads only hmHoles, so SortHoles must have run first.
     */
    public void Drill(parts pParts) {
        processMan.SetSpeed(prisavex.FEED_RATE_DRILLING);
        for (final Long kDiameter: prisavex.DRILL_BIT_DIAMETERS_IN_NM) {
            LinkedList < Point < Long >> drills = hmHoles.get(kDiameter);

            if (drills != null) {
                // Goes to the change position for every bit that has a list, even an empty one.
                processMan.ToolToChangePosition();
                
                if (prisavex.DRILL_BIT_DIAMETERS_IN_NM.length > 1) {
                    // The tool change label is the diameter in mm with two decimals, for example
                    // 800000 nm gives "0.80". With a single listed bit no change is requested.
                    processMan.ToolChange(String.format("%1$.2f", (float)kDiameter / 1000000));
                }
                
                for (Point<Long> point : drills) {
                    // The XY move happens before the lift here, unlike the other passes, which
                    // lift first.
                    processMan.MoveXYFast(point.ToPoint2D());
                    processMan.ToolToMovingPosition();
                    processMan.ToolToWorkingPosition(prisavex.Z_DRILL_DEPTH_IN_MM);
                    // After the first plunge, each repeat returns to Z zero and goes back down to
                    // 90% of the drill depth, then dwells. A repeat count of 0 or less leaves a
                    // single plunge.
                    for (int i = prisavex.N_HOLE_DRILL_REPEAT; i > 0; i--) {
                        processMan.ToolToWorkingPosition(prisavex.Z_ZERO_POSITION_IN_MM);
                        processMan.ToolToWorkingPosition(prisavex.Z_DRILL_DEPTH_IN_MM * 0.9);
                        processMan.ToolDwell(prisavex.DWELL_PERIOD_DRILLING_IN_MS);
                    }
                    processMan.ToolToMovingPosition();                     
                }
            }
        }
    }

    /**
     * Mills the stored polygons of each net on the selected layer, in draw priority order, either
     * rasterized or as traced contours.
     */
    private void millNets(nets pNets, int selectedLayerIdx) {
        List<List<Point2D.Double>> pol = null;
        
        for (final nets.net currentNet : pNets.NetListByDrawPriority) {
            pol = currentNet.StoredPoly.get(selectedLayerIdx);
            if (pol == null) {
                continue;
            }
    
            if (prisavex.USE_RASTERIZATION) {
                // Nets at or above the invert threshold switch the colour away from black. This
                // method never switches it back, so later nets keep that setting.
                if (currentNet.GetPrio() >= prisavex.RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD) {
                    this.processMan.SetColorBlack(false);
                }
                // Priority below the fill threshold uses RASTERIZATION_FILL_POLYGONS as is, and
                // priority at or above it uses the opposite. With threshold 50, a net of priority
                // 10 takes the setting and one of priority 60 takes its inverse.
                if (currentNet.GetPrio() < prisavex.RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD) {
                    this.processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);
                } else {
                    this.processMan.DrawWholePolygon(pol, !prisavex.RASTERIZATION_FILL_POLYGONS);
                }
            } 
            else {
                // Nets that have copper areas on this layer are traced only when
                // MILL_COPPER_AREA_OUTLINE is set.
                if (currentNet.getAreasAsPoly(selectedLayerIdx) != null && !prisavex.MILL_COPPER_AREA_OUTLINE) {
                    continue;
                }
                
                for (List<Point2D.Double> contour : pol) {
                    int i = 0;

                    for(Point2D.Double pt : contour) {
                        if (i == 0) {
                            this.processMan.MoveXYFast(pt);
                        } else {
                            this.processMan.MoveXYWorking(pt);
                        }
                        i++;
                    }
                    // Returning to the first point closes each contour. An empty contour makes
                    // get(0) throw, and Mill(nets) catches that for the whole NETS element.
                    this.processMan.MoveXYWorking(contour.get(0));
                    processMan.ToolToMovingPosition();
                }
            }
        }        
    }
    
    /**
     * Mills the texts of the selected layer from prisavex.s_texts, rasterizing positive texts when
     * rasterization is on and tracing the rest.
     */
    private void millTexts(int selectedLayerIdx) {
        List<List<Point2D.Double>>pol = null;

        if (prisavex.s_texts.Texts.get(selectedLayerIdx) == null) {
            return;
        }
        for (texts.text currentText: prisavex.s_texts.Texts.get(selectedLayerIdx)) {
            // Negative texts use the dirty polygon and positive texts the clean one, both widened
            // by ADDED_TEXT_WIDTH_IN_NM.
            pol = currentText.isNegative() ? currentText.GetTextAsDirtyPoly(prisavex.ADDED_TEXT_WIDTH_IN_NM) : currentText.GetTextAsPoly(prisavex.ADDED_TEXT_WIDTH_IN_NM);
            if (pol == null) {
                continue;
            }
            
            // Negative texts are always traced, even when rasterization is on.
            if (prisavex.USE_RASTERIZATION && !currentText.isNegative()) {
                this.processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);
            }
            else {
                for (List<Point2D.Double> contour : pol) {
                    processMan.ToolToMovingPosition();
                    int i = 0;

                    for(Point2D.Double pt : contour) {
                        if (i == 0) {
                            this.processMan.MoveXYFast(pt);
                            this.processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                        } else {
                            this.processMan.MoveXYWorking(pt);
                        }
                        i++;
                    }
                    // Only positive text contours are closed back to their first point; negative
                    // ones end where their point list ends.
                    if (!currentText.isNegative()) {
                        this.processMan.MoveXYWorking(contour.get(0));
                    }
                    processMan.ToolToMovingPosition();
                }
            }
        }   
    }
    
    /**
     * Mills the pins that no net connects to on the selected layer, as given by prisavex.s_parts.
     */
    private void millUnconnectedPads(int selectedLayerIdx) {
        List<List<Point2D.Double>>pol = null;
        pol = prisavex.s_parts.GetUnconnectedPinsAsPoly(selectedLayerIdx);
        if (pol == null) {
            return;
        }


        if (prisavex.USE_RASTERIZATION) {
            // Unconnected pads take a fixed priority of 100 in the fill threshold test, so they
            // are filled as the setting says only when the threshold is above 100.
            if (100 < prisavex.RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD) {
                this.processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);
            } else {
                this.processMan.DrawWholePolygon(pol, !prisavex.RASTERIZATION_FILL_POLYGONS);
            }
        }
        else {
            for (List<Point2D.Double> contour : pol) {
                processMan.ToolToMovingPosition();
                int i = 0;

                for(Point2D.Double pt : contour) {
                    if (i == 0) {
                        // The first point gets a fast move, a plunge and then a working move to
                        // the same point, because the working move below runs for every point, the
                        // first one included.
                        this.processMan.MoveXYFast(pt);
                        this.processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                    }
                    this.processMan.MoveXYWorking(pt);
                    i++;          
                }

                // The count guards the closing move, so an empty contour does not reach get(0).
                if (i > 0) {
                    this.processMan.MoveXYWorking(contour.get(0));
                    processMan.ToolToMovingPosition();
                }
            }
        }
    }

    /**
     * Mills each pin of every part in prisavex.s_parts on its own at milling feed, rasterized or
     * as closed contours. Mill(nets) uses it for the PROCESS_PADS_ONLY mode.
     */
    public void millAllPadsIsolated(int selectedLayerIdx) {
        
        List<List<Point2D.Double>> pol = null;
        processMan.SetSpeed(prisavex.FEED_RATE_MILLING);
    
        for (final parts.part Item: prisavex.s_parts.Parts.values()) {
            footprints.footprint fpt = Item.GetFootprint();
            if (fpt == null) {
                // This throw is outside the per-pin try, so a part without a footprint ends the
                // whole method.
                throw new UnknownError(String.format("Footprint %1$s is not defined", Item.GetShape()));
            }
            
            for (final footprints.footprint.Pin pin : fpt.GetPins().values()) {
                // A failure on one pin only skips that pin, and its message is reported. An empty
                // contour throwing at get(0) is handled the same way.
                try {
                    // The pin polygon is built for this part's position, and null means the pin
                    // has nothing on this layer.
                    pol = pin.GetPoly(selectedLayerIdx, Item.GetPartPosition());
                    if (pol == null) {
                        continue;
                    }

                    if (prisavex.USE_RASTERIZATION) {
                        processMan.DrawWholePolygon(pol, prisavex.RASTERIZATION_FILL_POLYGONS);
                    }
                    else {                    
                        for (List<Point2D.Double> contour : pol) {
                            processMan.ToolToMovingPosition();
                            int i = 0;

                            for(Point2D.Double pt : contour) {
                                if (i == 0) {
                                    this.processMan.MoveXYFast(pt);
                                    this.processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                                }
                                this.processMan.MoveXYWorking(pt);
                                i++;
                            }
                            this.processMan.MoveXYWorking(contour.get(0));
                            processMan.ToolToMovingPosition();
                        }
                    }
                }   
                catch (Exception ex) {
                    System.err.println(ex.getMessage());
                }
            }
        }        
    }
    
    /**
     * Traces the thermal pad contours of the selected layer from prisavex.s_parts. The contours
     * are left open, with no closing move and no lift after the last one.
     */
    private void millThermalPads(int selectedLayerIdx) {
        List<List<Point2D.Double>> pol = null;

        pol = prisavex.s_parts.GetThermalPadsAsDirtyPoly(selectedLayerIdx);
        if (pol == null) {
            return;
        }
        for (List<Point2D.Double> dirtyContour: pol) {
            processMan.ToolToMovingPosition();
            int i = 0;

            for (Point2D.Double pt : dirtyContour) {
                if (i == 0) {
                    this.processMan.MoveXYFast(pt);
                    this.processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                }
                
                this.processMan.MoveXYWorking(pt);
                i++;
            }
        }
    }
    
    /**
     * Marks the two bottom corners of the working area with a short dwell at milling depth. It
     * only runs when hmHoles is empty and corner drilling is enabled.
     */
    public void millDrawDots() {
        if (hmHoles.isEmpty() && prisavex.DRILL_SMALLEST_HOLES_IN_BOTTOM_CORNERS) {
            // The dwell period is set before the two Dwell calls that use it.
            this.processMan.SetDwellPeriod(1);
            
            // The empty list under the first bit makes hmHoles non-empty, so a later SortHoles
            // does not add its corner leveling holes. Drill still makes a tool change for that
            // bit.
            hmHoles.put(prisavex.DRILL_BIT_DIAMETERS_IN_NM[0], new LinkedList < Point < Long >> ());
            processMan.ToolToMovingPosition();
            processMan.MoveXYFast(prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM);
            processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
            processMan.Dwell();
            processMan.ToolToMovingPosition();
            // The right corner lies WORKING_AREA_WIDTH_IN_MM * 1E06 nm to the right of the
            // left-bottom point, at the same y.
            processMan.MoveXYFast(new Point2D.Double(prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.x + (prisavex.WORKING_AREA_WIDTH_IN_MM * 1E06), prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM.y));
            processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
            processMan.Dwell();
            processMan.ToolToMovingPosition();
        }
        
    }
    
    /**
     * Traces the thermal via contours of the selected layer from prisavex.s_nets. They are left
     * open, in the same way as millThermalPads.
     */
    private void millThemalVias(int selectedLayerIdx) {
        List<List<Point2D.Double>> pol = null;

        pol = prisavex.s_nets.GetThermalViasAsDirtyPoly(selectedLayerIdx);
        if (pol == null) {
            return;
        }
        for (List<Point2D.Double> dirtyContour: pol) {
            processMan.ToolToMovingPosition();
            int i = 0;

            for (Point2D.Double pt : dirtyContour) {
                if (i == 0) {
                    this.processMan.MoveXYFast(pt);
                    this.processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
                }
                
                this.processMan.MoveXYWorking(pt);
                i++;
            }
        }
    }
    
    /**
     * Starts from an empty list and unions the copper areas of each net on the layer into it with
     * Gpc, in draw priority order. It returns the empty list when no net has areas.
     */
    private List<List<Point2D.Double>> getCopperAreaListForRasterization(nets pNets, int selectedLayerIdx) {
        List<List<Point2D.Double>> pol = new LinkedList();
        
        for (final nets.net currentNet : pNets.NetListByDrawPriority) {
            if (currentNet.getAreasAsPoly(selectedLayerIdx) == null) {
                continue;
            }                
            pol = Gpc.s_gpc.GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, currentNet.getAreasAsPoly(selectedLayerIdx), pol);
        }
        
        return pol;
    }

    /**
     * Runs the milling job for the selected layer at milling feed, starting from the init
     * position. It mills pads alone when PROCESS_PADS_ONLY is set, and otherwise each MILL_ORDER
     * element in turn.
     */
    public void Mill(nets pNets) {

        processMan.SetSpeed(prisavex.FEED_RATE_MILLING);
        processMan.ToolToInitPosition();

        // If the selected name has no entry in sCopperLayers, unboxing the null throws
        // NullPointerException before anything is milled.
        int selectedLayerIdx = options.sCopperLayers.get(prisavex.SelectedLayerName);

        if (prisavex.PROCESS_PADS_ONLY) {
            millAllPadsIsolated(selectedLayerIdx);
        }
        else {
            for (final prisavex.orderElements moe : prisavex.MILL_ORDER) {
                // Each element has its own try, so a failure is printed and the remaining elements
                // still run.
                try {
                    switch(moe) {
                        case BOARD:
                            // The outline is milled only in contour mode.
                            if (!prisavex.USE_RASTERIZATION)
                                Mill(prisavex.s_board);
                            break;
                        case NETS:
                            millNets(pNets, selectedLayerIdx);
                            break;
                        case UNCONNECTED_PADS:
                            millUnconnectedPads(selectedLayerIdx);
                            break;
                        case THERMAL_PADS:
                            millThermalPads(selectedLayerIdx);
                            break;
                        case THERMAL_VIAS:
                            millThemalVias(selectedLayerIdx);
                            break;
                        case TEXTS:
                            millTexts(selectedLayerIdx);
                            break;
                        case RESIDUAL_COPPER:
                            if (!prisavex.USE_RASTERIZATION) {
                                // Switches to rasterized, filled, inverted polygons, narrows the
                                // mill order to NETS and reruns the existing prisavex instance.
                                // The guard stops that run from coming back here. The settings
                                // stay changed afterwards, so any later BOARD element in this loop
                                // is skipped.
                                prisavex.USE_RASTERIZATION = true;
                                prisavex.RASTERIZATION_FILL_POLYGONS = true;
                                prisavex.RASTERIZATION_INVERT = true;
                                prisavex.SetMillOrder("NETS");
                                prisavex.s_prisavex.Process();  // recursion
                            }                             
                            break;
                        default:
                            System.err.format("Warning: Element %s in MILL_ORDER is not supported  - ingnoring ...", moe.name());
                    }
                } catch (Exception ex) {
                    System.err.format("Mill %s error: %s\n", moe.toString(), ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs the drawing job: pins alone when PROCESS_PADS_ONLY is set, and otherwise each
     * DRAW_ORDER element through its Draw overload, each in its own try.
     */
    public void Draw() {

        if (prisavex.PROCESS_PADS_ONLY) {
            // In pads-only mode, pins are drawn without holes.
            Draw(prisavex.s_parts, false);
        }
        else {
            for (final prisavex.orderElements moe: prisavex.DRAW_ORDER) {
                try {
                    switch(moe) {
                        case BOARD:
                            Draw(prisavex.s_board);
                            break;
                        case NETS:
                            Draw(prisavex.s_nets);
                            break;
                        case TEXTS:
                            Draw(prisavex.s_texts);
                            break;
                        case RESIDUAL_COPPER:
                            if (!prisavex.USE_RASTERIZATION) {
                                // This switches the whole program into a rasterized milling job.
                                // The guard on USE_RASTERIZATION keeps the fresh prisavex run
                                // from re-entering this case. Added widths of 250000 nm are 0.25
                                // mm per side.
                                prisavex.USE_RASTERIZATION = true;
                                prisavex.RASTERIZATION_FILL_POLYGONS = true;
                                prisavex.RASTERIZATION_INVERT = false;
                                prisavex.JOB_DRAW = false;
                                prisavex.JOB_MILL = true;
                                 
                                prisavex.SetMillOrder("NETS UNCONNECTED_PADS THERMAL_PADS THERMAL_VIAS");
                                prisavex.SetMillOrder("NETS THERMAL_PADS");

                                // Nets of priority 50 or more will switch the colour in millNets
                                // during the new run.
                                prisavex.RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD = 50;
                                prisavex.ADDED_CONN_WIDTH_HALF_IN_NM = 250000L;
                                prisavex.ADDED_PAD_RADIUS_IN_NM = 250000L;
                                prisavex.ADDED_VIA_RADIUS_IN_NM = 250000L;
                                // Clearing s_prisavex before new prisavex().Process() makes the
                                // new run start from a fresh instance, whereas the Mill case
                                // reuses the existing one.
                                prisavex.s_prisavex = null;
                                new prisavex().Process();
                            }
                            break;
                        case PADS:
                            // Pins show their holes unless FILL_PADS is set.
                            Draw(prisavex.s_parts, !prisavex.FILL_PADS);
                            break;
                        default:
                            System.err.format("Warning: Element %s in DRAW_ORDER is not supported - ingnoring ...", moe.name());
                    }
                } catch (Exception ex) {
                    System.err.format("Mill %s error: %s\n", moe.toString(), ex.getMessage());
                }
            }
        }
    }

    public void Cut(board pBoard) {
        // Cuts along the whole outline at the cutting feed, whatever MILL_BOARD says.
        if (pBoard.QPoints.isEmpty()) {
            return;
        }
        processMan.SetSpeed(prisavex.FEED_RATE_CUTTING);
        processMan.ToolToInitPosition();
        processMan.MoveXYFast(pBoard.QPoints.get(0).ToPoint2D());
        processMan.ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
        // subList(1, size) skips the first point, which was already reached. With one point the
        // sublist is empty and only the closing move runs.
        for (Point<Long> p : pBoard.QPoints.subList(1, pBoard.QPoints.size())) {
            processMan.MoveXYWorking(p.ToPoint2D());
        }
        processMan.MoveXYWorking(pBoard.QPoints.get(0).ToPoint2D());
    }
    

    /**
     * Hands over to the export's own Finalize. Nothing else is reset here, hmHoles included.
     */
    public void Finalize() {
        processMan.Finalize();
    }    
}
