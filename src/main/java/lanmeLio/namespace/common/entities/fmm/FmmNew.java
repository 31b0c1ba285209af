/*
 * Plain data holder for a news entry with id, link, description and text.
 */
package lanmeLio.namespace.common.entities.fmm;

public class FmmNew
{
    public int    Id;
    public String Link;
    public String Description;
    public String Text;
}
