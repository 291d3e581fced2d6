/*
 * Holds one process-wide GoogleSignInClient that requests the user's email and a Drive file scope.
 * getOrCreate builds it lazily from the first non-null activity it gets. After that it returns the
 * cached holder, or null if none has been built yet. reset drops the cached holder and builds a
 * new one from the given activity.
 */
package app.cloud.drive

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope

class GoogleSignInHolder private constructor(activity: Activity) {

    val signInClient: GoogleSignInClient

    init {
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
            .build()
        signInClient = GoogleSignIn.getClient(activity, signInOptions)
    }

    companion object InstanceAccess {
        private var instance: GoogleSignInHolder? = null

        fun getOrCreate(activity: Activity?): GoogleSignInHolder? {
            if (instance == null && activity != null) {
                instance = GoogleSignInHolder(activity)
            }
            return instance
        }

        fun reset(activity: Activity): GoogleSignInHolder {
            instance = null
            return getOrCreate(activity)!!
        }
    }
}
