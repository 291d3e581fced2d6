package audiorec.com.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.f;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.audio.Analytics;
import recording.AnalyticsEvent;
import audiorec.com.audioreccommons.data.items.SpinnerItem;
import preferences.AppPreferences;
import audiorec.com.gui.adapters.SpinnerItemAdapter;
import audiorec.com.gui.cloud.DropboxFragment;
import audiorec.com.gui.cloud.GoogleDriveFragment;

import com.audioRec.R;

import java.lang.reflect.InvocationTargetException;

public class CloudConfigActivity extends f {

    private static final String TAG = "CloudConfigActivity";
    /**
     * The array position is the spinner position. The id is what is stored under
     * CLOUD_SELECTED_PROVIDER_KEY and, as a string, the fragment tag. Changing an id makes a
     * stored choice fall back to the first entry.
     */
    private static SpinnerItem<Integer, Class<? extends Fragment>>[] providers = new SpinnerItem[]{
            new SpinnerItem<>(0, R.string.dropbox, DropboxFragment.class),
            new SpinnerItem<>(1, R.string.google_drive, GoogleDriveFragment.class)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_config);

        initViews(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request codes 11 and 12 reach a child fragment, looked up under tag "1", which is
        // the tag given to the provider with id 1. With no such fragment, the result only goes to
        // super.
        if (requestCode == 11 || requestCode == 12) {

            Fragment childFragment = e().a("1");
            if (childFragment != null) {
                childFragment.a(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bindig views
     *
     * @param savedInstanceState
     */
    private void initViews(Bundle savedInstanceState) {

        // change the default action bar to the customized one
        Toolbar toolbar = (Toolbar) findViewById(R.id.acb_toolbar);
        a(toolbar);

        android.support.v7.app.a actionBar = f();

        actionBar.b(true);
        actionBar.d(true);
        actionBar.c(false);

        Spinner spinner = (Spinner) findViewById(R.id.acb_spinner);
        spinner.setAdapter(new SpinnerItemAdapter(this, providers));
        int index = indexOfProvider(AppPreferences.getInstance().getInt("CLOUD_SELECTED_PROVIDER_KEY", 0));
        spinner.setSelection(index);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerItem<Integer, Class<? extends Fragment>> item = (SpinnerItem<Integer, Class<? extends Fragment>>) parent.getAdapter().getItem(position);
                if (item != null) {
                    // The id is stored before the fragment is shown, so the next launch selects
                    // the same provider.
                    AppPreferences.getInstance().putInt("CLOUD_SELECTED_PROVIDER_KEY", item.getId());
                    showFragment(item.getValue(), "" + item.getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A restored activity gets its fragment back under the same tag, so this call and the
        // selection listener's first call add none. On a fresh start, showing it is left to the
        // selection listener.
        if (savedInstanceState != null) {

            showFragment(providers[index].getValue(), "" + providers[index].getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen("CloudConfigActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Fragment classes in providers need a public no-argument constructor. Any reflection failure
     * is only printed and logged, and content stays null. A fragment already shown under the tag
     * is kept and no other is added.
     */
    private void showFragment(Class<? extends Fragment> newMainContent, String tag) {

        if (e().a(tag) != null) {
            return;
        }

        // create a new instance from the class passed
        Fragment content = null;
        try {
            content = (Fragment) newMainContent.getConstructor().newInstance(null);

        } catch (NoSuchMethodException e) {

            e.printStackTrace();
        } catch (InvocationTargetException e) {

            e.printStackTrace();
        } catch (InstantiationException e) {

            e.printStackTrace();
        } catch (IllegalAccessException e) {

            e.printStackTrace();
        }

        if (content == null) {

            Log.e(TAG, "WTF? cannot use reflections?");
            Analytics.logEvent(new AnalyticsEvent("error", "critical", "cannot_use_reflections"));
        }

        // get intent extra from the called activity
        Intent args = getIntent();
        // Whatever extras started this activity are handed to every provider fragment unchanged.
        Bundle extras = args.getExtras();

        // and pass them to the fragment
        content.g(extras);

        // Insert the fragment
        e().a().a(R.id.root_layout, content, tag).b();
    }

    /**
     * Maps a stored provider id to its array position. An unknown id gives 0, so the first
     * provider is the default.
     */
    private int indexOfProvider(int spinnerItemId) {

        int i = 0;
        for (i = 0; i < providers.length; i++) {

            if (providers[i].getId() == spinnerItemId) {

                return i;
            }
        }

        return 0;
    }
}
