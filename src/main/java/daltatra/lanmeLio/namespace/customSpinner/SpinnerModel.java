/*
 * Holds the strings for one spinner row: a title, a subtitle, and a drawable name without its file
 * extension, which SpinnerAdapter turns into a resource id. All three start empty rather than
 * null.
 */
package daltatra.lanmeLio.namespace.customSpinner;

public class SpinnerModel 
{
 
    private String Name="";
    private String Image="";
    private String Desc="";
    
	/*********** Set Methods ******************/
 
    public void setName(String name)
    {
        Name = name;
    }
    public void setImage(String ImageNameWithNoExtension)
    {
    	Image = ImageNameWithNoExtension;
    }
    public void setDesc(String desc)
    {
    	Desc = desc;
    }
 
    /*********** Get Methods ****************/
 
    public String getName()
    {
        return Name;
    }
     public String getImage()
    {
        return Image;
    }
     public String getDesc()
    {
        return Desc;
    }
 
}
