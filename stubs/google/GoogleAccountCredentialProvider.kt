// Stand-in for the Google account service behind androidx.credentials: the device's Google account's id token.
package stubs.google

import android.accounts.AccountManager
import android.content.Context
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
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Named in the manifest under `androidx.credentials.CREDENTIAL_PROVIDER_KEY`, where the play-services
 * provider would stand. For a Google id option it answers with an id token (`header.payload.signature`,
 * payload base64url JSON `sub`, `email`, `aud` = the option's server client id) for the first account of
 * type `com.google` on the device; with none, NoCredentialException.
 */
class GoogleAccountCredentialProvider(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        // Takes the first account without showing any chooser and ignores the option's other
        // settings, such as its nonce, which a real Google id token would carry back.
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        if (option == null || account == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
            return
        }
        val claims = JSONObject()
            .put("sub", UUID.nameUUIDFromBytes(account.name.toByteArray()).toString())
            .put("email", account.name)
            .put("aud", option.serverClientId)
        // The token is unsigned (alg none, with a fixed third part), unlike a real Google id
        // token, which Google signs with RS256. A server that checks the signature will reject it.
        val token = listOf("""{"alg":"none"}""", claims.toString(), "stand-in").joinToString(".") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        val credential = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(token).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
