/*
 * Shows an import card either as a prompt or as download progress, depending on VelreTorMetadata.
 * bindProgress wires both buttons to the shared listener, then lets setLoading swap the visible
 * views. The progress bar and filename are filled in only while loading.
 */
package app.velretor

import adapter.BaseViewHolder
import android.view.View
import app.ui.binding.ImportRecordingsCardBinding

class ProgressViewHolder(
    private val binding: ImportRecordingsCardBinding,
    private val onClickListener: View.OnClickListener?
) : BaseViewHolder(binding.root, null) {

    /**
     * The two groups of views are always opposite: loading hides the description and both buttons,
     * and shows the importing text, bar and filename.
     */
    private fun setLoading(isLoading: Boolean) {
        binding.description.visibility = if (isLoading) View.GONE else View.VISIBLE
        binding.doNotShowAgainButton.visibility = if (isLoading) View.GONE else View.VISIBLE
        binding.velreTorActionButton.visibility =
            if (isLoading) View.GONE else View.VISIBLE
        binding.importingFilesText.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.downloadingFilenameText.visibility = if (isLoading) View.VISIBLE else View.GONE


    }

    fun bindProgress(metadata: VelreTorMetadata) {
        binding.velreTorActionButton.setOnClickListener(onClickListener)
        binding.doNotShowAgainButton.setOnClickListener(onClickListener)
        // A null downloading flag counts as not loading.
        val isLoading = metadata.getIsDownloading() ?: false

        setLoading(isLoading)
        if (isLoading) {

            // A missing percent falls back to 0, and a missing filename to empty text.
            binding.progressBar.progress = metadata.getDownloadingPercent() ?: 0
            binding.downloadingFilenameText.text = metadata.getDownloadingFilename() ?: ""
        }

    }
}
