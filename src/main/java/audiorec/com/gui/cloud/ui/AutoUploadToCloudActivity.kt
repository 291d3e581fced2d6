/*
 * Opens a settings screen for the one cloud provider picked by the "cloud_id" int extra, and
 * closes at once when CloudProvidersApi finds no provider for that id. onCreate sets the layout
 * before setupCloud, because the chosen settings fragment is put into R.id.root_layout. The
 * provider's name becomes the action bar title, and the activity's own extras become the
 * fragment's arguments.
 */
package audiorec.com.gui.cloud.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.cloud.CloudProvidersApi
import com.audioRec.R
import app.drawer.PresenterActivity
import app.cloud.drive.DriveSettingsFragment
import app.cloud.dropbox.DropBoxSettingsFragment

class AutoUploadToCloudActivity : PresenterActivity() {

    private fun setupCloud() {
        // A missing extra gives -1, which still goes to the lookup; the activity finishes only if
        // the lookup returns null.
        val providerId = intent.getIntExtra("cloud_id", -1)

        val provider = CloudProvidersApi.getProviderById(providerId)
        if (provider == null) {
            finish()
            return
        }

        supportActionBar?.title = provider.name
        showCloudFragment(provider.providerId)
    }

    private fun showCloudFragment(providerId: Int) {
        val fragment: Fragment

        when (providerId) {
            // Id 0 picks the Dropbox fragment. Any id that is neither 0 nor
            // DRIVE_CLOUD_PROVIDER_ID returns without adding a fragment, so the activity stays
            // open with an empty layout.
            0 -> fragment = DropBoxSettingsFragment()
            CloudProvidersApi.DRIVE_CLOUD_PROVIDER_ID -> fragment = DriveSettingsFragment()
            else -> return
        }
        fragment.arguments = intent.extras

        // The tag joins "cloud_fragment" with the id, for example "cloud_fragment0". Replace swaps
        // out whatever fragment already sits in root_layout.
        supportFragmentManager.beginTransaction()
                .replace(R.id.root_layout, fragment, "cloud_fragment$providerId")
                .commit()
    }

    override fun showsHomeUp(): Boolean {
        return true
    }

    /**
     * Theme numbers 1 to 6 each map to a light or dark style, and any other number returns 0.
     */
    override fun getThemeResId(theme: Int, isDarkTheme: Boolean): Int {
        return when (theme) {
            1 -> if (isDarkTheme) R.style.AppTheme_Dark else R.style.AppTheme
            2 -> if (isDarkTheme) R.style.AppTheme_Dark_Green else R.style.AppTheme_Green
            3 -> if (isDarkTheme) R.style.AppTheme_Dark_Red else R.style.AppTheme_Red
            4 -> if (isDarkTheme) R.style.AppTheme_Dark_Yellow else R.style.AppTheme_Yellow
            5 -> if (isDarkTheme) R.style.AppTheme_Dark_Pink else R.style.AppTheme_Pink
            6 -> if (isDarkTheme) R.style.AppTheme_Dark_Gray else R.style.AppTheme_Gray
            else -> 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_config)

        setupCloud()
    }
}
