/*
 * Hosts a file-selection screen: it inflates a view binding, gives it to a FileSelectionPresenter,
 * and forwards search text and permission results to that presenter. The theme number and the
 * dark-mode flag together choose a FileSelection style. The search field sends its text for
 * filtering on every change. Permission results reach the presenter only on Android M and later,
 * and only when it is a FileSelectionPresenter.
 */
package audiorec.com.gui.recordings.fileSelection

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.widget.SearchView
import app.drawer.PresenterActivity
import app.ui.binding.FileSelectionBinding
import com.audioRec.R
import selection.FileSelectionPresenter

class FileSelectionActivity : PresenterActivity() {

    private lateinit var binding : FileSelectionBinding

    override fun showsHomeUp(): Boolean = false
    /**
     * Theme numbers 1 to 6 map to a light or dark style, and any other number gives 0; for
     * example, theme 3 with darkMode true gives AppTheme_Dark_Red_FileSelection.
     */
    override fun getThemeResId(theme: Int, darkMode: Boolean) = when(theme) {
        1 -> if (darkMode) R.style.AppTheme_Dark_FileSelection else R.style.AppTheme_FileSelection
        2 -> if (darkMode) R.style.AppTheme_Dark_Green_FileSelection else R.style.AppTheme_Green_FileSelection
        3 -> if (darkMode) R.style.AppTheme_Dark_Red_FileSelection else R.style.AppTheme_Red_FileSelection
        4 -> if (darkMode) R.style.AppTheme_Dark_Yellow_FileSelection else R.style.AppTheme_Yellow_FileSelection
        5 -> if (darkMode) R.style.AppTheme_Dark_Pink_FileSelection else R.style.AppTheme_Pink_FileSelection
        6 -> if (darkMode) R.style.AppTheme_Dark_Gray_FileSelection else R.style.AppTheme_Gray_FileSelection
        else -> 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = FileSelectionBinding.inflate(layoutInflater)

        presenter = FileSelectionPresenter(this, binding)

        setContentView(binding.root)

        // The binding is inflated before the presenter, which takes it, and onPreCreate runs only
        // after its root is the content view.
        // Set after super.onCreate, so the presenter's onCreate is called here.
        presenter!!.onCreate(savedInstanceState)
        presenter!!.onPreCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)

        // The search item's action view must be a SearchView, or the cast below throws.
        menu.findItem(R.id.search).actionView.let {
            it as SearchView
            it.queryHint = getString(android.R.string.search_go)
            // The field starts expanded instead of collapsed to an icon.
            it.isIconifiedByDefault = false
            it.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning true marks a submit as handled, so nothing beyond the per-keystroke
                // filtering happens on submit.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                // A null query is passed on as "", so clearing the field filters with an empty
                // string. Filtering is skipped if the presenter is not a FileSelectionPresenter.
                override fun onQueryTextChange(newText: String?): Boolean {
                    (presenter as? FileSelectionPresenter)?.filterRecordings(newText ?: "")
                    return true
                }
            })
        }

        // Returning true lets the inflated menu be shown.
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The base class handles the result first; the presenter then gets only the request code
        // and grant results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            (presenter as? FileSelectionPresenter)?.onRequestPermissionsResult(requestCode, grantResults)
    }
}
