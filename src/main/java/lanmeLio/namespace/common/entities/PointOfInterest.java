/*
 * Map point with an immutable id, name and numeric type, a mutable position and altitude, and
 * status flags. Identity rests on Id alone: equals and hashCode both use it, so two points with
 * the same Id match in sets and maps even when their coordinates differ. Export writes the fields
 * to JSON with a display label, and the string Import only parses before delegating to the
 * JSONObject Import.
 */
package lanmeLio.namespace.common.entities;

import org.json.JSONObject;

public class PointOfInterest
{
    public final String Id;
    public final String Name;
    public final int Type;
    
    public boolean IsNew = false;
    /**
     * Ascended is neither exported nor imported, so it is false after Import.
     */
    public boolean Ascended;
    public boolean IsSuggested = false;
    public boolean IsPublic = false;
    
    public double latitude;
    public double longitude;
    public int altitude;

    public PointOfInterest(CharSequence id, CharSequence name, double latitude,
                           double longitude, int altitude, int type) {
        this.Id = id.toString();
        this.Name = name.toString();
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.Type = type;
    }
    
    @Override
    public boolean equals(Object other) {
    	if (other == null || !(other instanceof PointOfInterest)) return false;
        return this.Id.equals(((PointOfInterest)other).Id);
    }
    @Override
    public int hashCode() {
        return this.Id.hashCode();
    }
    public String GetName()
    {
    	return this.Name + " ( " + this.altitude + "m )";
    }
    public JSONObject Export()
    {
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("Id", this.Id);
			jo.put("Name", this.Name);
			// value repeats the GetName label, e.g. name Peak and altitude 3404 give "Peak ( 3404m
			// )"; Import ignores this key.
			jo.put("value", this.Name + " ( " + this.altitude + "m )");
			jo.put("Latitude", this.latitude);
			jo.put("Longitude", this.longitude);			
			jo.put("Altitude", this.altitude);	
			jo.put("Type", this.Type);
			jo.put("IsNew", this.IsNew);
			jo.put("IsSuggested", this.IsSuggested);
			jo.put("IsPublic", this.IsPublic);
			return jo;
		} catch (Exception e)
		{
			return null;
		}
    }
    public static PointOfInterest Import(String jsonObject)
    {
    	try {
			return Import(new JSONObject(jsonObject));
		} catch (Exception e) 
		{
		}
    	return null;
    }
    
    public static PointOfInterest Import(JSONObject jo)
    {		    	
    	PointOfInterest p = null;
		try
		{
			p = new PointOfInterest(jo.getString("Id"), jo.getString("Name"), jo.getDouble("Latitude"), jo.getDouble("Longitude"), jo.getInt("Altitude"), jo.getInt("Type"));
			// The three flags are read together: if any one is missing or not boolean, all three
			// are reset to false, so IsNew true with IsSuggested absent ends with every flag
			// false.
			try
			{
				p.IsNew = jo.getBoolean("IsNew");
				p.IsSuggested = jo.getBoolean("IsSuggested");
				p.IsPublic = jo.getBoolean("IsPublic");
			}catch(Exception e)
			{
				p.IsPublic = p.IsSuggested = p.IsNew = false;
			}
		} catch (Exception e) {
			p = null;
		}
		return p;
    }
}
