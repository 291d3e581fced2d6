/*
 * Holds one backup card row and hands both its action button and its do-not-show-again button to
 * the same click listener.
 */
package app.velretor

import adapter.BaseViewHolder
import android.view.View
import app.ui.binding.BackupRecordingsCardBinding

class CardViewHolder(
    private val binding: BackupRecordingsCardBinding,
    private val onClickListener: View.OnClickListener?
) : BaseViewHolder(binding.root, null) {
    fun bindClickListeners() {
        binding.backupActionButton.setOnClickListener(onClickListener)
        binding.doNotShowBackupAgainButton.setOnClickListener(onClickListener)
    }
}
