package lanmeLio.namespace.common.offlineMaps.providers;

public interface IMapProvider {

    /**
     * Returns at once; results arrive as messages on the handler the provider was created with.
     */
    void ProvideMapImages(float latMin, float lngMin, float latMax, float lngMax, String mapType);

    void Stop();

    void Continue();

    boolean IsIdle();

    int GetProgress();

    String getCopyright();

    enum ZoomQuality {
        LOW,
        MEDIUM,
        HIGH
    }

}
