/*
 * A button drawn by hand at a fixed position from bitmaps instead of being laid out as a view. The
 * owner calls draw with its own canvas, passes touch-down coordinates to KeyDown, then calls
 * KeyUp, which fires performClick only if that press landed inside.
 */
package lanmeLio.namespace.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Button;

public class CustomButton extends Button{
	private Bitmap clickedIcon, icon, checkedIcon;
		private final float x;
		private final float y;
		private final float width;
		private final float height;
		private boolean Clicked = false;
		private final boolean Checked = false;
		private final boolean Visible = true;
		private final boolean SimpleClick = true;
		private boolean SimpleUI = false;
		/**
		 * Width and height come from icon, so icon must not be null; checkedIcon is only released
		 * by destroy.
		 */
		public CustomButton(Context context, float x, float y, Bitmap icon, Bitmap clickedIcon, Bitmap checkedIcon){
			super(context);
			this.x = x;
			this.y = y;
			this.width = icon.getWidth();
			this.height = icon.getHeight();
			this.icon = icon;
			this.clickedIcon = clickedIcon;
			this.checkedIcon = checkedIcon;
		}
		public CustomButton(Context context, float x, float y, Bitmap icon){
			super(context);
			this.x = x;
			this.y = y;
			this.width = icon.getWidth();
			this.height = icon.getHeight();
			this.icon = icon;
			SimpleUI = true;
		}
		
		public void draw(Canvas canvas, Paint pincel){
			if(SimpleUI){
				canvas.drawBitmap(icon, x, y, pincel);
			}else{
				if(!Clicked)
					canvas.drawBitmap(icon, x, y, pincel);
				else
					canvas.drawBitmap(clickedIcon, x, y, pincel);
			}
		}
		
		public void destroy(){
			if(icon != null){
				icon.recycle();
				icon = null;
			}
			if(clickedIcon != null){
				clickedIcon.recycle();
				clickedIcon = null;
			}
			if(checkedIcon != null){
				checkedIcon.recycle();
				checkedIcon = null;
			}
		}
		
		/**
		 * Each press overwrites the state, so a press outside clears an earlier hit.
		 */
		public boolean KeyDown(float x, float y){
			Clicked = IsOver(x,y);
			return Clicked; 
		}
		
		/**
		 * Visible and SimpleClick are final true, so only Clicked decides; firing resets it, so a
		 * second KeyUp returns false.
		 */
		public boolean KeyUp(){
			if(Visible && SimpleClick){
				if(Clicked){
					performClick();
					Clicked = false;
					return true;
				}
			}
			return false;
		}
		
		private boolean IsOver(float x, float y){
			// Bounds are strict: with x 10 and width 50 only 10 < x < 60 counts.
			if(x > this.x && x < this.x + width)
				if(y > this.y && y < this.y + height)
					return true;
			return false;
		}
}
