// Stand-in for JSR 184 (M3G): no registry serves it and it is a renderer.
// It only lets vallevel.ResourceManager compile and run: it decodes no M3G file.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader
{
	public static Object3D[] load (String name) throws IOException
	{
		throw new IOException ("M3G stand-in: no loader for " + name);
	}

	public static Object3D[] load (byte[] data, int offset) throws IOException
	{
		throw new IOException ("M3G stand-in: no loader for " + (data.length - offset) + " bytes");
	}
}
