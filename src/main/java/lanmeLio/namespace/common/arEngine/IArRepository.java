/*
 * Supplies the items of type T that apply around a given location.
 */
package lanmeLio.namespace.common.arEngine;

import android.location.Location;

import java.util.List;

public interface IArRepository<T> {

    public List<T> getItems(Location location);
}
