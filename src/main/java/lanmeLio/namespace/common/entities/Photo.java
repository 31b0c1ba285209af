/*
 * Photo record with a path, id, relation type and description plus a mutable Uploaded flag,
 * written to and read from JSON under matching key names.
 */
package lanmeLio.namespace.common.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo
{
	public Photo(String path, String id, String relationType, String description)
	{
		this.Path = path;
		this.RelationType = relationType;
		this.Id = id;
		this.Description = description;
		// New photos always start as not uploaded; only Import can set the flag from stored data.
		this.Uploaded = false;
	}

	public final String Path;
	public final String Id;
	public final String RelationType;
	public final String Description;
	public Boolean Uploaded;

	public static Photo Import(String str)
	{
		Photo p = null;
		JSONObject jo = null;
		try
		{
			jo = new JSONObject(str);
			p = new Photo(jo.getString("Path"), jo.getString("Id"), jo.getString("RelationType"), jo.getString("Description"));
			// Uploaded is optional: a record without it, or with a non-boolean value, still
			// imports with the flag false.
			try
			{
				p.Uploaded = jo.getBoolean("Uploaded");
			} catch (Exception e)
			{
				p.Uploaded = false;
			}

		} catch (JSONException e)
		{
		} catch (Exception e)
		{
		}
		// Stays null when the text cannot be parsed or any of the four required strings is
		// missing.
		return p;
	}

	public JSONObject Export()
	{

		try
		{
			JSONObject jo = new JSONObject();
			jo.put("Path", this.Path);
			jo.put("Id", this.Id);
			jo.put("RelationType", this.RelationType);
			jo.put("Description", this.Description);
			jo.put("Uploaded", this.Uploaded);
			return jo;
		} catch (Exception e)
		{
			return null;
		}
	}
}
