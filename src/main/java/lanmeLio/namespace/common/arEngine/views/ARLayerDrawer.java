/*
 * Runs a background render loop on a SurfaceView. After start(), each pass clears the surface.
 * When layers are enabled, calibration is off and an orientation is available, it rotates the
 * canvas about the screen centre and paints each added layer in list order. pause() stops the loop
 * and waits for the thread, and resume() starts a new one, but only once start() has run.
 * destroy() hands cleanup to every layer and then drops the list.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

public class ARLayerDrawer extends SurfaceView implements Runnable {

	private Thread thread = null; 
	private boolean isStarted = false;
	/**
	 * Volatile because the render thread reads it while pause() and resume() write it from the
	 * caller's thread.
	 */
	private volatile boolean isResumed = false;
	private boolean drawLayersEnabled = false;
	
	
    private final SurfaceHolder holder; 
	private List<ARLayer> layers = new ArrayList<ARLayer>();
    private final OrientationEngine engine = OrientationEngine.GetInstance();
    
    
    
    public ARLayerDrawer(Context context) {
		super(context); 
		holder = getHolder();
	}
	
	  public void run()
      { 
		  try{
			  // The loop runs until pause() clears isResumed. If the surface is not valid
			  // yet, it retries at once without drawing.
			  while( isResumed ) 
	          { 
				if (!holder.getSurface().isValid()) 
	            	continue; 
	             
	            Canvas canvas = holder.lockCanvas();
	            drawOnCanvas(canvas);
	            holder.unlockCanvasAndPost(canvas);
	          }
		  }catch (Exception e){
			  Log.e("Error on ARLayerDrawer.run: ",e);
		  }
      } 
	       
	  private void drawOnCanvas(Canvas canvas){ 
		  // Clears to fully transparent pixels so nothing from the previous frame stays under this
		  // one.
		  canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		  
		  if(drawLayersEnabled && !OrientationEngine.IsOnCalibrateMode && engine.getOrientation() != null){
			  // The angle is minus the gliding heading plus the screen orientation, so a heading
			  // of 30 with orientation 90 rotates the canvas by 60 degrees about the centre.
			  canvas.rotate(-(float)engine.getOrientation().GetFinalGliding()+Metrics.SettedScreenOrientation, Metrics.CenterX, Metrics.CenterY);
			  
			  // Layers are painted in index order, so later ones land on top.
			  for(int i = 0; i < layers.size(); i++){
				  layers.get(i).drawOnCanvas(canvas);
			  }
		}
	 }
	
	  public void start(){
		  if(!isStarted){
			  isStarted = true;
			  resume();
		  }
	  }
	  
	  public void resume(){
		  if(isStarted){
			  isResumed = true; 
		      // A new Thread is built on each resume because a finished Thread cannot be started
		      // again.
		      thread = new Thread(this); 
		      thread.start();
		  }
	  }
	  
	  public void pause(){ 
		  isResumed = false;
		  if(thread != null){
			  try {
				  // Waits for the loop to exit, so no frame is drawn after pause() returns.
				  thread.join(); 
			  } catch (InterruptedException e) {}
		  }
		  
		  thread = null;
	  }
	  
	  public void destroy(){
		  if(layers != null){
			  for(int i = 0; i < layers.size(); i++){
				  layers.get(i).destroy();
			  }
			  
			  layers.clear();
			  // With the list set to null, a second destroy() skips cleanup through the null
			  // check.
			  layers = null;
		  }
	  }

	  
	  
	  public void addLayer(ARLayer layer){
		  if(layer!=null){
			  layers.add(layer);
		  }
	  }
	  /**
	   * The index follows List.add rules, and a value outside 0..size throws
	   * IndexOutOfBoundsException.
	   */
	  public void addLayer(ARLayer layer, int index){
		  if(layer!=null){
			  layers.add(index, layer);
		  }
	  }
	
	  
	public boolean isDrawLayersEnabled() {
		return drawLayersEnabled;
	}
	public void setDrawLayersEnabled(boolean drawLayersEnabled) {
		this.drawLayersEnabled = drawLayersEnabled;
	}
  
	
}
