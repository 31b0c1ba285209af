/*
 * Paints, each frame, the point currently in the scope and the user's selected point. The scoped
 * point gets a cached bitmap and a red-backed name legend, plus a rule from RuleDrawer once the
 * same point has stayed scoped for over 1150 ms. The selected point, when on screen, gets its own
 * cached bitmap and a blue legend with its name and distance. When it is off screen, a blinking
 * arrow on a circle around the centre points toward it. The draw also publishes
 * Metrics.ScopeX/ScopeY and always ends with RuleDrawer.onDraw.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;

import java.util.Locale;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

public class OnScopeLayer implements ARLayer {
	
	private final Paint bckpincel;
	private final Paint pincelText;
	private final Paint pincelLine;
	private Bitmap onScopeSummitScaledBmp;
	private Bitmap selectedSummitScaledBmp;
	private Bitmap scaledBitmap;
	private long _onScopeSummitMilis;
    private String lastOnScopeSummit = "";
    private String lastSelectedSummit = "";
    private final int distanceTextKey;
    private boolean blink = false;
	private long lastBlinkMilis = 0;
	private final Context context;
	
	
	public OnScopeLayer(Context context, int distanceTextKey){
		this.context = context;
		this.distanceTextKey = distanceTextKey;
		
		
		bckpincel = new Paint(Paint.ANTI_ALIAS_FLAG);
		bckpincel.setColor(Color.BLACK);
	    bckpincel.setStrokeWidth(Metrics.Density);
	    bckpincel.setStyle(Paint.Style.FILL_AND_STROKE);

	    pincelText = new Paint(Paint.ANTI_ALIAS_FLAG);
		pincelText.setColor(Color.WHITE);
	    pincelText.setStrokeWidth(Metrics.Density);
	    pincelText.setStyle(Paint.Style.FILL_AND_STROKE);
		pincelText.setTextSize(UITools.TextSize);
	    
		pincelLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	    pincelLine.setStrokeWidth(Metrics.Density);
	    pincelLine.setStyle(Paint.Style.STROKE);
	    pincelLine.setColor(Color.WHITE);
	}
	

	  public void drawOnCanvas(Canvas canvas){
		  boolean drawRule = false;
		  
		  if(ArEngine.OnScopePoint != null){
			  if(lastOnScopeSummit.equals(ArEngine.OnScopePoint.Id)){
				  // The timer starts on the first frame whose id differs from lastOnScopeSummit,
				  // and it keeps running only after a bitmap was drawn and the id saved. A point
				  // scoped at uptime 1000 gets its rule from the first frame past 2150.
				  if(SystemClock.uptimeMillis() - _onScopeSummitMilis > 1150){drawRule = true;}
			  }else{
				  _onScopeSummitMilis = SystemClock.uptimeMillis();
			  }
		  }else{
			  _onScopeSummitMilis = 0;
		  }
		  
		  // Reset to -1 each frame so stale coordinates never linger. The scoped point fills them
		  // first, and an on-screen selected point then overwrites them.
		  Metrics.ScopeX = -1;
		  Metrics.ScopeY = -1;
		  
		  if(ArEngine.OnScopePoint != null){
			  try{
				  Metrics.ScopeX = (int)ArEngine.OnScopePoint.drawX;
				  Metrics.ScopeY = (int)ArEngine.OnScopePoint.drawY;
				  
				  //Paint to back the name of summit and charge the scaled bmp
				  bckpincel.setColor(Color.RED);

				  // The bitmap is kept across frames while the same id stays scoped; a new id
				  // recycles the old one and loads the next with argument 1.
				  if(this.onScopeSummitScaledBmp != null && !this.lastOnScopeSummit.equals(ArEngine.OnScopePoint.Id)){
					  this.onScopeSummitScaledBmp.recycle();
					  this.onScopeSummitScaledBmp = null;
					  this.lastOnScopeSummit = "";
				  }
				  if(this.onScopeSummitScaledBmp == null) {
					  this.onScopeSummitScaledBmp = ArEngine.OnScopePoint.GetScaledBitmap(1);
				  }
				  
				  // Type above 0 puts the bitmap's top half its zoomed size above drawY, and
				  // otherwise a full size above it. With size 40 and drawY 300 that gives 280 or
				  // 260.
				  float yZoomed = ArEngine.OnScopePoint.drawY - (ArEngine.OnScopePoint.Type > 0 ?
						  (ArEngine.OnScopePoint.GetZoomedSize() / 2) : ArEngine.OnScopePoint.GetZoomedSize());
				  if(this.onScopeSummitScaledBmp!=null){
					  canvas.drawBitmap(this.onScopeSummitScaledBmp, ArEngine.OnScopePoint.drawX-(ArEngine.OnScopePoint.GetZoomedSize() / 2), yZoomed, pincelText);
					  this.lastOnScopeSummit = ArEngine.OnScopePoint.Id;
				  }
				  
				  if(drawRule){RuleDrawer.drawRule(ArEngine.OnScopePoint.Id, 
						  			ArEngine.OnScopePoint.drawX, ArEngine.OnScopePoint.drawY, 
						  			ArEngine.OnScopePoint.distance, canvas);}
				  
				  UITools.drawTextLegend(ArEngine.OnScopePoint.GetName(), ArEngine.OnScopePoint.drawX, yZoomed, UITools.RectHeight*1.5f, canvas, pincelText, pincelLine, bckpincel);
			  }catch(Exception e){}
		  }else if(this.onScopeSummitScaledBmp != null){
			  this.onScopeSummitScaledBmp.recycle();
			  this.onScopeSummitScaledBmp = null;
			  this.lastOnScopeSummit = "";
		  }
		  
		  
		  //Si hay punto seleccionado lo dibujo.
    	  if(ArEngine.SelectedPoint != null){
    		  try{
    			  // The point counts as on screen only when drawX is at least 0 and drawY lies
    			  // strictly inside the height; otherwise the arrow branch runs.
    			  if(!(ArEngine.SelectedPoint.drawX>-1 && ArEngine.SelectedPoint.drawX < canvas.getWidth() 
    				  && ArEngine.SelectedPoint.drawY > 0 && ArEngine.SelectedPoint.drawY < canvas.getHeight())){
    				  
    				  // Components of the vector from the point back to the screen centre, used to
    				  // find the direction of the arrow.
    				  double hipocatetoAdyacente = (double)Metrics.CenterX - (double)ArEngine.SelectedPoint.drawX;
    				  double hipocatetoOpuesto = (double)Metrics.CenterY - (double)ArEngine.SelectedPoint.drawY;
    				  
    				  int angulo = 0;
    				  
    				  if(ArEngine.SelectedPoint.drawX > Metrics.CenterX){
    					  double hipotenusa = Math.sqrt( (hipocatetoAdyacente * hipocatetoAdyacente )
     							  						+ (hipocatetoOpuesto * hipocatetoOpuesto) );
    					  
    					  // Right of centre the angle is minus asin(dy/h). For centre (500,500)
    					  // and point (1500,-500): dx=-1000, dy=1000, giving -45, which means up
    					  // and to the right in canvas coordinates.
    					  angulo = -(int)Math.toDegrees( Math.asin(hipocatetoOpuesto / hipotenusa ) );
    				  }else{
    					  double hipotenusa = Math.sqrt( (hipocatetoAdyacente * hipocatetoAdyacente )
    							  						+ (hipocatetoOpuesto * hipocatetoOpuesto) );
    					  
    					  // Left of or level with centre the angle is asin(dy/h) - 180. A point
    					  // straight above gives 90 - 180 = -90, so the arrow sits above the
    					  // centre.
    					  angulo = (int)Math.toDegrees( Math.asin(hipocatetoOpuesto / hipotenusa ) ) - 180;
    				  }
    				  
    				  // draw arrow to show where is the location;
    				  if(blink){
    					  // The blink flag picks the blue or light blue image, scaled to a
    					  // RectHeight square, on every frame the arrow shows.
    					  this.scaledBitmap = Bitmap.createScaledBitmap(PoiBitmapsHelper.GetBlueBitmap(), (int)UITools.RectHeight, (int)UITools.RectHeight, false);
    				  }else{
    					  this.scaledBitmap = Bitmap.createScaledBitmap(PoiBitmapsHelper.GetLightBlueBitmap(), (int)UITools.RectHeight, (int)UITools.RectHeight, false);
    				  }
    		       	  Matrix matrix = new Matrix();
    		       	  // The arrow image is turned by angulo minus 90 degrees; createBitmap with
    		       	  // this matrix and filtering returns a new bitmap.
    		       	  matrix.setRotate(angulo-90, 15, 15);
    		        
    		       	  Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    		       	  
    		       	  // Placed on a circle of radius 3 × RectHeight around the centre, shifted
    		       	  // back by half RectHeight. With RectHeight 20 and angulo 0, x is CenterX +
    		       	  // 60 - 10.
    		       	  canvas.drawBitmap(rotatedBitmap, 
    		       			  (float)(Metrics.CenterX + ((Math.cos(Math.toRadians(angulo)) * (UITools.RectHeight*3) ) ) ) - UITools.RectHeight/2, 
    		       			  (float)(Metrics.CenterY + ((Math.sin(Math.toRadians(angulo)) * (UITools.RectHeight*3) ) ) ) - UITools.RectHeight/2,
    		       			  this.pincelText);
    		       	  
    		       	  // The scaled source is recycled right after use, since a new one is built on
    		       	  // the next frame.
    		       	  scaledBitmap.recycle();
    		       	  
    		       	  // Toggles at most every 500 ms, and only while the arrow is being drawn.
    		       	  if(SystemClock.uptimeMillis() - lastBlinkMilis > 500){
    		       		  blink = !blink;
    		       		  lastBlinkMilis = SystemClock.uptimeMillis();
    		       	  }
    			  }else{
    				  //Pongo en pantalla una referencia al punto destino.
    				  float yZoomed = ArEngine.SelectedPoint.drawY - (ArEngine.SelectedPoint.Type > 0 ? 
	   							    (ArEngine.SelectedPoint.GetZoomedSize() / 2) 
	   							    : ArEngine.SelectedPoint.GetZoomedSize());
    				  Metrics.ScopeX = (int)ArEngine.SelectedPoint.drawX;
    				  Metrics.ScopeY = (int)ArEngine.SelectedPoint.drawY;
    				  
    				  //Paint to back the name of summit and charge the scaled bmp
					  bckpincel.setColor(Color.BLUE);
					  
    				  
    				  if(this.selectedSummitScaledBmp != null && !this.lastSelectedSummit.equals(ArEngine.SelectedPoint.Id)){
    					  this.selectedSummitScaledBmp.recycle();
    					  this.selectedSummitScaledBmp = null;
    					  this.lastSelectedSummit = "";
    				  }
    				  if(this.selectedSummitScaledBmp == null) {
    					  // The selected point loads its bitmap with argument 2, cached under the
    					  // same id rule as the scoped point.
    					  this.selectedSummitScaledBmp = ArEngine.SelectedPoint.GetScaledBitmap(2);
    				  }
    				  
   				  
    				  if(this.selectedSummitScaledBmp!=null){
    					  canvas.drawBitmap(this.selectedSummitScaledBmp, ArEngine.SelectedPoint.drawX-(ArEngine.SelectedPoint.GetZoomedSize() / 2), yZoomed, pincelText);
    					  this.lastSelectedSummit = ArEngine.SelectedPoint.Id;
    				  }
				  
    				  // The legend has two lines, the name and a string resource holding the
    				  // distance with three decimals in the default locale, e.g. "1.234" or
    				  // "1,234".
    				  UITools.drawTextLegend(ArEngine.SelectedPoint.GetName()+"\n" + context.getString(distanceTextKey,
    		  												String.format(Locale.getDefault(),"%.3f", ArEngine.SelectedPoint.distance) ), 
    								  					   ArEngine.SelectedPoint.drawX,
    								  					   yZoomed,
    								  					   UITools.RectHeight*1.5f, canvas, pincelText, pincelLine, bckpincel);
    			  }
    		  }catch (Exception e){}
    	  }else{
    		  // With no selection, the bitmaps are freed and the id forgotten, so the next
    		  // selection loads fresh.
    		  this.clearSelectedPoiBitmaps();
    		  this.lastSelectedSummit = "";
    	  }
    	  // Runs every frame, whether or not any point is scoped or selected.
    	  RuleDrawer.onDraw(canvas);
    	  
	  }

	@Override 	public void destroy(){
		if(this.onScopeSummitScaledBmp != null){
			this.onScopeSummitScaledBmp.recycle();
			this.onScopeSummitScaledBmp = null;
		}
		this.clearSelectedPoiBitmaps();
	}
	
	/**
	 * Frees the selected point's bitmap and the arrow bitmap, nulling each so later checks see
	 * nothing to free.
	 */
	private void clearSelectedPoiBitmaps(){
		if(this.selectedSummitScaledBmp != null){
			this.selectedSummitScaledBmp.recycle();
			this.selectedSummitScaledBmp = null;
		}
		if(this.scaledBitmap != null){
			this.scaledBitmap.recycle();
			this.scaledBitmap = null;
		}
	}
}
