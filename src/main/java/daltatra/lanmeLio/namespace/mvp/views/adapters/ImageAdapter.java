/*
 * Supplies cells that each show one image from an array of paths, loading each picture through an
 * ImageLoader tied to the owning RouteImagesActivity. Cells are recycled through a ViewHolder kept
 * in each cell's tag. A tap on any cell is handed back to the activity's ShowConfirmDelete along
 * with the tapped cell.
 */
package daltatra.lanmeLio.namespace.mvp.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import lanmeLio.namespace.common.util.image.ImageLoader;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.RouteImagesActivity;

public class ImageAdapter extends BaseAdapter {
    private final RouteImagesActivity activity;
    private final String[] data;
    /**
     * Static, so every adapter shares it and each new instance's constructor overwrites it.
     */
    private static LayoutInflater inflater = null;
    /**
     * Public, so code outside the adapter can reach the same loader.
     */
    public final ImageLoader imageLoader;

    public ImageAdapter(final RouteImagesActivity activity, final String[] data) {
        this.activity = activity;
        this.data = data;
        ImageAdapter.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.imageLoader = new ImageLoader(this.activity);
    }

    
    public int getCount() {
        // The count is the array length: an empty array gives no cells, and a null array throws
        // here.
        return this.data.length;
    }

    
    public Object getItem(final int position) {
        // Returns the position itself, not the path at that position.
        return position;
    }

    
    public long getItemId(final int position) {
        return position;
    }

    
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means the layout parameters declared on the layout's
            // root are not applied.
            convertView = ImageAdapter.inflater.inflate(R.layout.photo, null);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Path and tag are reset on every bind, so recycled cells carry the path they now show.
        holder.path = this.data[position];
        holder.image.setTag(this.data[position]);
        this.imageLoader.DisplayImage(this.data[position], this.activity, holder.image);

        // A fresh listener is set on each bind. The view it passes to ShowConfirmDelete is the
        // cell root, whose tag is the ViewHolder holding the current path.
        convertView.setOnClickListener(new ElementOnClick());
        return convertView;
    }

    public static class ViewHolder {
        public ImageView image;
        public String path;
    }

    private class ElementOnClick implements View.OnClickListener {

        
        public void onClick(final View v) {
            ImageAdapter.this.activity.ShowConfirmDelete(v);
        }
        
    }
}
