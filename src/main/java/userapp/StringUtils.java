/*
 * Static text helpers: word-wrapping a string into lines for a font and width, choosing the
 * highlight palette, and filling format strings from StringTable.
 */
package userapp;

import java.util.Vector;

import vallevel.ImageCanvas;
import vallevel.StringTable;

final class StringUtils
{
	public static String[] splitText(String text, int width, int font)
	{
		int index = 0;
		int length = text.length();

		Vector lines = new Vector();

		while (index < length)
		{
		    // Each line ends at the break the canvas finds for this width and is trimmed, and the
		    // next line starts after any whitespace. The loop ends only if this index moves
		    // forward, and empty text gives an empty array.
		    int newIndex = ImageCanvas.findLineBreak(text, index, font, width);
		    String line = text.substring(index, newIndex);
		    line = line.trim();
		    lines.addElement(line);
		    index = StringTable.skipWhitespace(text, newIndex);
		}

		// Add strings to result array
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	public static void setHighlight(ImageCanvas canvas, boolean highlighted)
	{
		if (highlighted)
			canvas.setPalette(0);
		else
			canvas.setPalette(-1);
	}

	public static String getVersionInfo()
	{
		String[] vars = new String[2];
		vars[0] = BrewGame.getAppProperty("MIDlet-Version");

		if (vars[0] == null)
			vars[0] = "";

		vars[1] = StringTable.getString(4);
		return StringTable.getFormatted(3, vars);
	}

	public static String getHelpText()
	{
		String[] vars = new String[2];
		vars[1] = StringTable.getString(56);
		vars[0] = StringTable.getString(57);
		return StringTable.getFormatted(2, vars);
	}
}
