/*
 * Result holder whose News list starts empty and is never reassigned.
 */
package lanmeLio.namespace.common.entities.fmm;

import java.util.ArrayList;
import java.util.List;

public class FmmNewsTaskResult
{
	public final List<FmmNew> News;

    public FmmNewsTaskResult()
    {
        this.News = new ArrayList<>();
    }
}
