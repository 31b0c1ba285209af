/*
 * Immutable ascent record linking an id, a point id, a name and a millisecond value; it converts
 * to and from a flat JSON string with the same four keys, so Import reads exactly what Export
 * writes.
 */
package lanmeLio.namespace.common.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Ascent
{
	public final String Id;
	public final String PointId;
	public final String Name;
	public final long Milis;

	/**
	 * Each CharSequence is turned into a String with toString, so a null argument throws here.
	 */
	public Ascent(CharSequence id, CharSequence pointId, CharSequence name, long milis)
	{
		this.Id = id.toString();
		this.PointId = pointId.toString();
		this.Name = name.toString();
		this.Milis = milis;
	}

	public String Export()
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("Id", this.Id);
			jo.put("PointId", this.PointId);
			jo.put("Name", this.Name);
			jo.put("Milis", this.Milis);
			return jo.toString();
		} catch (JSONException e)
		{
			return null;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Every key is required: a missing key, a non-numeric Milis or unparsable text returns null
	 * instead of throwing.
	 */
	public static Ascent Import(String str)
	{
		try
		{
			JSONObject jo = new JSONObject(str);
			final String id = jo.getString("Id");
			final String pointId = jo.getString("PointId");
			final String name = jo.getString("Name");
			final long milis = jo.getLong("Milis");
			return new Ascent(id, pointId, name, milis);
		} catch (JSONException e)
		{
			return null;
		} catch (Exception e)
		{
			return null;
		}
	}
}
