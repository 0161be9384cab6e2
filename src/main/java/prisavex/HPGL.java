/*
 * Turns move and pen commands into HPGL text, written to prisavex.s_buffWriter or to stdout while
 * it is null. Whichever runs first, Initialize or the first ProcessHPGLOutput call, emits the
 * header, and _HeaderDone makes sure it is emitted once. Each command's long arguments get the
 * global shift (PA and PU only) and are converted by NM2HU. They are then joined with commas and
 * ended with ';' and a newline. The inherited _position tracks the pen state, so PU and PD are
 * written only when that state changes.
 */
package prisavex;

import java.awt.geom.Point2D;

import utils.cReference;

/**
 * Writes HPGL commands to prisavex.s_buffWriter, or to stdout while that writer is null.
 * Coordinates arrive as longs and are converted to HPGL units on output.
 */
public class HPGL extends export
{

    /**
     * Set by Initialize or by the first ProcessHPGLOutput call, whichever comes first; both test
     * it, so one instance writes its header once.
     */
    private Boolean _HeaderDone = false;
    
    /**
     * convert nm to hpgl units
     */
    public Long NM2HU(Long pNMunit)
    {
        // Long division truncates toward zero, so any remainder smaller than one HPGL unit is
        // dropped; pNMunit is unboxed and must not be null.
        return pNMunit / conNMperHU;
    }
    
    /**
     * writes HPGL termination block out
     */
    public void DumpFinishBlock()
    {
        // SP0 selects pen 0; no header check runs here, unlike ProcessHPGLOutput.
        String cmd = "SP0";
        if (prisavex.s_buffWriter == null) {
            System.out.print(cmd);
        } else {
            try {
                prisavex.s_buffWriter.write(cmd);
            } catch (Exception ex) {
                // A write failure is only reported on stderr; the command is lost and the caller
                // carries on.
                System.err.println(String.format("exception %1$s occured while writing out data", ex.toString()));
                                
            }
        }                            
    }

    public void ProcessHPGLOutput(Commands pComm, Long... pVals) {

        // Writes the header before the first command, even when Initialize was not called.
        if (!_HeaderDone) {
            generateHeader();
            _HeaderDone = true;
        } 

        String cmd = pComm.toString();
        // Example: PA with values 10 and 20 builds "PA" + NM2HU(10+shiftX) + "," +
        // NM2HU(20+shiftY); no comma follows the last value. With no values, as for PU, the result
        // is just "PU;\n".
        for (int idx=0; idx<pVals.length;idx++) {
            Long l = pVals[idx];
            cmd += String.format("%1$d%2$s", NM2HU(applySMR(pComm, l, idx)), (idx == (pVals.length-1)) ? "" : ","); 
        }
        
        cmd +=";\n";
            
        if (prisavex.s_buffWriter == null) {
            System.out.print(cmd);
        } else {
            try {
                prisavex.s_buffWriter.write(cmd);
            } catch (Exception ex) {
                System.err.println(String.format("exception %1$s occured while writing out data", ex.toString()));
                                
            }
        }                        
    }
    
    public void ProcessHPGLOutput(Commands pComm, Point<Long> pPoint)
    {
       // Passes the point's rotated and mirrored coordinates from getX/getY, not its raw fields.
       ProcessHPGLOutput(pComm, pPoint.getX(), pPoint.getY());
    }
    
    /**
     * Rotates the referenced pair in place, clockwise by 0, 90, 180 or 270; any other angle leaves
     * both untouched. Example at 90: (3, 5) becomes (5, -3).
     */
    public void AxisRotation(cReference<Integer> rX, cReference<Integer> rY, int pClokwiseRotationAngle)
    {
        int tmp;
        switch(pClokwiseRotationAngle)
        {
            case 0:
                return;
            case 90:
                tmp = rX.Get();
                rX.Set(rY.Get());
                rY.Set(-tmp);
                return;
            case 180:
                tmp = rX.Get();
                rX.Set(-tmp);
                rY.Set(-rY.Get());
                return;
            case 270:
                tmp = rX.Get();
                rX.Set(-rY.Get());
                rY.Set(tmp);
                return;
                
        }
    }

    
    
    private void generateHeader()
    {
        // IN initializes the plotter, IP and SC set the scaling points and a 0..100 user scale, VS
        // sets the velocity and SP 1 selects pen 1.
        String cmd = "IN; IP 0,0,100,100; SC 0,100,0,100;\nVS 1;\nSP 1;\n";
        if (prisavex.s_buffWriter == null) {
                System.out.print(cmd);
        } else {
            try {
                prisavex.s_buffWriter.write(cmd);
            } catch (Exception ex) {
                System.err.println(String.format("exception %1$s occured while writing out data", ex.toString()));
            }
        }        
    }
    
    /**
     * Adds _GlobalShiftX to even-indexed and _GlobalShiftY to odd-indexed values, so PA/PU
     * arguments are expected as x,y pairs. Example: PA 100,200 with shifts 5 and 7 gives 105,207
     * before conversion. PD and other commands pass through unshifted.
     */
    private Long applySMR(Commands pCommand, Long pValue, int pOrder)
    {
        switch(pCommand)
        {
            case PA:
            case PU:
                // just move the values by proper axes shift
                return pValue + ((pOrder % 2) == 0 ?_GlobalShiftX : _GlobalShiftY); 
            default:
                return pValue;
        }
    }
    
    @Override
    protected void moveXY(export.Commands pCmd, Point2D.Double pPoint)
    {
        // Math.round takes each double coordinate to the nearest long, with halves rounded up,
        // before shifting and conversion.
        ProcessHPGLOutput(pCmd, Math.round(pPoint.getX()), Math.round(pPoint.getY()));
    }

    @Override
    public void MoveXYFast(Point2D.Double pPoint)
    {
        // Raises the pen first if needed, so the absolute move to pPoint leaves no line.
        ToolToMovingPosition();
        MoveXY(export.Commands.PA, pPoint);
    }

    @Override
    public void MoveXYWorking(Point2D.Double pPoint)
    {
        // Lowers the pen first if it is not already working, so the move draws.
        ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
        MoveXY(export.Commands.PA, pPoint);
    }

    @Override
    public void ToolToInitPosition()
    {
        // PU is written only when leaving another position; repeated calls write nothing.
        if (!_position.equals(export.Positions.init)) {
            ProcessHPGLOutput(export.Commands.PU);
            _position = export.Positions.init;
        }
    }

    @Override
    public void ToolToMovingPosition()
    {
         // The position is stored on every call, but PU is written only on a change.
         if (!_position.equals(export.Positions.moving)) ProcessHPGLOutput(export.Commands.PU);
         _position = export.Positions.moving;
    }

    @Override
    public void ToolToWorkingPosition(double pDepth)
    {
        // PD is written once for each transition into the working position.
        if (!_position.equals(export.Positions.working)) {
            ProcessHPGLOutput(export.Commands.PD);
            _position = export.Positions.working;
        }
    }

    @Override
    public void Initialize()
    {
        // Same guard as in ProcessHPGLOutput, so calling both still gives a single header.
        if (!_HeaderDone) {
            generateHeader();
            _HeaderDone = true;
        }
    }

    @Override
    public void Finalize()
    {
        // Finishing leaves the pen raised in the init position.
        ToolToInitPosition();
    }
}
