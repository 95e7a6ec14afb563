/*
 * Wraps an AWT Color so equality and hashing follow the wrapped color; two wrappers holding null
 * colors are equal and both hash to 0.
 */
package unnamed;

import java.awt.Color;

/* Wraps a Color. */

public class ColorWrapper {
	
	private Color color;

	public ColorWrapper(Color color) {
		this.color = color;
	}
	public Color getColor() {
		return color;
	}
	public boolean equals( Object o ) {
		
		if(color != null)
			return color.equals(((ColorWrapper)o).getColor());
		else
			return ((ColorWrapper)o).getColor() == null ? true : false;
	}

	public int hashCode() {
		return color == null ? 0 : color.hashCode();
	}

}
