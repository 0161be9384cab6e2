/*
 * Parses text records into per-layer lists and turns each text into polygons. Add matches a line
 * against the record pattern and files a text under its layer number in Texts. A text's
 * GetTextAsPoly lays its characters out one after another along its angle. It takes each
 * character's outline from GetCharAsPoly, which widens every glyph stroke segment from garnoRen
 * into a rounded capsule and unions the capsules through Gpc.s_gpc. GetTextAsDirtyPoly returns the
 * bare stroke lines instead. Character outlines are cached in a static map shared by all
 * instances.
 */
package prisavex;

import gpc.Gpc;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnoren.garnoren;

import utils.cReference;
import utils.cSimpleLinkedListContainer;

public class texts implements IHPGL {
	/**
	 * Keyed by the layer number from a record's fifth field; each list keeps texts in the order
	 * their lines were added.
	 */
	public HashMap<Integer, LinkedList<text>> Texts;

	public enum mainElements {
		text
	};

	private text _CurrentText = null;
	private static garnoren garnoRen = new garnoren("Hershey");

	/**
	 * Groups are 1 the element name and 2 the quoted label. Then come X, Y, layer, angle, mirror
	 * flag, font size, stroke width and negative flag, each made of digits and minus signs and
	 * separated by one whitespace character.
	 */
	private static Pattern sPattrern = Pattern.compile("(\\w+):\\s\"(.+?)\"\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)\\s([-\\d]+)");
	public class text {
		private String _label;
		private Long _X;
		private Long _Y;
		private int _angle;
		private Boolean _mirror;
		private Long _fontSize;
		private Long _strokeWidth;
		public Boolean isNegative() {
			return _negative;
		}

		private Boolean _negative;

		public text(String pLabel, Long pX, Long pY, int pAngle,
				Boolean pMirror, Long pFontSize, Long pStrokeWidth,
				Boolean pNegative) {
			_label = pLabel;
			_X = pX;
			_Y = pY;
			// The angle is stored negated, so a record angle of 90 becomes -90 degrees. In
			// GetTextAsPoly that gives cos 0 and sin -1, which moves later characters toward
			// smaller Y.
			_angle = -pAngle;
			_mirror = pMirror;
			_negative = pNegative;
			_fontSize = pFontSize;
			_strokeWidth = pStrokeWidth;
		}

		public String GetLabel() {
			return _label;
		}

		public Long GetStrokeWidth() {
			return _strokeWidth;
		}

		/**
		 * pAddedWidth is added on both sides of every stroke: a stroke width of 10 with
		 * pAddedWidth 2 gives a total width of 14.
		 */
		public List<List<Point2D.Double>> GetTextAsPoly(
				long pAddedWidth) {
			List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();
			cReference<Double> outRealWidth = new cReference<Double>(0.0);
			Long totalWidth = _strokeWidth + (2 * pAddedWidth);
			long charShiftLength = 0;
			char[] charArray = _label.toCharArray();
			double angle = Math.PI * _angle / 180;
			double sinVal = Math.sin(angle);
			double cosVal = Math.cos(angle);

			// When mirrored, characters are visited from last to first, so the last character gets
			// offset 0 and the first gets the largest offset.
			for (int i = _mirror ? charArray.length - 1 : 0; (!_mirror && i < charArray.length)
					|| (_mirror && i >= 0); i += _mirror ? -1 : 1) {
				for (List<Point2D.Double> ll : GetCharAsPoly(
						charArray[i], totalWidth, angle,
						_fontSize, _mirror, outRealWidth)) {
					List<Point2D.Double> outCurrentList = new LinkedList<Point2D.Double>();
					out.add(outCurrentList);
					for (Point2D.Double point : ll) {
						outCurrentList.add(new Point2D.Double(point.x
								+ _X + cosVal
								* charShiftLength, point.y + _Y
								+ sinVal * charShiftLength));
					}
				}
				// Advance by the width the GetCharAsPoly call left in outRealWidth for this
				// character.
				charShiftLength += outRealWidth.Get();
			}
			return out;
		}

