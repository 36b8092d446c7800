// In-memory stand-in for Firebase Auth: email/password accounts held in this process, one signed-in user at a time.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val accounts = HashMap<String, FirebaseUser>() // by lower-case email
    private val listeners = ArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = synchronized(this) {
            val key = email.trim().lowercase()
            when {
                !isEmail(key) -> return invalidEmail()
                password.length < 6 -> return Tasks.forException(
                    FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
                )
                key in accounts -> return Tasks.forException(
                    FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
                )
            }
            FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").take(28), key, password)
                .also { accounts[key] = it; currentUser = it }
        }
        notifyListeners()
        // Returns an already completed Task; Firebase Auth completes it only after the server
        // answers.
        return Tasks.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = synchronized(this) {
            val key = email.trim().lowercase()
            if (!isEmail(key)) return invalidEmail()
            val account = accounts[key] ?: return noSuchUser()
            if (account.password != password) return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            )
            account.also { currentUser = it }
        }
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    /** Succeeds for a registered email; no mail is sent from this machine. */
    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(this) {
        val key = email.trim().lowercase()
        when {
            !isEmail(key) -> invalidEmail()
            key !in accounts -> noSuchUser()
            else -> Tasks.forResult(null)
        }
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.add(listener) }
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.remove(listener) }
    }

    internal fun deleteAccount(user: FirebaseUser) {
        val signedOut = synchronized(this) {
            accounts.remove(user.email)
            (currentUser?.uid == user.uid).also { if (it) currentUser = null }
        }
        if (signedOut) notifyListeners()
    }

    private fun notifyListeners() {
        val toCall = synchronized(this) { listeners.toList() }
        // Listeners run at once on the calling thread; Firebase Auth delivers these callbacks on
        // the main thread.
        toCall.forEach { it.onAuthStateChanged(this) }
    }

    private fun isEmail(email: String) = EMAIL.matches(email)

    private fun <T> invalidEmail(): Task<T> = Tasks.forException(
        FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    )

    private fun <T> noSuchUser(): Task<T> = Tasks.forException(
        FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
    )

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** A registered account; the signed-in one is FirebaseAuth.currentUser. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    internal val password: String,
) {
    @Volatile
    var displayName: String? = null
        private set

    // Nothing here sets a profile photo on the account; the app keeps photos in its profiles.
    val photoUrl: Uri? = null

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        // Only the display name is applied and photoUrl stays null, whereas Firebase Auth also
        // accepts a photo URI in the request.
        if (request.displayNameSet) displayName = request.displayName
        return Tasks.forResult(null)
    }

    /** Removes the account and signs it out if it is the signed-in one. */
    fun delete(): Task<Void> {
        // Deletes with no recent-sign-in check, where Firebase Auth may fail with
        // FirebaseAuthRecentLoginRequiredException.
        auth.deleteAccount(this)
        return Tasks.forResult(null)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class UserProfileChangeRequest private constructor(
    internal val displayName: String?,
    internal val displayNameSet: Boolean,
) {
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false

        fun setDisplayName(displayName: String?): Builder = apply { this.displayName = displayName; displayNameSet = true }

        fun build() = UserProfileChangeRequest(displayName, displayNameSet)
    }
}
