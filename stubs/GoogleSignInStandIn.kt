// Stand-in for Google's sign-in service (not rebuilt): the androidx.credentials provider that a device
// without Google's service falls back to, named in the app's manifest. It answers a Google ID request
// with the one account that its manifest meta-data "account" names (googleId|email|display name).
package com.garnolia.fluentrevise.stubs

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import java.util.concurrent.Executor

class GoogleSignInStandIn(private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        if (request.credentialOptions.none { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }) {
            executor.execute { callback.onError(NoCredentialException("Only Google ID requests are answered")) }
            return
        }
        val info = context.packageManager.getServiceInfo(
            ComponentName(context, GoogleSignInStandIn::class.java), PackageManager.GET_META_DATA
        )
        val (googleId, email, name) = info.metaData.getString("account")!!.split("|")
        // An unsigned ID token whose subject is the Google id.
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        // The token's header says "alg":"none" and its signature part is empty. Google's own ID
        // tokens are signed with Google's keys, so a server that checks signatures would reject
        // this one.
        val header = Base64.encodeToString("""{"alg":"none"}""".toByteArray(), flags)
        val payload = Base64.encodeToString(Gson().toJson(mapOf("sub" to googleId, "email" to email, "name" to name)).toByteArray(), flags)
        val credential = GoogleIdTokenCredential.Builder()
            .setId(email)
            .setIdToken("$header.$payload.")
            .setDisplayName(name)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Sign-in only")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }
}