		/**
		 * Same layout as GetTextAsPoly, but returns each glyph's stroke polylines with no
		 * thickness, read straight from garnoRen without the cache.
		 */
		public List<List<Point2D.Double>> GetTextAsDirtyPoly(
				long pAddedWidth) {
			List<List<Point2D.Double>> out = null;
			cReference<Double> outRealWidth = new cReference<Double>(0.0);
			out = new LinkedList<List<Point2D.Double>>();
			long charShiftLength = 0;
			char[] charArray = _label.toCharArray();
			double angle = Math.PI * _angle / 180;
			double sinVal = Math.sin(angle);
			double cosVal = Math.cos(angle);

			for (int i = _mirror ? charArray.length - 1 : 0; (!_mirror && i < charArray.length)
					|| (_mirror && i >= 0); i += _mirror ? -1 : 1) {
				try {
					Iterator<LinkedList<Point2D.Double>> itOut = garnoRen
							.GetChar(garnoren.FONT_TYPE.SIMPLEX.ordinal(),
									charArray[i]).GetVerticesRealSize2(
											angle, _fontSize.longValue(), _mirror,
											outRealWidth).iterator();
					while (itOut.hasNext()) {
						List<Point2D.Double> ll = itOut.next();
						List<Point2D.Double> outCurrentList = new LinkedList<Point2D.Double>();
						out.add(outCurrentList);
						Iterator<Point2D.Double> itLl = ll.iterator();
						while (itLl.hasNext()) {
							Point2D.Double point = itLl.next();
							outCurrentList.add(new Point2D.Double(point.x
									+ _X + (cosVal * charShiftLength),
									point.y + _Y + (sinVal * charShiftLength)));
						}
					}
				}
				catch (IndexOutOfBoundsException ex) {
					// unknown character: advance by the font size
					outRealWidth.Set((double) _fontSize);
				}
				// For unknown characters this is the font size set in the catch above, not the
				// fallback width GetCharAsPoly uses.
				charShiftLength += outRealWidth.Get();
			}
			return out;
		}

	}

	public texts() {
		Texts = new HashMap<Integer, LinkedList<text>>();
	}

	/**
	 * Shared by all texts and never cleared. Later cache hits return the very list stored here, so
	 * callers must only read it.
	 */
	private static HashMap<String, cSimpleLinkedListContainer> sCachedCharPolynomsMemoizer = new HashMap<String, cSimpleLinkedListContainer>();

