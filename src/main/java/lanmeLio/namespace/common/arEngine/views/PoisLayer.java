/*
 * Draws every point in the engine's targeted list, passing each the shared stroke paint three
 * density units wide. Nothing is drawn when the list is null, and the layer holds nothing to
 * release on destroy.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.graphics.Canvas;
import android.graphics.Paint;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.util.Metrics;

public class PoisLayer implements ARLayer {
	
	private final Paint pincelLine;
	
	
	public PoisLayer() {
		pincelLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	    pincelLine.setStrokeWidth(Metrics.Density*3);
	    pincelLine.setStyle(Paint.Style.STROKE);
	}
	
	
	
	public void drawOnCanvas(Canvas canvas) {

		if(ArEngine.TargetedPoints != null){
			for(ArPointOfInterest poi : ArEngine.TargetedPoints){
				poi.onDraw(canvas, pincelLine);
			}
		}
	}

	public void destroy() {

	}

}
