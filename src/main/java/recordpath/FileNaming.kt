/*
 * Builds recording file names from preferences. A name is either a prefix with a running number,
 * or an optional prefix plus the current date and time. The object also strips paths down to base
 * names and adds extensions chosen from the current audio codec; BasePathProvider uses these to
 * build candidate paths.
 */
package recordpath

import android.content.Context
import app.audio.Analytics
import app.audio.files.RecordingsStore
import com.audioRec.R
import settings.AudioEncodingType
import settings.SettingsRegistry
import preferences.AppPreferences
import java.io.File
import java.util.Date

object FileNaming {

        private fun withIndex(index: Int, name: String) : String {
            // Adds the recordings store's numbering offset (the recordings already in the folder),
            // e.g. offset 5 and index 1 give "Record6" for the prefix "Record".
            val number = RecordingsStore.getInstance().getNumberingOffset() + index
            return name + number
        }

        private fun withDefaultIndex(name: String) : String {
            return withIndex(1, name)
        }

        private fun buildDatedName(context: Context, filePrefix: String, use24Hr: Boolean, dateFormat: String) : String {
            val defPrefix = context.getString(R.string.numbering_scheme_defalut_value)
            val prefix : String
            // The prefix is dropped when it is blank or matches the default prefix, ignoring case
            // and surrounding spaces. Otherwise it is kept untrimmed and followed by one space, so
            // "Talk" gives "Talk <date>".
            if (!filePrefix.trim { it <= ' ' }.equals(defPrefix.trim { it <= ' ' }, true)) {
                prefix = if (filePrefix.trim { it <= ' ' }.isNotEmpty()) "$filePrefix " else ""
            } else {
                prefix = ""
            }
            // 24-hour mode gives times such as 14-05-09. The other mode gives hours and minutes
            // with a marker and no seconds.
            val timeFormat = "kk-mm-ss".takeIf { use24Hr } ?: "hh-mm AA"
            val fullDateFormat = "$dateFormat $timeFormat"
            val date = Analytics.formatDate(Date(), fullDateFormat)
            // Markers written as a.m. and p.m. become AM and PM.
            return prefix + date.replace("a.m.", "AM", false).replace("p.m.", "PM", false)
        }

        fun generateFileName(context: Context) : String {
            val useDated = AppPreferences.getInstance().getBoolean(context.getString(R.string.use_date_as_name_key), false)
            val use24hFormat = AppPreferences.getInstance().getBoolean(context.getString(R.string.use_24_hours_format_key), false)
            val filePrefix = AppPreferences.getInstance().getString(
                context.getString(R.string.file_prefix_key),
                context.getString(R.string.numbering_scheme_defalut_value)
            )
            val dateFormat = AppPreferences.getInstance().getString(
                context.getString(R.string.date_format_key),
                context.getString(R.string.date_format1_value)
            )
            return buildName(context, useDated, use24hFormat, filePrefix!!, dateFormat!!)
        }

        fun buildName(context: Context, useDated: Boolean, use24hFormat: Boolean, filePrefix: String, dateFormat: String) : String {
            // Non-dated names always use index 1, which is the numbering offset plus one.
            return if (useDated) buildDatedName(context, filePrefix, use24hFormat, dateFormat) else withDefaultIndex(filePrefix)
        }

        fun getIndexedName(context : Context, nextIndex: Int) : String {
            val filePrefix = AppPreferences.getInstance().getString(
                context.getString(R.string.file_prefix_key),
                context.getString(R.string.numbering_scheme_defalut_value)
            )
            return withIndex(nextIndex, filePrefix!!)
        }

        /**
         * Drops the directory part and the last extension, so "/a/rec.1.wav" gives "rec.1". A name
         * with no dot is kept whole.
         */
        fun getBaseName(path: String) : String {
            var baseName = path
            var lastIndex = baseName.lastIndexOf(File.separator)
            if (lastIndex!=-1)
                baseName = baseName.substring(lastIndex + 1) //file name
            lastIndex = baseName.lastIndexOf(".")
            if (lastIndex!=-1)
                baseName = baseName.substring(0, lastIndex)
            return baseName
        }

        fun withExtension(path: String, fileExtension: String? = null) : String {
            val encoding = SettingsRegistry.getInstance().audioSettings.encodingType
            // An explicit extension wins. A null one falls back to the codec's default; AMR, for
            // example, gives .3gp.
            val extension = fileExtension ?:
                when(encoding.codec) {
                    AudioEncodingType.AudioCodec.AAC -> ".mp4"
                    AudioEncodingType.AudioCodec.PCM -> ".wav"
                    AudioEncodingType.AudioCodec.AMR -> ".3gp"
                    AudioEncodingType.AudioCodec.MP3 -> ".mp3"
                }
            // Relative paths get a leading slash, so "x" becomes "/x.wav" under PCM.
            val slash = if (path.startsWith("/")) "" else "/"
            val fullPath = "$slash$path"
            // Appends only when the extension is missing, so calling this twice does not double
            // it.
            return if (fullPath.endsWith(extension)) fullPath else "$fullPath$extension"
        }
    }
