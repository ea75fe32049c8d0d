/**
 * Mutable integer point with an extra tag field that the constructor leaves at zero.
 */
public class Point {
	
	public int x;
	public int y;
	public int tag;
	
	public Point (int x, int y) {
		this.x = x;
		this.y = y;
	}

}
