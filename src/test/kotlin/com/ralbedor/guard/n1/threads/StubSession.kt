/*
 * Gives tests a signed-in app session against a StubServer. start must run before anything else:
 * it starts the server on a free port, points ApiEndpoints.base at it and signs in the seed guard.
 * It then writes the token, name, site ids and account id into encrypted preferences and installs
 * that credential store and the in-memory database as the app's shared instances. stop clears both
 * instances before it closes the database and stops the server. params builds WorkerParameters so
 * that a test can call a worker's doWork itself.
 */
package com.ralbedor.guard.n1.threads

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.ralbedor.guard.n1.api.ApiEndpoints
import com.ralbedor.guard.n1.api.GuardApiClient
import com.ralbedor.guard.n1.api.TokenRequest
import com.ralbedor.guard.n1.api.TokenResponse
import com.ralbedor.guard.n1.outbox.GuardDatabase
import com.ralbedor.guard.n1.session.GuardCredentialStore
import kotlinx.coroutines.Dispatchers
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stubserver.StubServer
import java.util.UUID
import java.util.concurrent.Executor

/**
 * The seed guard signed in at a started [StubServer] (pointed at through [ApiEndpoints.base]), the
 * session stored where the app reads it, and an in-memory database standing as the app's.
 */
internal class StubSession(val app: Context) {
    val server = StubServer()
    /**
     * Set by start; reading accountId or calling api before start throws, because the property is
     * still uninitialised.
     */
    lateinit var token: TokenResponse
    val db: GuardDatabase = Room.inMemoryDatabaseBuilder(app, GuardDatabase::class.java)
        .addMigrations(*GuardDatabase.MIGRATIONS).allowMainThreadQueries().build()
    /**
     * Throws if the token response carried no userId.
     */
    val accountId get() = token.userId!!

    fun start(): StubSession {
        server.start(0)
        ApiEndpoints.base = server.baseUrl
        val api = GuardApiClient(ApiEndpoints.base)
        val body = api.json.encodeToString(TokenRequest.serializer(), TokenRequest(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD))
        token = api.client.newCall(Request.Builder().url(api.root + "/v1/auth/token").post(body.toRequestBody(api.media)).build())
            .execute().use { api.json.decodeFromString(TokenResponse.serializer(), it.body!!.string()) }
        val store = GuardCredentialStore(prefs().also {
            // The site ids are joined into one string with a control-character separator. commit
            // writes synchronously, so the values are in place before the store is installed.
            it.edit().putString("access_token", token.accessToken).putString("display_name", token.displayName)
                .putString("site_ids", token.siteIds.joinToString("\u001F")).putString("account_id", accountId).commit()
        })
        // Under GuardCredentialStore.get's lock, so the app's own start (GuardApp opens the store in
        // the background) can't put its store in after this one.
        synchronized(GuardCredentialStore.Companion) { GuardCredentialStore.instance = store }
        GuardDatabase.instance = db
        return this
    }

    fun stop() {
        // Taken under the same lock as in start, so this reset cannot interleave with
        // GuardCredentialStore.get.
        synchronized(GuardCredentialStore.Companion) { GuardCredentialStore.instance = null }
        GuardDatabase.instance = null
        // The shared instance is cleared before the database closes, so nothing reaches a closed
        // database through GuardDatabase.instance.
        db.close()
        server.stop()
    }

    /**
     * Each call builds a new client that carries the signed-in access token.
     */
    fun api() = GuardApiClient(ApiEndpoints.base, token.accessToken)

    /** Encrypted preferences on software keys: Robolectric has no Android keystore. */
    private fun prefs(): EncryptedSharedPreferences {
        // Registers Tink's AEAD and deterministic AEAD types so that keysets can be generated from
        // the AES256_GCM and AES256_SIV templates.
        AeadConfig.register()
        DeterministicAeadConfig.register()
        // The keys are new on every call, so values written through one prefs() instance cannot be
        // decrypted through another.
        val aead = KeysetHandle.generateNew(KeyTemplates.get("AES256_GCM")).getPrimitive(Aead::class.java)
        val daead = KeysetHandle.generateNew(KeyTemplates.get("AES256_SIV")).getPrimitive(DeterministicAead::class.java)
        // This constructor takes ready-made primitives and is not public, so it is opened by
        // reflection.
        val ctor = EncryptedSharedPreferences::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            SharedPreferences::class.java, Aead::class.java, DeterministicAead::class.java).apply { isAccessible = true }
        return ctor.newInstance("guard_session", "test", app.getSharedPreferences("guard_session", 0), aead, daead)
    }

    companion object {
        /**
         * Runs each task on the calling thread, so work submitted through these parameters
         * finishes before the submitting call returns.
         */
        private val direct = Executor { it.run() }

        /** Parameters for running a worker's doWork directly with [input]. */
        fun params(input: Data) = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, direct, Dispatchers.Unconfined, WorkManagerTaskExecutor(direct), NoWorkers,
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") })

        /**
         * Returns null for every class name, so no worker can be built through this factory.
         */
        private object NoWorkers : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
        }
    }
}
