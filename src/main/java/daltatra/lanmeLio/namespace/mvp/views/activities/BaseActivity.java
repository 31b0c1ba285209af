/*
 * Forwards the activity lifecycle to an optional presenter: onCreate, onResume and onPause reach
 * it after the framework step, and onDestroy reaches it before that step. A subclass hands its
 * presenter in through initializePresenter, and the null checks let screens without one run as
 * plain activities.
 */
package daltatra.lanmeLio.namespace.mvp.views.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import daltatra.lanmeLio.namespace.interfaces.presenters.BasePresenter;
import daltatra.lanmeLio.namespace.interfaces.views.IBaseActivity;

/**
 * Base of the app's screens. The lifecycle methods are public, as IBaseActivity requires, and
 * each one is forwarded to the presenter when a subclass has set one (before super.onCreate).
 */
public abstract class BaseActivity extends AppCompatActivity implements IBaseActivity {

    /**
     * May stay null: screens without a presenter only get the plain activity behaviour.
     */
    protected BasePresenter presenter;

    @Override
    public void initializePresenter(BasePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because this comes after super.onCreate, a subclass that calls super first sees
        // presenter.onCreate run before the rest of its own onCreate, such as setContentView.
        if (presenter != null)
            presenter.onCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null)
            presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null)
            presenter.onPause();
    }

    @Override
    public void onDestroy() {
        // The presenter is closed first, while the activity is still whole.
        if (presenter != null)
            presenter.onDestroy();
        super.onDestroy();
    }
}
