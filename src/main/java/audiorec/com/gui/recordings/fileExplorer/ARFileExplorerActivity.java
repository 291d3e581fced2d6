/*
 * Hosts a FileExplorerFragment in fragment_container and hands it the launching intent's extras as
 * its arguments. The up item finishes the activity, themes are looked up by numeric id, and a
 * screen view is reported on every start.
 */
package audiorec.com.gui.recordings.fileExplorer;

import app.audio.Analytics;
import app.drawer.PresenterActivity;
import filebrowser.FileExplorerFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.audioRec.R;

public class ARFileExplorerActivity extends PresenterActivity {

    @Override
    public boolean showsHomeUp() {
        return true;
    }


    @Override
    public int getThemeResId(int themeID, boolean isDark) {
        // Ids 1 to 6 select a colour theme, using its dark variant when isDark
        // is true. Any other id, including 0, returns 0.
        switch (themeID) {
	        default: return 0;
            case 1: return isDark ? R.style.AppTheme_Dark : R.style.AppTheme;
            case 2: return isDark ? R.style.AppTheme_Dark_Green : R.style.AppTheme_Green;
            case 3: return isDark ? R.style.AppTheme_Dark_Red : R.style.AppTheme_Red;
            case 4: return isDark ? R.style.AppTheme_Dark_Yellow : R.style.AppTheme_Yellow;
            case 5: return isDark ? R.style.AppTheme_Dark_Pink : R.style.AppTheme_Pink;
            case 6: return isDark ? R.style.AppTheme_Dark_Gray : R.style.AppTheme_Gray;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer_activity);

        // Nothing is added when the layout lacks the container. When state is being restored, the
        // fragment manager brings back the existing fragment, so adding a new one would duplicate
        // it.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }

            Fragment f = new FileExplorerFragment();
            f.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on up, yet still returns whatever the superclass reports for the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen from the background counts as another
		// view.
		Analytics.trackScreen("ARFileExplorerActivity");
	}
}
