/**
 * Growable list of Point references whose public size counts the used slots, while the backing
 * array may be longer. add and insert grow the array by exactly one slot when it is full, copying
 * through a temporary array. insert shifts the tail right from position, and remove shifts it left
 * over the removed slot. get checks only the array bounds, not size.
 */
public class PointList {
	
	private Point[] items;
	public int size;
	
	public PointList (int size) {
		items = new Point[size];
		this.size = 0;
	}
	
	public void add(Point point) {
		size++;
		if (size > items.length) {
			Point[] oldItems = new Point[items.length];
			System.arraycopy(items, 0, oldItems, 0, items.length);
			items = new Point[size];
			System.arraycopy(oldItems, 0, items, 0, oldItems.length);			
		}
		items[size-1] = point;
	}

	public Point get(int index) {
		return items[index];
	}
	
	public void insert(Point point, int position) {
		size++;
				
		if (size > items.length) {
			Point[] oldItems = new Point[items.length];
			System.arraycopy(items, 0, oldItems, 0, items.length);
			items = new Point[size];
			System.arraycopy(oldItems, 0, items, 0, oldItems.length);			
		}
		
		Point[] tail = new Point[size-1-position];
		System.arraycopy(items, position, tail, 0, tail.length);
		items[position] = point;
		System.arraycopy(tail, 0, items, position+1, tail.length);
	}
	
	public void remove(int position) {
		Point[] tail = new Point[size-position-1];
		System.arraycopy(items, position+1, tail, 0, tail.length);
		System.arraycopy(tail, 0, items, position, tail.length);
		size--;
	}
	
}
