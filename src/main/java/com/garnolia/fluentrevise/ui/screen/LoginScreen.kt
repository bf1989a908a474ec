/*
 * Login screen offering email/password and Google sign-in. Both paths go through authenticate,
 * which runs the Retrofit call and returns the text to show; message holds that text, and null
 * clears it. Credentials are written to the SessionManager before onLoginSuccess runs, so anything
 * that reads the session afterwards sees the new login.
 */
package com.garnolia.fluentrevise.ui.screen

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.garnolia.fluentrevise.FluentReviseApp
import com.garnolia.fluentrevise.R
import com.garnolia.fluentrevise.data.api.RetrofitClient
import com.garnolia.fluentrevise.data.model.AuthResponse
import com.garnolia.fluentrevise.data.model.GoogleLoginRequest
import com.garnolia.fluentrevise.data.model.LoginRequest
import com.garnolia.fluentrevise.ui.components.AppButton
import com.garnolia.fluentrevise.ui.theme.TextDark
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import retrofit2.Response

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    // Uses the application's SessionManager rather than building its own.
    val sessionManager = (context.applicationContext as FluentReviseApp).sessionManager
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Set while a password login is in flight; further taps are ignored until it clears.
    var isLoading by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Đăng nhập", color = TextDark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Mật khẩu") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        message?.let { Text(it, color = Color.Red, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(24.dp))
        AppButton(text = "Đăng nhập", modifier = Modifier.fillMaxWidth(), onClick = {
            if (email.isBlank() || password.isBlank()) {
                message = "Vui lòng nhập email và mật khẩu"
            } else if (!isLoading) {
                isLoading = true
                scope.launch {
                    // The returned value replaces message, so an accepted login also clears any
                    // earlier error.
                    message = authenticate({ RetrofitClient.instance.loginUser(LoginRequest(email.trim(), password)) }) {
                        sessionManager.saveAuthData(it.token.orEmpty(), it.refreshToken.orEmpty(), it.user)
                        // Runs only after saveAuthData has finished, because authenticate awaits
                        // onSuccess.
                        onLoginSuccess()
                    }
                    // Reached after an accepted, refused or failed login alike, since authenticate
                    // returns text instead of throwing.
                    isLoading = false
                }
            }
        })
        Spacer(Modifier.height(12.dp))
        OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
            scope.launch {
                // A cancelled prompt, no available account or a credential of the wrong type all
                // end here with the Google error text and no server call.
                val account = try {
                    googleAccount(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                    message = "Không thể đăng nhập bằng Google"
                    null
                } ?: return@launch
                // The Google id is the subject of the account's ID token.
                val googleId = Gson().fromJson(String(Base64.decode(account.idToken.split(".")[1], Base64.URL_SAFE)), JsonObject::class.java)["sub"].asString
                // account.id is sent as the email and also as the username when the account has no
                // display name. The photo is the profile picture URI as text, or null.
                message = authenticate({
                    RetrofitClient.instance.loginGoogle(
                        GoogleLoginRequest(googleId, account.id, account.displayName ?: account.id, account.profilePictureUri?.toString())
                    )
                }) {
                    // Only the Google id and the profile are stored; any saved access and refresh
                    // tokens are left as they are.
                    sessionManager.saveGoogleLogin(googleId, it.user)
                    onLoginSuccess()
                }
            }
        }) { Text("Đăng nhập bằng Google") }
    }
}

/**
 * Sends the login call and hands an accepted answer to onSuccess; returns the message to show
 * otherwise (the server's own message for a refusal).
 */
private suspend fun authenticate(call: suspend () -> Response<AuthResponse>, onSuccess: suspend (AuthResponse) -> Unit): String? {
    // Any exception from the call, from parsing the error body or from onSuccess itself becomes
    // the connection-error text.
    return try {
        val response = call()
        // Retrofit leaves body() null for a non-2xx status, so the error body is parsed as an
        // AuthResponse. For example, a 401 with {"success":false,"message":"Invalid"} yields the
        // text Invalid.
        val body = response.body() ?: response.errorBody()?.string()?.let { Gson().fromJson(it, AuthResponse::class.java) }
        // A 200 whose body has success false still counts as a refusal.
        if (response.isSuccessful && body?.success == true) {
            onSuccess(body)
            null
        } else {
            // Falls back to the generic failure text when the body gives no message.
            body?.message ?: "Đăng nhập thất bại"
        }
    } catch (e: Exception) {
        "Lỗi kết nối. Vui lòng thử lại!"
    }
}

/** Asks the device's credential provider for a Google account through androidx.credentials. */
private suspend fun googleAccount(context: Context): GoogleIdTokenCredential {
    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(context.getString(R.string.google_server_client_id))
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    // Suspends while the system shows its account picker; a cancelled or empty result makes
    // getCredential throw.
    val credential = CredentialManager.create(context).getCredential(context, request).credential
    // Throws IllegalStateException for any other kind of credential, and the caller catches it
    // with the other failures.
    check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
    return GoogleIdTokenCredential.createFrom(credential.data)
}
