/*
 * Reads a project options text one line at a time into static fields shared by every instance. Add
 * handles each line: a first word naming a Parameter (after removing its colon) stores that option
 * and becomes the current one. While n_copper_layers is current, later lines that match the
 * layer_info pattern add a layer name and number to sCopperLayers. Commit, called after all lines,
 * turns that map into an array indexed by layer number. Commit and IsFilled require that an
 * n_copper_layers line was seen, since only that line creates the map.
 */
package prisavex;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class options implements IHPGL {
	public enum Parameter { project_name, full_library_folder,
		CAM_folder, units, n_copper_layers }

	static public enumMan<Parameter> emParameter = new enumMan<Parameter>(Parameter.CAM_folder);

	static public String sProjectName;
	static public String sFullLibraryFolder;
	static public String sCAMFolder;
	static public export.Units sUnits;
	static public HashMap<String, Integer> sCopperLayers;
	static public String[] sCopperLayersArray;

	private Parameter _currentOption;
	/**
	 * Matches e.g. `  layer_info: "top" 1`, giving name "top" and number 1; names may hold only
	 * lowercase letters, digits and spaces.
	 */
	private Pattern _pat = Pattern.compile("\\ +layer_info:\\ +\"([0-9a-z\\ ]+)\"\\ +([0-9]+).*");

	public void Add(String pLine) {
		if (pLine.trim().isEmpty())
			return;

		String[] elements = pLine.trim().split(" ");
		if (elements.length == 0)
			return;

		String el0 = elements[0].replace(":", "").trim();
		if (emParameter.isDefined(el0)) {
			Parameter par = Parameter.valueOf(el0);
			_currentOption = par;

			switch (par) {
			case project_name:
				sProjectName = elements[1].replaceAll("\"", "");
				break;
			case full_library_folder:
				sFullLibraryFolder = elements[1].replaceAll("\"", "");
				break;
			case CAM_folder:
				sCAMFolder = elements[1].replaceAll("\"", "");
				break;
			case units:
				// valueOf throws IllegalArgumentException for anything but NM, MM or MIL.
				sUnits = export.Units.valueOf(elements[1]);
				break;
			case n_copper_layers:
				sCopperLayers = new HashMap<String, Integer>();
				break;
			}
		}
		else if (_currentOption != null &&
				  _currentOption.equals(Parameter.n_copper_layers)) {
			Matcher mat = _pat.matcher(pLine);
			if (mat.matches()) {
				sCopperLayers.put(mat.group(1), Integer.parseInt(mat.group(2)));
			}
		}
	}

	public void Commit() {
		// The array has size + 1 slots because layer numbers are used as indices, e.g. layers 1
		// and 2 give length 3 with slot 0 left null.
		sCopperLayersArray = new String[sCopperLayers.size() + 1];
		for (String currentLayerName: sCopperLayers.keySet()) {
			sCopperLayersArray[sCopperLayers.get(currentLayerName)] = currentLayerName;
		}
	}

	public void HPGLDump() {
	}

	public Boolean IsFilled() {
		return !sCopperLayers.isEmpty();
	}
}
