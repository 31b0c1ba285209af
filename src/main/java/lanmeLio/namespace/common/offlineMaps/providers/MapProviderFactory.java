/*
 * Offers the map sources by name. GetAvailableMaps builds a map of names to display labels for a
 * location, and createMap turns a name into a provider. Every key GetAvailableMaps can return is a
 * case in createMap, so a chosen key can be passed straight back. The three Spain sources appear
 * only when the location falls inside SpainMapProvider.Area.
 */
package lanmeLio.namespace.common.offlineMaps.providers;

import android.os.Handler;

import java.util.HashMap;

import lanmeLio.namespace.common.offlineMaps.providers.BingMaps.BingMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.BingMaps.BingSatelliteMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps.GoogleChinaMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps.GoogleChinaSatelliteMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps.GoogleChinaTerrainMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps.GoogleMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps.GoogleMapTerrainProvider;
import lanmeLio.namespace.common.offlineMaps.providers.OpenStreetMap.OpenCycleMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.OpenStreetMap.OpenStreetMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.OtherMaps.WikiMapiaMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.SpainMaps.SpainMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.SpainMaps.SpainMnt25MapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.SpainMaps.SpainOrtophotoMapProvider;

/**
 * Factory that lists the maps available at a location
 * and creates the IMapProvider instance for a given name
 */
public class MapProviderFactory{
	
	/**
	 * A HashMap keeps no order, so the list comes back in no set order.
	 */
	public static HashMap<String, String> GetAvailableMaps(double latitude, double longitude){
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put("BingMapProvider", "Bing Maps");
		maps.put("BingSatelliteMapProvider", "Bing Maps Aerial");
		maps.put("GoogleMapProvider", "Google Maps");
		maps.put("GoogleMapTerrainProvider", "Google Maps Terrain");
		maps.put("GoogleChinaSatelliteMapProvider", "Google China Maps Satellite");
		maps.put("GoogleChinaMapProvider", "Google China Maps");
		maps.put("GoogleChinaTerrainMapProvider", "Google China Maps Terrain");
		maps.put("OpenStreetMapProvider", "OpenStreetMap");
		maps.put("OpenCycleMapProvider", "OpenStreetMap Cycle Map");
		maps.put("WikiMapiaMapProvider", "WikiMapia");

        // Shifts latitude by 90 and longitude by 180 so both are non-negative, then tests Area
        // with longitude as x and latitude as y in that shifted space; for example 40, -3 becomes
        // x 177, y 130.
        float lat = (float)(latitude + 90.0), lng = (float)(longitude + 180.0);
		if (SpainMapProvider.Area.contains(lng, lat)) {
            maps.put("SpainMapProvider", "SIGPAC (Spain)");
            maps.put("SpainOrtophotoMapProvider", "SIGPAC Satellite (Spain)");
            maps.put("SpainMnt25MapProvider", "SIGPAC 1/25.000 (Spain)");
		}
		return maps;
	}
	
	/**
	 * Every provider gets the same quality and handler; a name matching no case returns null.
	 */
	public static IMapProvider createMap(String name, IMapProvider.ZoomQuality quality, Handler handler){
		switch(name){
		
				//BING MAPS
			case "BingMapProvider": return new BingMapProvider(quality, handler);
			case "BingSatelliteMapProvider": return new BingSatelliteMapProvider(quality, handler);
				
				//GOOGLE MAPS
			case "GoogleMapProvider": return new GoogleMapProvider(quality, handler);
			case "GoogleMapTerrainProvider": return new GoogleMapTerrainProvider(quality, handler);
			
				//GOOGLE CHINA MAPS	
			case "GoogleChinaSatelliteMapProvider": return new GoogleChinaSatelliteMapProvider(quality, handler);
			case "GoogleChinaMapProvider": return new GoogleChinaMapProvider(quality, handler);
			case "GoogleChinaTerrainMapProvider": return new GoogleChinaTerrainMapProvider(quality, handler);
				
				//Open Street Map
			case "OpenStreetMapProvider": return new OpenStreetMapProvider(quality, handler);
            case "OpenCycleMapProvider": return new OpenCycleMapProvider(quality, handler);
            case "WikiMapiaMapProvider" : return new WikiMapiaMapProvider(quality, handler);

				//SPAIN MAPS
			case "SpainMapProvider": return new SpainMapProvider(quality, handler);
			case "SpainOrtophotoMapProvider": return new SpainOrtophotoMapProvider(quality, handler);
            case "SpainMnt25MapProvider" : return new SpainMnt25MapProvider(quality, handler);
		}
		return null;
	}
	
}
