package prisavex;

import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class prisavex {

	public static String Version = "1.11";

	// default config options
	public static int N_VERT_CIRCLE_APPROX = 25;
	public static int N_VERT_POLYGON_LINE_EDGES = 4;
	public static int N_CONTOURS = 1;
	public static int N_HOLE_DRILL_REPEAT = 0;
	public static long GAP_WIDTH_BETWEEN_CONTOURS_IN_NM = 50000;
	public static long ADDED_CONN_WIDTH_HALF_IN_NM = 0; // added to the half
														// width of all
														// drawn lines
	public static long ADDED_PAD_RADIUS_IN_NM = 0;
	public static long ADDED_PAD_ISOLATION_WIDTH_IN_NM = 0;
	public static long ADDED_VIA_RADIUS_IN_NM = 0;
	public static long ADDED_TEXT_WIDTH_IN_NM = 75000;
	/**
	 * Example: a drill diameter of 800000 with 50000 added gives 800000 + 2*50000 = 900000 nm.
	 */
	public static long ADDED_HOLE_DIAMETER_WIDTH_IN_NM = 0; // will be added to
															// both sides of
															// every drill part.
															// So final size of
															// hole will be
															// DrillDiameter+2*ADDED_HOLE_DIAMETER_WIDTH_IN_NM
	public static long THERMAL_CONNECTIONS_WIDTH_IN_NM = 500000;
	public static double Z_START_POSITION_IN_MM = 35; // all board calibration
														// will be made on this
														// height
	public static double Z_MOVING_POSITION_IN_MM = 1.5; // this is position of
														// Z tool, where space
														// between in-board
														// units will be jumped
														// over while moving
														// with tool
	public static double Z_ZERO_POSITION_IN_MM = 0; // default Z 0 level in mm
	public static double Z_MILL_DEPTH_IN_MM = -0.65; // depth of milling
	public static double Z_DRILL_DEPTH_IN_MM = -2.8; // depth of drilling
	public static double Z_TOOL_CHANGE_POSITION_IN_MM = 10; // where to stop
															// previous tool so
															// the new one can be
															// re-calibrated
	public static double X_TOOL_CHANGE_POSITION_IN_MM = 0; // where to stop
															// previous tool so
															// the new one can
															// be re-calibrated
	public static double SQRT2 = Math.sqrt(2);
	public static int FEED_RATE_DRAWING = 150;
	public static int FEED_RATE_MILLING = 150;
	public static int FEED_RATE_DRILLING = 100;
	public static int FEED_RATE_CUTTING = 100;
	public static int DWELL_PERIOD_DRILLING_IN_MS = 0; // dwell period before
														// vertical slide raise
	public static double X_SHIFT_IN_MM = 0;
	public static double Y_SHIFT_IN_MM = 0;	
	public static double GAP_X_BETWEEN_PANELS_IN_MM = 3;
	public static double GAP_Y_BETWEEN_PANELS_IN_MM = 3;
	public static double WORKING_AREA_WIDTH_IN_MM = 100;
	public static double WORKING_AREA_HEIGHT_IN_MM = 75;
	public static String sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM = "0,0";
	public static Point2D.Double WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM;
	static public Point2D.Double WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM;
	public static Boolean INVERT_X_AXIS = false;
	public static Boolean INVERT_Y_AXIS = false;
	public static Boolean CLOCKWISE_ROTATION = false;
	public static Boolean USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING = true; // if true, then for inverting of axis will be used WORKING_AREA_DIMENSIONS instead of board outline
	public static Boolean USE_PANELIZATION = false; // repeat the pcb over the whole working area
	public static Boolean USE_RASTERIZATION = false; // rasterize the output to a bitmap
	public static Boolean NETS_ONLY = false; // Process only net lines - directly without PCAD geometry models
	public static Boolean MILL_COPPER_AREA_OUTLINE = false; // should mill global copper area outlines
	public static Boolean DRILL_SMALLEST_HOLES_IN_BOTTOM_CORNERS = false;

	public static String CONFIG_FILE_PATH = "./prisavex.conf";
	public static String FPC_FILE_PATH = "";
	public static String GLOBAL_AREA_COPPER_NET_NAME = "";
	public static String sDRILL_BIT_DIAMETERS_IN_NM = "500000 700000 900000 1000000 2000000"; //  default values in mm*10^6 - separated by space or comma
	public static Long[] DRILL_BIT_DIAMETERS_IN_NM;
	public static long DRILL_BIT_TOLERANCE_IN_NM = 50000;
	public static long DRAWING_TOOL_WIDTH_IN_NM = 100000; // default drawing tool 0.1mm
	public static long MILLING_TOOL_WIDTH_IN_NM = 150000; // default milling tool 0.15mm
	public static long RASTERIZATION_TOOL_WIDTH_IN_NM = 150000; // default rasterization tool width - how big spot laser head will generate
	public static String sMILL_ORDER = "BOARD NETS UNCONNECTED_PADS THERMAL_PADS THERMAL_VIAS TEXTS RESIDUAL_COPPER";
	public static String sDRAW_ORDER = "BOARD NETS PADS TEXTS";
	
	static public List<orderElements> MILL_ORDER;
	static public List<orderElements> DRAW_ORDER;
	
	static public Boolean S_LASER_INTENSITY_COMMANDS = false;
	public static Boolean FILL_PADS = false; // should fill pad areas with lines? True => fill pad polygons with routes. False => use only outline
	public static Boolean PROCESS_PADS_ONLY = false; // if pads only should be processed, useful for calibration tasks: shifts, center-to-center distances, etc.)
	
	public static int RASTERIZATION_DPI = 1200; // default rasterization laser or plotter pen resolution - dpi
	public static int RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD = 101; // nets over limit will be drawn with inverted color
	public static int RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD = 101; // polygons over X priority will be filled if flag is true
	public static Boolean RASTERIZATION_INVERT = false; // invert colors of the rasterized output
	public static Boolean RASTERIZATION_FILL_POLYGONS = false; // fill polygons while rasterizing
	
	public static Boolean MILL_BOARD = true;

	/**
	 * Layer specification for each output_device (drawing processor) can be
	 * different, so select all layers to use
	 * */
	public static String SelectedLayerName = "bottom copper";
	public static outputDevice SelectedOutputDevice = outputDevice.hpgl;

	/** buffered writer to save Job output */
	public static BufferedWriter s_buffWriter = null;

	/** instruct prisavex to DRAW layouts from FPC file */
	public static Boolean JOB_DRAW = false;
	/** instruct prisavex to Mill tracks from FPC file */
	public static Boolean JOB_MILL = false;
	/** instruct prisavex to DRILL holes from FPC file */
	public static Boolean JOB_DRILL = false;
	/**
	 * instruct prisavex to Mill whole PCB outline from FPC file for example
	 * use for PCB cutting
	 */
	public static Boolean JOB_CUT = false;

	/** Sections in FPC file */
	public enum Sections {
		options(1),
		footprints(2),
		board(3),
		solder_mask_cutouts(4),
		parts(5), nets(6), texts(7), end(8), none(9);
		private final int _idx;
		/**
		 * The index starts at 1 and is kept apart from ordinal().
		 */
		Sections(int idx){
			_idx = idx;
		}

		final int getIdx(){
			return _idx;
		}
	}
	
	/** enum of all supported devices */
	public enum outputDevice{
		hpgl, gcode
	}
	
	static public prisavex s_prisavex = null;

	/** get Pcad FootPrints from fpc file*/
	static public footprints s_fprts = null;
	
	/** 
	 * Get list of Footprints from FPC file. This will create collection of footprints directly.
	 * @return HashMap<String,footprint>
	 * */
	public static HashMap<String,footprints.footprint> GetFootprints(){
		// This is thrown when the file had no [footprints] section or the constructor has not run.
		if ( s_fprts == null ) throw new NullPointerException("Footprints were not loaded");
		return s_fprts.GetFootprints();
	}
	
	/** get Pcad Parts from FPC file*/
	static public parts s_parts = null;
	private static options s_opts;
	/** 
	 * Get list of parts from FPC file. This will create collection of parts directly.
	 * @return HashMap<String,part>
	 * */
	public static HashMap<String,parts.part> GetParts(){
		// This is thrown when the file had no [parts] section or the constructor has not run.
		if ( s_parts == null ) throw new NullPointerException("Parts were not loaded");
		return s_parts.GetParts();
	}

	/** get board outline from fpc file*/
	public static board s_board = null;
	public static nets s_nets = null;
	public static texts s_texts = null;

	/** 
	 * factory for JobProcessing to decide which one will be used depending on end device!
	 * @return JobProcessing 
	 * */
	private static export JobProcessing = null;
	
	/**
	 * A single export is cached in a static field. It is reused while its type matches
	 * SelectedOutputDevice and replaced when the device changes.
	 */
	public export GetJobProcessing(){
		switch(SelectedOutputDevice)
		{
			case hpgl:
			{
				// check if static variable is instance of type of requested class
				if ( ! (JobProcessing instanceof HPGL )) {
					JobProcessing = new HPGL(); // if not, create NEW ONE INSTANCE of current variable accorging to required device
				}
				break;
			}
			
			case gcode:
			{
				// check if static variable is instance of type of requested class
				if ( ! (JobProcessing instanceof gcode ) ) {
					JobProcessing = new gcode();
				}
				break;
			}
		}
		
		return JobProcessing;
	}
	
	/**
	 * Each key falls back to the field's current value. If the config file cannot be opened, the
	 * properties stay empty and every option keeps its default. Malformed numbers are parsed
	 * outside the try, so the NumberFormatException reaches the caller.
	 */
	public static void loadProperties() {
		Properties configFile = new Properties();
		try {
			FileInputStream fis = new FileInputStream(prisavex.CONFIG_FILE_PATH);
			System.err.println(String.format("using: %s\n",
					prisavex.CONFIG_FILE_PATH));

			configFile.load(fis);
			fis.close();
			
			
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}

		N_VERT_CIRCLE_APPROX = Integer.parseInt(configFile.getProperty(
				"N_VERT_CIRCLE_APPROX", Integer.toString(N_VERT_CIRCLE_APPROX)));
		N_CONTOURS = Integer.parseInt(configFile.getProperty("N_CONTOURS",
				Integer.toString(N_CONTOURS)));
		N_HOLE_DRILL_REPEAT = Integer.parseInt(configFile.getProperty(
				"N_HOLE_DRILL_REPEAT", Integer.toString(N_HOLE_DRILL_REPEAT)));

		GAP_WIDTH_BETWEEN_CONTOURS_IN_NM = Long
				.parseLong(configFile.getProperty(
						"GAP_WIDTH_BETWEEN_CONTOURS_IN_NM",
						Long.toString(GAP_WIDTH_BETWEEN_CONTOURS_IN_NM)));

		GAP_X_BETWEEN_PANELS_IN_MM = Double
				.parseDouble(configFile.getProperty(
						"GAP_X_BETWEEN_PANELS_IN_MM", Double.toString(GAP_X_BETWEEN_PANELS_IN_MM)));
		
		GAP_Y_BETWEEN_PANELS_IN_MM = Double
				.parseDouble(configFile.getProperty(
						"GAP_Y_BETWEEN_PANELS_IN_MM", Double.toString(GAP_Y_BETWEEN_PANELS_IN_MM)));
		

		ADDED_CONN_WIDTH_HALF_IN_NM = Long.parseLong(configFile
				.getProperty("ADDED_CONN_WIDTH_HALF_IN_NM",
						Long.toString(ADDED_CONN_WIDTH_HALF_IN_NM)));

		ADDED_TEXT_WIDTH_IN_NM = Long.parseLong(configFile.getProperty(
				"ADDED_TEXT_WIDTH_IN_NM", Long.toString(ADDED_TEXT_WIDTH_IN_NM)));

		ADDED_PAD_RADIUS_IN_NM = Long.parseLong(configFile.getProperty(
				"ADDED_PAD_RADIUS_IN_NM",
				Long.toString(ADDED_PAD_RADIUS_IN_NM)));

		ADDED_PAD_ISOLATION_WIDTH_IN_NM = Long.parseLong(configFile
				.getProperty("ADDED_PAD_ISOLATION_WIDTH_IN_NM",
						Long.toString(ADDED_PAD_ISOLATION_WIDTH_IN_NM)));

		ADDED_VIA_RADIUS_IN_NM = Long.parseLong(configFile.getProperty(
				"ADDED_VIA_RADIUS_IN_NM",
				Long.toString(ADDED_VIA_RADIUS_IN_NM)));

		ADDED_HOLE_DIAMETER_WIDTH_IN_NM = Long
				.parseLong(configFile.getProperty(
						"ADDED_HOLE_DIAMETER_WIDTH_IN_NM",
						Long.toString(ADDED_HOLE_DIAMETER_WIDTH_IN_NM)));

		THERMAL_CONNECTIONS_WIDTH_IN_NM = Long
				.parseLong(configFile.getProperty(
						"THERMAL_CONNECTIONS_WIDTH_IN_NM",
						Long.toString(THERMAL_CONNECTIONS_WIDTH_IN_NM)));

		Z_START_POSITION_IN_MM = Double
				.parseDouble(configFile.getProperty("Z_START_POSITION_IN_MM",
						Double.toString(Z_START_POSITION_IN_MM)));

		Z_MOVING_POSITION_IN_MM = Double
				.parseDouble(configFile.getProperty("Z_MOVING_POSITION_IN_MM",
						Double.toString(Z_MOVING_POSITION_IN_MM)));

		Z_ZERO_POSITION_IN_MM = Double
				.parseDouble(configFile.getProperty("Z_ZERO_POSITION_IN_MM",
						Double.toString(Z_ZERO_POSITION_IN_MM)));

		Z_MILL_DEPTH_IN_MM = Double
				.parseDouble(configFile.getProperty("Z_MILL_DEPTH_IN_MM",
						Double.toString(Z_MILL_DEPTH_IN_MM)));

		Z_DRILL_DEPTH_IN_MM = Double
				.parseDouble(configFile.getProperty("Z_DRILL_DEPTH_IN_MM",
						Double.toString(Z_DRILL_DEPTH_IN_MM)));

		Z_TOOL_CHANGE_POSITION_IN_MM = Double.parseDouble(configFile
				.getProperty("Z_TOOL_CHANGE_POSITION_IN_MM",
						Double.toString(Z_TOOL_CHANGE_POSITION_IN_MM)));

		X_TOOL_CHANGE_POSITION_IN_MM = Double.parseDouble(configFile
				.getProperty("X_TOOL_CHANGE_POSITION_IN_MM",
						Double.toString(X_TOOL_CHANGE_POSITION_IN_MM)));
		
		FEED_RATE_MILLING = Integer.parseInt(configFile.getProperty(
				"FEED_RATE_MILLING", Integer.toString(FEED_RATE_MILLING)));

		FEED_RATE_DRAWING = Integer.parseInt(configFile.getProperty(
				"FEED_RATE_DRAWING", Integer.toString(FEED_RATE_DRAWING)));

		FEED_RATE_DRILLING = Integer.parseInt(configFile.getProperty(
				"FEED_RATE_DRILLING", Integer.toString(FEED_RATE_DRILLING)));

		FEED_RATE_CUTTING = Integer.parseInt(configFile.getProperty(
				"FEED_RATE_CUTTING", Integer.toString(FEED_RATE_CUTTING)));

		DWELL_PERIOD_DRILLING_IN_MS = Integer.parseInt(configFile
				.getProperty("DWELL_PERIOD_DRILLING_IN_MS",
						Integer.toString(DWELL_PERIOD_DRILLING_IN_MS)));

		X_SHIFT_IN_MM = Double.parseDouble(configFile.getProperty(
				"X_SHIFT_IN_MM", Double.toString(X_SHIFT_IN_MM)));

		Y_SHIFT_IN_MM = Double.parseDouble(configFile.getProperty(
				"Y_SHIFT_IN_MM", Double.toString(Y_SHIFT_IN_MM)));

		WORKING_AREA_WIDTH_IN_MM = Double.parseDouble(configFile.getProperty(
				"WORKING_AREA_WIDTH_IN_MM", Double.toString(WORKING_AREA_WIDTH_IN_MM)));

		WORKING_AREA_HEIGHT_IN_MM = Double.parseDouble(configFile.getProperty(
				"WORKING_AREA_HEIGHT_IN_MM", Double.toString(WORKING_AREA_HEIGHT_IN_MM)));
		
		// get board origin offset
		sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM = configFile.getProperty(
				"WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM",
				sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM);

		WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM = new Point2D.Double(
				Double.parseDouble(sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM
						.split(",")[0]),
				Double.parseDouble(sWORKING_AREA_LEFT_BOTTOM_POINT_IN_MM
						.split(",")[1]));

		// This must follow the mm point it is derived from. For example, "10,5" mm becomes (1E7,
		// 5E6) nm.
		WORKING_AREA_LEFT_BOTTOM_POINT_IN_NM = new Point2D.Double(
				1E06 * prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.x,
				1E06 * prisavex.WORKING_AREA_LEFT_BOTTOM_POINT_IN_MM.y);
		
		INVERT_X_AXIS = Boolean.parseBoolean(configFile.getProperty(
				"INVERT_X_AXIS", Boolean.toString(INVERT_X_AXIS)));
		INVERT_Y_AXIS = Boolean.parseBoolean(configFile.getProperty(
				"INVERT_Y_AXIS", Boolean.toString(INVERT_Y_AXIS)));
		CLOCKWISE_ROTATION = Boolean.parseBoolean(configFile.getProperty(
				"CLOCKWISE_ROTATION", Boolean.toString(CLOCKWISE_ROTATION)));

		S_LASER_INTENSITY_COMMANDS = Boolean.parseBoolean(configFile.getProperty(
				"S_LASER_INTENSITY_COMMANDS",
				Boolean.toString(S_LASER_INTENSITY_COMMANDS)));
		
		FILL_PADS = Boolean.parseBoolean(configFile.getProperty(
				"FILL_PADS", Boolean.toString(FILL_PADS)));

		USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING = Boolean.parseBoolean(configFile.getProperty(
				"USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING", Boolean.toString(USE_WORKING_AREA_DIMENSIONS_FOR_AXIS_INVERTING)));
				
		USE_PANELIZATION = Boolean.parseBoolean(configFile.getProperty(
				"USE_PANELIZATION", Boolean.toString(USE_PANELIZATION)));

		USE_RASTERIZATION = Boolean.parseBoolean(configFile.getProperty(
				"USE_RASTERIZATION", Boolean.toString(USE_RASTERIZATION)));

		NETS_ONLY = Boolean.parseBoolean(configFile.getProperty(
				"NETS_ONLY", Boolean.toString(NETS_ONLY)));

		MILL_COPPER_AREA_OUTLINE = Boolean.parseBoolean(configFile.getProperty(
				"MILL_COPPER_AREA_OUTLINE", Boolean.toString(MILL_COPPER_AREA_OUTLINE)));
		
		DRILL_SMALLEST_HOLES_IN_BOTTOM_CORNERS = Boolean.parseBoolean(configFile.getProperty(
				"DRILL_SMALLEST_HOLES_IN_BOTTOM_CORNERS", Boolean.toString(DRILL_SMALLEST_HOLES_IN_BOTTOM_CORNERS)));

		GLOBAL_AREA_COPPER_NET_NAME = configFile.getProperty(
				"GLOBAL_AREA_COPPER_NET_NAME", GLOBAL_AREA_COPPER_NET_NAME);
		
		DRILL_BIT_TOLERANCE_IN_NM = Long
				.parseLong(configFile.getProperty(
						"DRILL_BIT_TOLERANCE_IN_NM",
						Long.toString(DRILL_BIT_TOLERANCE_IN_NM)));

		// See getLongArrayFromString: the bit list is sorted ascending.
		DRILL_BIT_DIAMETERS_IN_NM = getLongArrayFromString(
				configFile.getProperty("DRILL_BIT_DIAMETERS_IN_NM", 
										sDRILL_BIT_DIAMETERS_IN_NM));

		DRAWING_TOOL_WIDTH_IN_NM = Long
				.parseLong(configFile.getProperty(
						"DRAWING_TOOL_WIDTH_IN_NM",
						Long.toString(DRAWING_TOOL_WIDTH_IN_NM)));
		
		MILLING_TOOL_WIDTH_IN_NM = Long
				.parseLong(configFile.getProperty(
						"MILLING_TOOL_WIDTH_IN_NM",
						Long.toString(MILLING_TOOL_WIDTH_IN_NM)));
		
		RASTERIZATION_TOOL_WIDTH_IN_NM = Long
				.parseLong(configFile.getProperty(
						"RASTERIZATION_TOOL_WIDTH_IN_NM",
						Long.toString(RASTERIZATION_TOOL_WIDTH_IN_NM)));
		
		PROCESS_PADS_ONLY = Boolean.parseBoolean(configFile.getProperty(
				"PROCESS_PADS_ONLY", Boolean.toString(PROCESS_PADS_ONLY)));

		SetMillOrder(configFile.getProperty(
				"MILL_ORDER", sMILL_ORDER));
		
		SetDrawOrder(configFile.getProperty(
				"DRAW_ORDER", sDRAW_ORDER));
		
		RASTERIZATION_DPI = Integer.parseInt(configFile.getProperty(
				"RASTERIZATION_DPI", Integer.toString(RASTERIZATION_DPI)));
		
		RASTERIZATION_INVERT = Boolean.parseBoolean(configFile.getProperty(
				"RASTERIZATION_INVERT", Boolean.toString(RASTERIZATION_INVERT)));

		RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD = Integer.parseInt(configFile.getProperty(
				"RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD", Integer.toString(RASTERIZATION_COLOR_INVERT_SWAP_DRAW_PRIORITY_THRESHOLD)));
		
		RASTERIZATION_FILL_POLYGONS = Boolean.parseBoolean(configFile.getProperty(
				"RASTERIZATION_FILL_POLYGONS", Boolean.toString(RASTERIZATION_FILL_POLYGONS)));
		
		RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD = Integer.parseInt(configFile.getProperty(
				"RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD", Integer.toString(RASTERIZATION_FILL_POLYGONS_SWAP_DRAW_PRIORITY_THRESHOLD)));
	}
	
	/** order elements for milling and drawing jobs */
	static public enum orderElements{
		NETS,
		UNCONNECTED_PADS,
		THERMAL_PADS,
		THERMAL_VIAS,
		TEXTS,
		BOARD,
		PADS,
		RESIDUAL_COPPER;
	}
	
	/** set Order of elements to process with MILL process */
	static public void SetMillOrder(String elements)
	{
		enumMan  emMillOrderElements = new enumMan(orderElements.NETS);
		MILL_ORDER = emMillOrderElements.getListFromString(elements);
	}

	/** set Order of elements to process with DRAW process */
	static public void SetDrawOrder(String elements)
	{
		enumMan emDrawOrderElements = new enumMan(orderElements.NETS);
		DRAW_ORDER = emDrawOrderElements.getListFromString(elements);
	}
	
	/**
	 * Splits on a single space or comma. "500000, 700000" yields an empty token and Long.parseLong
	 * throws. The result is sorted ascending, so "2000000 500000" gives [500000, 2000000].
	 */
	private static Long[] getLongArrayFromString(String input){
		String[] tmp = input.split("[ ,]");
		Long[] res = new Long[tmp.length];
		int idx = 0;
		for(String value : tmp){
			res[idx] = Long.parseLong(value);
			idx++;
		}
		
		Arrays.sort(res);
		
		return res;
	}
	
	public prisavex() {

		// warn when instantiated more than once
		if ( prisavex.s_prisavex != null ) System.err.println("Error: prisavex can be only once instantiated");
		// This is registered before parsing. A second instance replaces the first after the
		// warning.
		prisavex.s_prisavex = this;
		
		File file = new File(FPC_FILE_PATH);

		// This is thrown outside the try, so a missing FPC file escapes the constructor. Parse
		// errors inside the try are only printed.
		if (!file.exists())
			throw new UnknownError(String.format("file %1$s does not exist!",
					FPC_FILE_PATH));

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedReader br = null;

		try {

			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			br = new BufferedReader(new InputStreamReader(bis));

			// Lines before the first header go to this aHPGL, which nothing else keeps.
			IHPGL hp = new aHPGL();

			// read line by line
			String line;
			Sections actualSection = Sections.none;

			// Each section header installs the handler for the lines that follow it. Those lines
			// are only committed when the next header is read, so every section needs a later
			// header. Parsing stops at [end], and lines after it are never read.
			while ((line = br.readLine()) != null) {
				// add line to process unit
				// until next section appear, then this process it to buffer
				while (line.indexOf("[") == -1) {
					hp.Add(line);
					line = br.readLine();
				}

				hp.Commit(); // write to general buffer of lines

				// replace [section_name]
				String ssection = line.replace("[", "").replace("]", "")
						.trim();

				// The bracket-stripped, trimmed name must match a Sections constant exactly.
				// Otherwise valueOf throws, the catch below prints the message and parsing stops
				// with the sections read so far.
				actualSection = Sections.valueOf(ssection);

				switch (actualSection) {
				case options:
					// The handler is stored in its static field and also becomes the receiver of
					// the section's lines. GetFootprints, GetParts and Process read those fields
					// later.
					hp = s_opts = new options();
					break;
				case footprints:
					hp = s_fprts = new footprints();
					break;
				case parts:
					hp = s_parts = new parts();
					break;
				case board:
					hp = s_board = new board();
					break;
				case nets:
					hp = s_nets = new nets();
					break;
				case texts:
					hp = s_texts = new texts();
					break;
				default:
					// solder_mask_cutouts, end and none have no handler of their own, so their
					// lines go to a throwaway aHPGL.
					hp = new aHPGL();
					break;
				}
				
				if ( actualSection == Sections.end ) break;
			}

			br.close();

		} catch (Exception ex) {
			System.err.println(ex.getMessage());

		}

	}
	
	/**
	 * Builds a grid of panel origins in mm, starting at the current X/Y shift. A copy is added
	 * only while the whole board outline, converted from nm by 1e-06, stays inside the working
	 * area. Example: a board 30 mm wide, a 3 mm gap and a 100 mm width give x = 0, 33 and 66. The
	 * next copy, at 99 + 30 = 129, no longer fits. Requires s_board to be loaded.
	 */
	private List<Point2D.Double> getShiftPointsForPanelization(){
		List<Point2D.Double> out = new LinkedList<Point2D.Double>();
		
		double startX, startY;		
		
		startY = Y_SHIFT_IN_MM;
		while( startY+( s_board.GetDeltaY()*1e-06 ) <= WORKING_AREA_HEIGHT_IN_MM )
		{
			startX = X_SHIFT_IN_MM;
			while( startX+( s_board.GetDeltaX()*1e-06 ) <= WORKING_AREA_WIDTH_IN_MM )
			{

				// add panelized shifts
				out.add( new Point2D.Double(startX, startY ) );
				
				startX += s_board.GetDeltaX()*1e-06+GAP_X_BETWEEN_PANELS_IN_MM;
			}
			
			startY += s_board.GetDeltaY()*1e-06+GAP_Y_BETWEEN_PANELS_IN_MM;
		}
		
		// This is thrown when not even one copy fits, including when panelization is off.
		if ( out.isEmpty() ) throw new InputMismatchException( String.format("Can not fit PCB outline (%1$.2fx%2$.2f) to the working area (%3$.2fx%4$.2f). Try to increase WORKING_AREA_DIMENSIONs in config file.",
																				s_board.GetDeltaX()*1e-06,
																				s_board.GetDeltaY()*1e-06,
																				WORKING_AREA_WIDTH_IN_MM,
																				WORKING_AREA_HEIGHT_IN_MM) );
		return out;
	}
	
	public void Process() {

		try {
			
			Job process = null;
				
			// Drilling always goes to the selected device, even when rasterization is enabled.
			if (USE_RASTERIZATION && !prisavex.JOB_DRILL ){
				process = new Job( new raster());
			}
			else
			{
				process = new Job( GetJobProcessing() );
			}
			
			if ( prisavex.JOB_MILL || prisavex.JOB_DRAW){
				// The grid starts from zero for mill and draw jobs. Drill-only jobs keep the
				// configured shift as the grid origin.
				prisavex.X_SHIFT_IN_MM = 0;
				prisavex.Y_SHIFT_IN_MM = 0;
				
				// This runs once, before the panel loop, with zero shift.
				if(DRILL_SMALLEST_HOLES_IN_BOTTOM_CORNERS) process.millDrawDots();
			}
			
			

			for(Point2D.Double xy : getShiftPointsForPanelization() ){
				
				/* draw tracks */
				if (prisavex.JOB_DRAW) {
					// The panel offset is handed over through the static shift fields, so they are
					// set before each Draw or Mill call.
					prisavex.X_SHIFT_IN_MM = xy.x;
					prisavex.Y_SHIFT_IN_MM = xy.y;

					process.Draw();
				}

				/* mill tracks */
				if (prisavex.JOB_MILL) {
					prisavex.X_SHIFT_IN_MM = xy.x;
					prisavex.Y_SHIFT_IN_MM = xy.y;

					process.Mill(s_nets);
				}

				/* cut board outline */
				if (prisavex.JOB_CUT) {
					prisavex.X_SHIFT_IN_MM = xy.x;
					prisavex.Y_SHIFT_IN_MM = xy.y;

					process.Cut(s_board);
				}

				/*
				 * prepare data holes here with respect to shift of panelization
				 */
				if (prisavex.JOB_DRILL) {
					// The offset is stored scaled by 1E06; for example, 33 mm becomes 3.3E7. Holes
					// from every panel are collected here and drilled once after the loop.
					Job.s_TempOffsetInNM.x = xy.x * 1E06;
					Job.s_TempOffsetInNM.y = xy.y * 1E06;

					Job.SortHoles(s_parts);
				}
				
				// Without panelization only the first grid point is used.
				if(USE_PANELIZATION == false) break;
				
			}

			/*
			 * drill holes - after all milling and drawing was done
			 * */
			if (prisavex.JOB_DRILL) {
				// The per-panel offset was already applied through s_TempOffsetInNM, so the shifts
				// are zeroed for the single drill pass.
				prisavex.X_SHIFT_IN_MM = 0;
				prisavex.Y_SHIFT_IN_MM = 0;
				process.Drill(s_parts);
			}
			
			// The raster is exported into the device export only after all drawing and milling.
			// Any exception is printed, and Finalize is then skipped.
			if (USE_RASTERIZATION && !prisavex.JOB_DRILL) {
				prisavex.X_SHIFT_IN_MM = 0;
				prisavex.Y_SHIFT_IN_MM = 0;
				process.GetExport().Export(GetJobProcessing());
			}

			process.Finalize();

		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}
	
}
