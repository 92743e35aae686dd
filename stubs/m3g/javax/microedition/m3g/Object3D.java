// Stand-in for JSR 184 (M3G): no registry serves it and it is a renderer.
// It only lets vallevel.ResourceManager compile and run; nothing here renders.
package javax.microedition.m3g;

public abstract class Object3D
{
}
