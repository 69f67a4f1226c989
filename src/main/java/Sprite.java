/**
 * A point of the 3D scene, or a plane (coefficients in pos[0..3]), with its projection on the
 * screen.
 */
public class Sprite
{
	public int[] pos;
	public int[] screen = new int[ 2];

	public Sprite()
	{
		pos = new int[ 4];
	}

	public Sprite( int x, int y, int z )
	{
		this();
		set( x, y, z );
	}

	public void set( int x, int y, int z )
	{
		pos[0] = x;
		pos[1] = y;
		pos[2] = z;
	}
}
