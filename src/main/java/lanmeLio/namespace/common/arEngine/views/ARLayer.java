/*
 * Contract for anything the drawer paints each frame and later releases.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.graphics.Canvas;

public interface ARLayer {

	public void drawOnCanvas(Canvas canvas);
	public void destroy();
	
}
