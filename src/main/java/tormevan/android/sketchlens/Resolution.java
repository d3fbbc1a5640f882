package tormevan.android.sketchlens;

/**
 * Resolution class
 * 
 * automatically converts the given width and height to width smaller than height
 */
public class Resolution
{
	int width, height;
	double ratio;

	/**
	 * Plain constructor
	 * 
	 * @param width
	 *	Screen width
	 * @param height
	 *	Screen height
	 */
	public Resolution (int width, int height)
	{
		this.width = Math.min (width, height);
		this.height = Math.max (width, height);

		// Ratio is always at least 1; 1080x1920 in either order gives 1.78. A zero side yields
		// Infinity or NaN, never an exception.
		ratio = (double) this.height / this.width;
	}

	/**
	 * Set the resolution (same convert as in the constructor)
	 * 
	 * @param width
	 *	Screen width
	 * @param height
	 *	Screen height
	 */
	public void set (int width, int height)
	{
		this.width = Math.min (width, height);
		this.height = Math.max (width, height);

		ratio = (double) this.height / this.width;
	}
	
	@Override
	public String toString ()
	{
		// The longer side prints first.
		return String.format ("%d*%d [%f]", height, width, ratio);
	}
}
