/*
 * Adapts a list of SpinnerModel entries to a spinner, building the closed selection and every
 * drop-down entry from the same spinner_rows layout. The constructor caches the activity's
 * LayoutInflater and the Resources used to find icons, and getCustomView fills each row with the
 * model's name, description and a drawable looked up by name.
 */
package daltatra.lanmeLio.namespace.customSpinner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import daltatra.lanmeLio.namespace.PublishRouteActivity;
import daltatra.lanmeLio.namespace.R;

public class SpinnerAdapter extends ArrayAdapter<SpinnerModel>{
 
    private final Activity activity;
    /**
     * The same list handed to the superclass, so a position indexes both alike.
     */
    private final ArrayList<SpinnerModel> data;
    private final Resources res;
    private final LayoutInflater inflater;
 
    public  SpinnerAdapter(PublishRouteActivity activitySpinner, int textViewResourceId, ArrayList<SpinnerModel> objects, Resources resLocal) 
    {
    	
        super(activitySpinner, textViewResourceId, objects);
        /********** Take passed values **********/
        activity = activitySpinner;
        data     = objects;
        res      = resLocal;
        inflater = (LayoutInflater) activity. getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    // Both the drop-down rows and the selected item use the same custom row view
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
    	return getCustomView(position, convertView, parent);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        return getCustomView(position, convertView, parent);
    }
 
    // Create a View to the row layout
    private View getCustomView(int position, View convertView, ViewGroup parent)
    {
    	
        // A new row is inflated on every call; passing parent with attachToRoot false applies the
        // parent's layout params without adding the row to it.
        View row = inflater.inflate(R.layout.spinner_rows, parent, false);
        
        /***** Get each Model object from Arraylist ********/
        SpinnerModel rowModel = data.get(position);
 
      /****  Take TextView from spinner_rows.xml file  ****/
 
        TextView nameText= (TextView)row.findViewById(R.id.company);
        TextView sub      = (TextView)row.findViewById(R.id.sub);
 
        /***** Take image view reference from layout file ****/
 
        ImageView icon   =(ImageView)row.findViewById(R.id.image);
 
         // The icon is resolved by getIdentifier from the full package:drawable/name form, which
         // is why its type and package arguments are null; a name with no matching drawable yields
         // id 0.
         nameText.setText(rowModel.getName());
         sub.setText(rowModel.getDesc());
 
        /*** Resolve the drawable by its name ***/
         icon.setImageResource(res.getIdentifier("daltatra.lanmeLio.namespace:drawable/"+rowModel.getImage(),null,null));
 
        return row;
    }
}