	private static List<List<Point2D.Double>> GetCharAsPoly(
			int character,
			long pTotalWidth, double pAngle, double pFontSize,
			boolean pMirror, cReference<Double> outRealWidth) {
		// The key covers every input that shapes the outline; angle and size are formatted with
		// %f, so values that differ only past six decimals share an entry.
		String memoizerKey = String.format("%d_%d_%f_%f_%s", character, pTotalWidth, pAngle, pFontSize, pMirror);
		if(sCachedCharPolynomsMemoizer.containsKey(memoizerKey)) {
			outRealWidth.Set(sCachedCharPolynomsMemoizer.get(memoizerKey).realWidth);
			return sCachedCharPolynomsMemoizer.get(memoizerKey).polynom;
		}
		// draw character (i) from S
		List<List<Point2D.Double>> out = null;
		garnoren.SMCharacter smchar;
		try {
			smchar = garnoRen.GetChar(garnoren.FONT_TYPE.SIMPLEX
					.ordinal(), character);
		} catch (IndexOutOfBoundsException ex) {
			// Unknown character: empty outline and an advance of 16 glyph units scaled by
			// pFontSize over BASE_CHARACTER_HEIGHT; this result is not cached.
			outRealWidth.Set(16.0 * pFontSize / garnoren.SMCharacter.BASE_CHARACTER_HEIGHT);
			return new LinkedList<List<Point2D.Double>>();
		}

		// pTotalWidth / 2 is long division, so a total width of 15 gives a half width of 7.0.
		double modThickHalf = pTotalWidth / 2;

		for (LinkedList<Point2D.Double> ll : smchar
				.GetVerticesRealSize2(pAngle, pFontSize, pMirror, outRealWidth)) {
			int cnt = 0;
			Point2D.Double previousPoint = null;
			for (Point2D.Double point : ll) {
				if (cnt++ == 0) {
					previousPoint = point;
					continue;
				}

				List<List<Point2D.Double>> tmp = new LinkedList<List<Point2D.Double>>();
				List<Point2D.Double> tmpCurrContour = new LinkedList<Point2D.Double>();

				// Direction from the current point back to the previous one; both half circles are
				// placed relative to it.
				double angle = Math.atan2(previousPoint.y - point.y,
						previousPoint.x - point.x);
				// Half circle around the current point, from angle - 90° to angle - 270°, facing
				// away from the previous point; with N edges it adds N + 1 points.
				for (int i = 0; i <= prisavex.N_VERT_POLYGON_LINE_EDGES; i++) {
					// add right side of the half circle
					double subAngle = angle - Math.PI / 2 - i * Math.PI
							/ prisavex.N_VERT_POLYGON_LINE_EDGES;
					tmpCurrContour.add(new Point2D.Double(point.x
							+ modThickHalf * Math.cos(subAngle), point.y
							+ modThickHalf * Math.sin(subAngle)));
				}

				// Half circle around the previous point, from angle + 90° down to angle - 90°. It
				// closes a capsule of 2N + 2 points whose straight sides lie modThickHalf from the
				// segment.
				for (int i = 0; i <= prisavex.N_VERT_POLYGON_LINE_EDGES; i++) {
					// add left side of the half circle
					double subAngle = angle + Math.PI / 2 - i * Math.PI
							/ prisavex.N_VERT_POLYGON_LINE_EDGES;
					tmpCurrContour.add(new Point2D.Double(previousPoint.x
							+ modThickHalf * Math.cos(subAngle), previousPoint.y
							+ modThickHalf * Math.sin(subAngle)));
				}
				tmp.add(tmpCurrContour);

				// The first capsule is taken as is.
				if (out == null)
					out = tmp;
				else
					out = Gpc.s_gpc.GpcPolygonClip2(
							gpc.jgpc.jgpc.gpc_op.GPC_UNION, out, tmp);
				previousPoint = point;
			}
		}
		// A glyph with no segments gets an empty outline.
		if (out == null)
			out = new LinkedList<List<Point2D.Double>>();
		// Stores the width left in outRealWidth by the last GetVerticesRealSize2 call together
		// with the outline.
		sCachedCharPolynomsMemoizer.put(memoizerKey, 
				new cSimpleLinkedListContainer(out, outRealWidth.Get()));
		
		return out;
	}

	@Override
	public void Add(String pLine) {
		// Blank lines, lines the pattern does not match, and element names emMainElements does not
		// accept are all skipped without error.
		if (pLine.trim().isEmpty())
			return;
		// tokenize text
		Matcher m = sPattrern.matcher(pLine);

		if (!m.find())
			return;

		enumMan<mainElements> emMainElements = new enumMan<mainElements>(
				mainElements.text);
		String elem = m.group(1);
		if (!emMainElements.isDefined(elem))
			return;
		mainElements el = mainElements.valueOf(elem);

		switch (el) {
		case text:
			String label = m.group(2);
			int idxLayer = Integer.parseInt(m.group(5));
			LinkedList _llText = null;
			// Creates the layer's list on first use; the get that follows returns it in either
			// case.
			if (!Texts.containsKey(idxLayer)) {
				_llText = new LinkedList();
				Texts.put(idxLayer, _llText);
			}
			_llText = Texts.get(idxLayer);
			// Mirror and negative are true for any field other than "0". A field the pattern
			// accepts but that is not a number, such as "-", makes the parse throw
			// NumberFormatException.
			_llText.add(new text(label, Long.parseLong(m.group(3)), Long
					.parseLong(m.group(4)), Integer.parseInt(m.group(6)), !m
					.group(7).equals("0"), Long.parseLong(m.group(8)),
					Long.parseLong(m.group(9)), !m.group(10).equals("0")));

			break;

		default:
			break;
		}
	}

	/**
	 * Nothing to finish: Add stores each text as soon as its line is read.
	 */
	@Override
	public void Commit() {
	}

	/**
	 * Texts are always reported as filled.
	 */
	@Override
	public Boolean IsFilled() {
		return true;
	}
}
