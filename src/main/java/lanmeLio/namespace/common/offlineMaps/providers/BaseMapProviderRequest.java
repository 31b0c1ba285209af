/*
 * Base tile request holding grid X/Y, zoom and map type, plus a random UUID key that identifies it
 * in the provider's queue and in handler messages.
 */
package lanmeLio.namespace.common.offlineMaps.providers;

import java.util.UUID;

public abstract class BaseMapProviderRequest implements IBaseMapProviderRequest {

    /*
    * Fields
    * */

    private final String MapType;

    protected final int Zoom;

    protected int X;
    protected int Y;

    private final String Key = UUID.randomUUID().toString();


    /*
    * Constructor
    * */

    protected BaseMapProviderRequest(int x, int y, int zoom, String mapType){
        X = x;
        Y = y;

        Zoom = zoom;
        MapType = mapType;
    }


    //GETTERS
    @Override
    public String getKey(){
        return Key;
    }

    @Override
    public int getZoom(){
        return Zoom;
    }

    @Override
    public String getMapType() {
        return MapType;
    }

    @Override
    public int getX(){
        return X;
    }

    @Override
    public int getY(){
        return Y;
    }

    /**
     * Spreads tiles across servers: X=3, Y=5 and 4 servers give (3+10)%4 = 1.
     */
    protected int getServerNum(int numberOfServers){
        return (X + (2 * Y)) % numberOfServers;
    }
}
