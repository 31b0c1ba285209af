/*
 * Draws two short grey horizontal ticks at the engine's floor height, one straddling the canvas's
 * left edge and one its right edge. Each tick reaches SegmentSize past the edge in both
 * directions. The layer holds no resources to release.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

public class FloorLayer implements ARLayer {
	
	private final Paint pincelFloor;
	
	
	
	public FloorLayer(){
		pincelFloor = new Paint(Paint.ANTI_ALIAS_FLAG);
		pincelFloor.setColor(Color.rgb(200, 200, 200));
	    pincelFloor.setStrokeWidth(Metrics.Density);
	    pincelFloor.setStyle(Paint.Style.STROKE);
	}
	

	  public void drawOnCanvas(Canvas canvas){
		  // With SegmentSize 20 the left tick spans x from -20 to 20, so half of it falls off
		  // screen.
		  canvas.drawLine(-UITools.SegmentSize, ArEngine.Floor, UITools.SegmentSize, ArEngine.Floor, pincelFloor);
		  canvas.drawLine(canvas.getWidth() - UITools.SegmentSize, ArEngine.Floor,
				  canvas.getWidth()+UITools.SegmentSize, ArEngine.Floor, pincelFloor);
	  }

	public void destroy() {}


}
