package app.recording.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import app.drawer.PresenterActivity
import app.ui.binding.SortOrderBinding
import com.audioRec.R

class SortOrderBottomSheet : FullHeightBottomSheet() {
    /**
     * Checked list row; -1 until onCreate computes it from the arguments.
     */
    private var sortIndex = -1
    private var _binding: SortOrderBinding? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // A missing argument gives -1, which falls to the else branch and checks row 2.
        val sort = args?.getInt("sort_key", -1) ?: -1

        // maps the sort order to its row in the list
        sortIndex = when (sort) {
            // Sort to row: 1→0, 3→1, 2 or unknown→2, 4→3, 5→4, 6→5; onItemClick must invert this
            // exactly.
            1 -> 0
            3 -> 1
            4 -> 3
            5 -> 4
            6 -> 5
            else -> 2
        }
    }

    private val binding: SortOrderBinding get() = _binding!!

    private fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // If the host is not a PresenterActivity with a SortOrderListener presenter, no sort is
        // sent, but dismiss() still runs.
        val listener = activity as? PresenterActivity
        val presenter = listener?.presenter as? SortOrderListener

        if (presenter != null) {
            // maps the list row back to its sort order
            val sort = when (position) {
                // Inverse of the onCreate mapping, e.g. row 3 gives sort 4, which maps back to row 3.
                0 -> 1
                1 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                else -> 2
            }
            presenter.onSortSelected(sort)
        }

        dismiss()
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View {
        _binding = SortOrderBinding.inflate(inflater, container, false)
        binding.listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // String order must match both row mappings.
        val adapter = ArrayAdapter<String>(
            requireContext(),
            R.layout.simple_list_item_checked, R.id.text1, arrayOf(
                getString(R.string.sort_by_filename),
                getString(R.string.sort_by_filename_inverse),
                getString(R.string.sort_by_modified),
                getString(R.string.sort_by_modified_inverse),
                getString(R.string.sort_by_size),
                getString(R.string.sort_by_size_inverse)
            )
        )
        binding.listView.adapter = adapter
        binding.listView.onItemClickListener = AdapterView.OnItemClickListener { parent,
                                                                                view,
                                                                                position,
                                                                                id ->
            onItemClick(parent, view, position, id)
        }
        // Restores the check mark for the current sort each time the view is created.
        binding.listView.setItemChecked(sortIndex, true)
        return binding.root
    }

    override fun getContentView(): android.view.View = binding.sheetLayout

    interface SortOrderListener {
        fun onSortSelected(sort: Int)
    }

    companion object {
    }
}
