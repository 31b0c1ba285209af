/*
 * Declares the lifecycle callbacks a view forwards to its presenter, plus sendGAEvent, which
 * records an analytics event from a category and an action.
 */
package daltatra.lanmeLio.namespace.interfaces.presenters;

/**
 * Interface de las funciones que ofrecerá el presenter para el acceso del view
 * 
 * <b>Metodos del ciclo de vida de la actividad/vista:</b>
 * <ul>
 * <li>{@link #onResume}</li>
 * <li>{@link #onCreate}</li>
 * <li>{@link #onDestroy}</li>
 * </ul>
 */
public interface BasePresenter {

	public void onResume();

	public void onPause();

	public void onCreate();

	public void onDestroy();

	public void sendGAEvent(String category, String action);

}
