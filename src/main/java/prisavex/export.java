/*
 * Base class for turning board geometry into tool motion, with shapes built from the same few
 * motion hooks. The drawing methods (LadderStyleLine, Octagon, Ntagon, RR) follow one pattern:
 * raise the tool with ToolToMovingPosition, rapid-move with MoveXYFast to a start point, lower
 * with ToolToWorkingPosition, then cut with MoveXYWorking steps. These hooks, and the output
 * methods such as moveXY, have empty bodies here, so output comes only from a subclass that
 * overrides them. MoveXY runs every point through GetShiftedRotatedMirroredPoint before passing it
 * to moveXY.
 */
package prisavex;

import java.awt.geom.Point2D;
import java.util.List;

import utils.cReference;

public class export {

	final static Long conNMperHU = 25000L;
	final static Long conNMperHUint = 25000L;
	/**
	 * 25400 nm is one thousandth of an inch, the factor ToNM uses for MIL.
	 */
	final static Long conNMperMIL = 25400L;
	/**
	 * Set once in the constructor; the shifts are the configured millimetre values times 1000,
	 * rounded.
	 */
	protected final Long _PenWidth, _PenWidthHalf, _GlobalShiftX, _GlobalShiftY;

	public enum Positions { none, init, working, moving, change };
	public enum Commands {
		NOP, M2, M3, M5, M01, M06,
		F, S0, S1, S3000,
		G00, G01, G04, G20,
		P, PU, PD, PA, PR,
		CI, ER };
	public enum Units { NM, MM, MIL }

	Positions _position = Positions.none;
	protected int _dwellPeriod = 0;

	public export()
	{
		_PenWidth = prisavex.DRAWING_TOOL_WIDTH_IN_NM;
		_GlobalShiftX = Math.round(1000.0 * prisavex.X_SHIFT_IN_MM);
		_GlobalShiftY = Math.round(1000.0 * prisavex.Y_SHIFT_IN_MM);
		// Integer division rounds odd widths down, e.g. 201 nm gives 100 nm.
		_PenWidthHalf = _PenWidth / 2;
	}

	public double GetToolWidthInNM()
	{
		return _PenWidth;
	}
	
	public double GetToolWidthHalfInNM()
	{
		return _PenWidthHalf;
	}
	
	/**
	 * MIL scales by 25400 and rounds, e.g. 2.5 mil gives 63500; NM only rounds; MM and any other
	 * unit fall to the default and give 0.
	 */
	static public Long ToNM(double pValue, export.Units pUnit) {
		switch(pUnit) {
			case MIL: return Math.round(pValue * conNMperMIL);
			case NM: return Math.round(pValue);
			default: return 0L;
		}
	}
	
	public void MoveXYFast(Point2D.Double pPoint) {
	};
		
	public void MoveXYWorking(Point2D.Double pPoint) {
	};

