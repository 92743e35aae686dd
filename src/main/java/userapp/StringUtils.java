package userapp;

import java.util.Vector;

import vallevel.ImageCanvas;
import vallevel.StringTable;

final class StringUtils
{
	public static String[] splitText(String text, int font, int margin)
	{
		int index = 0;
		int length = text.length();

		Vector vc = new Vector();

		while (index < length)
		{
		    int newIndex = ImageCanvas.findLineBreak(text, index, margin, font);
		    String n = text.substring(index, newIndex);
		    n = n.trim();
		    vc.addElement(n);
		    index = StringTable.skipWhitespace(text, newIndex);
		}

		// Add strings to result array
		String[] result = new String[vc.size()];
		vc.copyInto(result);
		return result;
	}
	
	public static void setVibration(ImageCanvas canvas, boolean value)
	{
		if (value)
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
		String result = StringTable.getFormatted(3, vars);
		return result;
	}

	public static String getTitleText()
	{
		String[] vars = new String[2];
		vars[1] = StringTable.getString(56);
		vars[0] = StringTable.getString(57);
		String ver = StringTable.getFormatted(2, vars);
		return ver;
	}
}
