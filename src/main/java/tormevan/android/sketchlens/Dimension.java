/*
 * Finds the largest rectangle with the given height-to-width ratio (1.58 by default) that fits the
 * given size, centered along the leftover axis.
 */
package tormevan.android.sketchlens;

public class Dimension{
	float posX;
	float posY;
	float width;
	float height;
	
	public static Dimension getOptimalDimension(int width, int height){
		float ratio = 1.58f;
		return getOptimalDimension(width, height, ratio);
	}
	
	public static Dimension getOptimalDimension(int width, int height, float ratio){
		
		Dimension d = new Dimension();
		
		
		float currentRatio = ((float)height/(float)width);
		
		// For 1000 by 2000, the ratio 2.0 exceeds 1.58, giving 1000 by 1580 at posY 210.
		if(currentRatio > ratio){
			d.width = width;
			d.height = width * ratio;
			d.posX = 0;
			d.posY = (height - d.height) / 2;
		}else{
			d.height = height;
			d.width = height / ratio;
			d.posX = (width - d.width) / 2;
			d.posY = 0;
		}
		
		return d;
	}

}