	/**
	 * Draws a line from pSrcPoint to pDstPoint whose width is the source point's thickness. If
	 * that width exceeds the tool, it zigzags across the line in tool-width steps instead of
	 * cutting one stroke.
	 */
	public void LadderStyleLine(Point<Long> pSrcPoint, Point<Long> pDstPoint) {
		if (pSrcPoint.getThickness() <= GetToolWidthInNM()) {
			// line no wider than the tool: draw it directly
			MoveXYWorking(pDstPoint.ToPoint2D());
		}
		else {
			// t is the span the tool centre must cover so that the tool edges reach both line
			// edges; th is half of it, one side of the centre line.
			Long t = pSrcPoint.getThickness() - Math.round(GetToolWidthInNM());
			Long th = t / 2;
			Long xy_dist = pSrcPoint.GetLineLength(pDstPoint);

			// fromPoint and toPoint sit at the destination end, offset by th at -90 and +90
			// degrees; they serve as the direction references for DoAngle.
			Point<Long> fromPoint = pDstPoint.AddVector(pSrcPoint,
					-Math.PI/2, th);
			Point<Long> toPoint = pDstPoint.AddVector(pSrcPoint,
					Math.PI/2, th);

			// move to starting point
			cReference<Point<Long>> currPoint = new cReference<Point<Long>>(pSrcPoint.AddVector(pDstPoint,
					Math.PI/2, th));

			ToolToMovingPosition();
			MoveXYFast(currPoint.Get().ToPoint2D());
			ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);

			int iter = 1;
			int cycle = 0;
			// One pass per tool width of line length, so a 1,000,000 nm line with a 200,000 nm
			// tool gets 5 passes. Odd and even passes swap references and angle, so the tool
			// crosses back and forth.
			while (cycle < xy_dist) {
				// scan further
				if (iter % 2 == 1) {
					DoAngle(currPoint, fromPoint, toPoint, -Math.PI/2, t, true);
				} else {
					DoAngle(currPoint, toPoint, fromPoint, Math.PI/2, t, true);
				}
				cycle += GetToolWidthInNM();
				iter++;
			}
		}
	}

	public void DrawWholePolygon(List<List<Point2D.Double>> pPol, Boolean pFill) {
	}
	
	/**
	 * Cuts a regular octagon of circumradius pRadiusInNM. a1 = r·cos 22.5° and b1 = r·sin 22.5°
	 * place the vertices at odd multiples of 22.5°, which gives sides parallel to the axes. For r
	 * = 1,000,000, a1 is 923880 and b1 is 382683. The tool is lowered at the centre, so the first
	 * working move also cuts a radial stroke out to the first vertex.
	 */
	public void Octagon(Point<Long> pPoint, Long pRadiusInNM) {
		double a1, b1;
		a1 = Math.round(pRadiusInNM * Math.cos(Math.PI / 8));
		b1 = Math.round(pRadiusInNM * Math.sin(Math.PI / 8));

		ToolToMovingPosition();
		MoveXYFast(pPoint.ToPoint2D());
		ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
		Point2D.Double point =
			new Point2D.Double(pPoint.getX() + b1,pPoint.getY() - a1);
		MoveXYWorking(point);
		point =
			new Point2D.Double(pPoint.getX() + a1,pPoint.getY() - b1);
		MoveXYWorking(point);
		point =
			new Point2D.Double(pPoint.getX() + a1,pPoint.getY() + b1);
		MoveXYWorking(point);
		point =
			new Point2D.Double(pPoint.getX() + b1,pPoint.getY() + a1);
		MoveXYWorking(point);

		point =
			new Point2D.Double(pPoint.getX() - b1,pPoint.getY() + a1);
		MoveXYWorking(point);
		point =
			new Point2D.Double(pPoint.getX() - a1,pPoint.getY() + b1);
		MoveXYWorking(point);
		point =
			new Point2D.Double(pPoint.getX() - a1,pPoint.getY() - b1);
		MoveXYWorking(point);
		point =
			new Point2D.Double(pPoint.getX() - b1,pPoint.getY() - a1);
		MoveXYWorking(point);
		// back to the first vertex, which cuts the bottom side
		MoveXYWorking(new Point2D.Double(pPoint.getX() + b1,pPoint.getY() - a1));

		// Ends raised over the centre, leaving the tool at a known spot.
		ToolToMovingPosition();
		MoveXYFast(pPoint.ToPoint2D());
	}
	
	/**
	 * Vertex i lies at angle 2πi/n from the +X axis, so the first vertex is at (origin.x + r,
	 * origin.y). Only the first vertex is reached by a rapid move. With pNVertices 0 or less, the
	 * loop never runs and startPoint is still null when passed to MoveXYWorking.
	 */
	public void Ntagon(int pNVertices, Point2D.Double pOrigin,
			Double pRadiusInNM) {
		Point2D.Double point = null, startPoint = null;

		for (int i = 0; i < pNVertices; i++)
		{
			double angle = (i * 2 * Math.PI / pNVertices);
			point = new Point2D.Double(pOrigin.x + pRadiusInNM *
				Math.cos(angle), pOrigin.y + pRadiusInNM * Math.sin(angle));
			if (i == 0) {
				startPoint = point;
				ToolToMovingPosition();
				MoveXYFast(point);
				ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);
			} else {
				MoveXYWorking(point);
			}
		}
		MoveXYWorking(startPoint);
		ToolToMovingPosition();
	}

	/**
	 * Moves through the shared reference so the caller's currPoint follows the tool. It first
	 * moves pThickness across using pAngle, then, when pWholeAngle is set, moves one tool width
	 * further.
	 */
	private void DoAngle(cReference<Point<Long>> currPoint, Point<Long> pLineEndForMainLine,
			Point<Long> pLineEndForIteration, double pAngle, Long pThickness,
			Boolean pWholeAngle) {
		currPoint.Set(currPoint.Get().AddVector(pLineEndForMainLine, pAngle, pThickness));
		MoveXYWorking(currPoint.Get().ToPoint2D());
		if (pWholeAngle) {
			currPoint.Set(currPoint.Get().AddVector(pLineEndForIteration,
					0, Math.round(GetToolWidthInNM())));
			MoveXYWorking(currPoint.Get().ToPoint2D());
		}
	}

	/**
	 * Fills a rectangle spanning pXinNM by pYinNM from pOrigin in a back-and-forth pattern; the
	 * signs give the direction. Each size is reduced by one tool width, and the start is offset by
	 * half a width, so the cut stays inside the outline.
	 */
	public void RR(Point2D.Double pOrigin, Double pXinNM, Double pYinNM) {
		Double realX = pXinNM - GetToolWidthInNM();
		Double realY = pYinNM - GetToolWidthInNM();
		Point2D.Double actualPoint = new Point2D.Double(pOrigin.x, pOrigin.y);
		ToolToMovingPosition();
		// offset the start by half the tool width into the rectangle
		actualPoint.x += Math.signum(pXinNM) * GetToolWidthHalfInNM();
		actualPoint.y += Math.signum(pYinNM) * GetToolWidthHalfInNM();
		MoveXYFast(actualPoint);
		ToolToWorkingPosition(prisavex.Z_MILL_DEPTH_IN_MM);

		// fill space between
		Long direction = 1L;
		Double theRest = 0.0;
		// The signed sizes are compared. If X is smaller, passes run along X and step along Y;
		// otherwise the roles swap.
		if(pXinNM < pYinNM) {
			// sweep along X, step along Y
			for (Double y = 0.0; y < Math.abs(realY); y+= GetToolWidthInNM()) {
				actualPoint.x += realX * direction;
				MoveXYWorking(actualPoint);
				// A full step is taken only while it stays inside realY; otherwise theRest keeps
				// the leftover. Example: realY 700,000 with a 300,000 tool steps to 300,000 and
				// 600,000, leaves theRest 100,000, then finishes with one more pass.
				if(y + GetToolWidthInNM() < Math.abs(realY)) {
					actualPoint.y += GetToolWidthInNM() * Math.signum(pYinNM);
					MoveXYWorking(actualPoint);
				}
				else {
					theRest = Math.abs(realY) - y;
				}
				// The sign flips after each pass, so the next pass runs the opposite way.
				direction = direction * -1L;
			}
			actualPoint.y += theRest * Math.signum(pYinNM);
			MoveXYWorking(actualPoint);
			actualPoint.x += realX * direction;
			MoveXYWorking(actualPoint);
		}
		else {
			// sweep along Y, step along X
			for (Double x = 0.0; x < Math.abs(realX); x+= GetToolWidthInNM()) {
				actualPoint.y += realY * direction;
				MoveXYWorking(actualPoint);
				if(x + GetToolWidthInNM() < Math.abs(realX)) {
					actualPoint.x += GetToolWidthInNM() * Math.signum(pXinNM);
					MoveXYWorking(actualPoint);
				}
				else {
					theRest = Math.abs(realX) - x;
				}
				direction = direction * -1L;
			}
			actualPoint.x += theRest * Math.signum(pXinNM);
			MoveXYWorking(actualPoint);
			actualPoint.y += realY * direction;
			MoveXYWorking(actualPoint);
		}
	}


	/**
	 * Adds the configured shift in nanometres and negates the axis when it is inverted. It then
	 * adds the far edge of the working area (left plus width) when inverting against the area, or
	 * otherwise subtracts the area's left edge. Finally it swaps X and Y for clockwise rotation.
	 * Example: X inverted, area from 0 with width 100 mm, shift 0, point at 10 mm gives -1e7 + 1e8
	 * nm, i.e. 90 mm.
	 */
	protected Point2D.Double GetShiftedRotatedMirroredPoint(Point2D.Double pPoint) {
		double x = ((prisavex.INVERT_X_AXIS ? -1 : 1) *
				  (pPoint.getX() + 1000000 * prisavex.X_SHIFT_IN_MM)) +
			(1000000) * ((prisavex.INVERT_X_AXIS &&
				  prisavex.USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING?
				  prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.x +
					prisavex.WORKING_AREA_WIDTH_IN_MM :
					-prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.x));
		double y = ((prisavex.INVERT_Y_AXIS ? -1 : 1) *
				  (pPoint.getY() + 1000000 * prisavex.Y_SHIFT_IN_MM)) +
			(1000000) * ((prisavex.INVERT_Y_AXIS &&
				  prisavex.USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING?
				  prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.y +
					prisavex.WORKING_AREA_HEIGHT_IN_MM :
					-prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.y));

		return prisavex.CLOCKWISE_ROTATION? new Point2D.Double(y, x) :
			new Point2D.Double(x, y);
	}
	
	public void SetSpeed(int pVal)
	{
	}
	
	public void SetColorBlack(boolean isBlackColor)
	{
	}
	
	/**
	 * Drawing code passes design coordinates here; the moveXY hook receives machine coordinates.
	 */
	protected void MoveXY(Commands pCmd, Point2D.Double pPoint)
	{
		moveXY(pCmd, GetShiftedRotatedMirroredPoint(pPoint));
	}

	protected void moveXY(Commands pCmd, Point2D.Double pPoint)
	{
	}
	
	public void SetDwellPeriod(int pVal)
	{
	}

	public void Dwell()
	{
	}

	public void ToolToInitPosition()
	{
	}

	public void ToolToChangePosition()
	{
	}

	public void ToolToMovingPosition()	
	{
	}

	public void ToolToWorkingPosition(double pDepth)
	{
	}

	public void ToolDwell(int pTimeInMS)
	{
	}

	public void ToolChange(String pToolDescription)
	{
	}

	public void Initialize()
	{
	}

	public void Finalize()
	{		
	}
	
	public void Export(export process) {
	}
}
