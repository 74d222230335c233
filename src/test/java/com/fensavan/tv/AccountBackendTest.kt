/*
 * Robolectric tests that drive the account, session, device, playlist, library and update code
 * against a BackendServer started fresh for each test. The server's address reaches ServerConfig
 * through the fensavan.server system property. Many tests call RemoteSyncClient or the backend
 * endpoints directly to set up a case. They then check what ended up in SecureSessionStore,
 * DeviceCheckStore, PlanStore and the shared preferences files, which the tests also edit directly
 * to simulate reinstalls, corruption and elapsed time.
 */
package com.fensavan.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.fensavan.stubs.AndroidKeyStoreProvider
import com.fensavan.stubs.BackendServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountBackendTest {
    /**
     * Read on each use rather than stored, so it always gives the application context of the
     * running test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backend: BackendServer
    /**
     * The normalised base URL, used where tests call backend endpoints by path instead of through
     * the client's helpers.
     */
    private val api get() = RemoteSyncClient.normalizeBaseUrl(backend.url)

    @Before fun start() {
        // Installed before anything saves a session, so keystore lookups made under Robolectric
        // find a provider.
        AndroidKeyStoreProvider.install()
        backend = BackendServer()
        // Points ServerConfig.url at this test's backend. stop clears it again, so no later test
        // reaches a closed server.
        System.setProperty("fensavan.server", backend.url)
    }

    @After fun stop() {
        System.clearProperty("fensavan.server")
        backend.close()
    }

    /**
     * Registers through the client and returns the resulting RemoteSession. A second call with the
     * same email is how the duplicate case is produced.
     */
    private fun account(email: String = "ana@example.com") =
        RemoteSyncClient.register(ServerConfig.url, email, "secret-pass", true)

    /**
     * Runs block and returns the status code of the RemoteApiException it must throw. If block
     * returns, fail throws an assertion error that this catch does not take, and the trailing 0
     * only satisfies the Int type.
     */
    private fun status(block: () -> Unit): Int = try {
        block(); fail("expected an error"); 0
    } catch (e: RemoteApiException) {
        e.statusCode
    }

    @Test fun createAccountWithCaptchaThenSignInThroughTheAppAndRestore() = runBlocking {
        account()
        // A second registration of the same account is refused with 409.
        assertEquals(409, status { account() })
        val block = mutableStateOf<DeviceCheckStore.Block?>(null)
        val session = mutableStateOf<RemoteSession?>(null)
        val screen = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        // signIn reports through the state holders: error gets the message, session stays null,
        // and the screen and loading flags are left for the success case to clear.
        signIn(ServerConfig.url, "ana@example.com", "wrong", false, context, block, session, screen, error, loading, false)
        assertTrue(error.value!!.contains("Wrong email or password"))
        assertNull(session.value)
        // With email verification on, creating an account sets a message instead of a session.
        backend.verifyEmail = true
        signIn(ServerConfig.url, "bo@example.com", "secret-pass", true, context, block, session, screen, error, loading, false)
        assertTrue(error.value!!.contains("verification link sent to bo@example.com"))
        assertNull(session.value)
        // A correct sign-in fills the session, hides the screen, ends loading, clears the error
        // and persists the session for restoreSession.
        signIn(ServerConfig.url, "ana@example.com", "secret-pass", false, context, block, session, screen, error, loading, false)
        assertEquals("ana@example.com", session.value!!.email)
        assertFalse(screen.value || loading.value)
        assertNull(error.value)
        assertEquals(session.value, ServerConfig.restoreSession(context))
        // Once the configured server changes, restoring yields null, and the stored session is
        // gone as well, not just ignored.
        System.setProperty("fensavan.server", "http://127.0.0.1:1")
        assertNull(ServerConfig.restoreSession(context))
        assertNull(SecureSessionStore.load(context))
    }

    @Test fun renewsOn401AndEndsTheSessionWhenRefreshIsRefused() {
        // The access token is one the backend never issued and there is no refresh token, so the
        // 401 cannot be renewed and sync must end the session with the SESSION_ENDED code.
        val stale = account().copy(accessToken = "not.a-valid.token", refreshToken = null)
        // No refresh token: the device-session renewal refuses a token it did not sign.
        val ended = try { RemoteSyncClient.sync(stale, context); null } catch (e: RemoteApiException) { e }
        assertEquals("SESSION_ENDED", ended?.code)
        // A direct login yields a refresh token the backend signed; with it, the same bad access
        // token is renewed instead of ending the session.
        val login = RemoteSyncClient.requestJson("$api/auth/login", "POST",
            JSONObject().put("email", "ana@example.com").put("password", "secret-pass"))
        val session = stale.copy(refreshToken = login.getString("refreshToken"))
        RemoteSyncClient.sync(session, context)
        // Sync saved the renewed session, and both tokens differ from the ones passed in, so
        // renewal also replaces the refresh token.
        val saved = SecureSessionStore.load(context)!!
        assertNotEquals("not.a-valid.token", saved.accessToken)
        assertNotEquals(session.refreshToken, saved.refreshToken)
    }

    /**
     * Checks that renewal is skipped for a long-lived token and done before the call for a
     * short-lived one. It also checks that a corrupted store reads back as empty and is cleared.
     */
    @Test fun aTokenNearExpiryIsRenewedFirstAndATamperedStoreIsWiped() {
        account()
        fun login() = RemoteSyncClient.requestJson("$api/auth/login", "POST",
            JSONObject().put("email", "ana@example.com").put("password", "secret-pass"))
        val week = login()
        val fresh = RemoteSession(api, week.getString("accessToken"), "ana@example.com", false, week.getString("refreshToken"))
        RemoteSyncClient.sync(fresh, context)
        // A token from the default lifetime needs no renewal, so sync stores nothing.
        assertNull(SecureSessionStore.load(context))
        // Logins from here on return tokens lasting 3600 seconds, which sync treats as near expiry
        // and renews before using.
        backend.tokenSeconds = 3600
        val hour = login()
        val soon = fresh.copy(accessToken = hour.getString("accessToken"), refreshToken = hour.getString("refreshToken"))
        RemoteSyncClient.sync(soon, context)
        assertNotEquals(soon.accessToken, SecureSessionStore.load(context)!!.accessToken)
        // Overwriting the stored ciphertext makes load fail to read it, so load returns null and
        // the remaining account entries such as email are removed too.
        context.getSharedPreferences("fensavan_account", Context.MODE_PRIVATE).edit().putString("token_ciphertext", "AAAA").commit()
        assertNull(SecureSessionStore.load(context))
        assertFalse(context.getSharedPreferences("fensavan_account", Context.MODE_PRIVATE).contains("email"))
    }

    /**
     * With a limit of one device, a second install is blocked with 403 and a DEVICE_LIMIT record.
     * Signing the first install out returns its seat, so the second install then syncs unblocked.
     * Finally, backdating the last confirmation past the offline grace period turns into an
     * OFFLINE block.
     */
    @Test fun deviceLimitBlocksSignOutFreesTheSeatAndGraceRunsOut() {
        val session = account()
        backend.deviceLimit = 1
        RemoteSyncClient.sync(session, context)
        assertNull(DeviceCheckStore.block(context))
        // Remembers this install's id so the same install can be restored after the next step.
        val seat = SecureSessionStore.installId(context)
        // Without the stored id the next sync presents as another install, which the limit of one
        // refuses.
        context.getSharedPreferences("fensavan_account", Context.MODE_PRIVATE).edit().remove("install_id").commit()
        assertEquals(403, status { RemoteSyncClient.sync(session, context) })
        assertEquals("DEVICE_LIMIT", DeviceCheckStore.block(context)!!.code)
        // The first install signs out: its seat goes back to the account.
        context.getSharedPreferences("fensavan_account", Context.MODE_PRIVATE).edit().putString("install_id", seat).commit()
        val signedIn = mutableStateOf<RemoteSession?>(session)
        val blocked = mutableStateOf(DeviceCheckStore.block(context))
        runBlocking {
            // The sign-out object is built with the state holders it resets and invoked at once.
            // Afterwards the signed-in session, the block, the stored session and the plan must
            // all be cleared.
            FensavanSignOut(session, context, null, CatalogController(context, CoroutineScope(Dispatchers.IO)),
                mutableStateOf(Channel("News")), mutableStateOf(null), mutableStateOf(null), mutableStateOf(true),
                signedIn, mutableStateOf(setOf("p1")), blocked, mutableStateOf(true), mutableStateOf(null))()
        }
        assertTrue(signedIn.value == null && blocked.value == null)
        assertTrue(SecureSessionStore.load(context) == null && PlanStore.load(context) == null)
        context.getSharedPreferences("fensavan_account", Context.MODE_PRIVATE).edit().remove("install_id").commit()
        RemoteSyncClient.sync(session, context)
        assertNull(DeviceCheckStore.block(context))
        // confirmed_at is set one minute beyond the grace period, so block reports OFFLINE without
        // any network call.
        val week = DeviceCheckStore.OFFLINE_GRACE_MILLIS
        context.getSharedPreferences("fensavan_device_check", Context.MODE_PRIVATE).edit()
            .putLong("confirmed_at", System.currentTimeMillis() - week - 60_000).commit()
        assertEquals("OFFLINE", DeviceCheckStore.block(context)!!.code)
    }

    /**
     * A playlist added at the backend arrives through sync as editable, and renames and deletes go
     * through to the backend. The plan read after sync decides whether Movies can play, and
     * flipping the backend to paid changes it. Account deletion with a wrong password keeps every
     * state, while the right one clears the session, store, dialog and plan, and the backend then
     * refuses sign-in with 401.
     */
    @Test fun playlistsAddEditDeleteAndThePlanFollowsTheBackend() {
        val session = account()
        RemoteSyncClient.addPlaylist(session, "Home", "m3u", JSONObject().put("url", "http://127.0.0.1/a.m3u"), context)
        val added = RemoteSyncClient.sync(session, context).single()
        assertEquals("Home" to true, added.name to added.editable)
        assertFalse(PlanStore.load(context)!!.canPlay("Movies"))
        RemoteSyncClient.updatePlaylist(session, context, added.id, "Living room", "m3u", added.config)
        assertEquals("Living room", RemoteSyncClient.sync(session, context).single().name)
        RemoteSyncClient.deletePlaylist(session, context, added.id)
        backend.paid = true
        assertTrue(RemoteSyncClient.sync(session, context).isEmpty())
        assertTrue(PlanStore.load(context)!!.canPlay("Movies"))
        val signedIn = mutableStateOf<RemoteSession?>(session)
        val error = mutableStateOf<String?>(null)
        val dialog = mutableStateOf(true)
        val catalog = CatalogController(context, CoroutineScope(Dispatchers.IO))
        // Runs the suspending delete flow to completion so the states can be checked right after.
        fun delete(password: String) = runBlocking {
            deleteAccountFlow(context, session, password, catalog, signedIn, dialog, error, mutableStateOf(true))
        }
        delete("wrong")
        assertEquals("Wrong password.", error.value)
        assertTrue(signedIn.value != null && SecureSessionStore.load(context) != null && dialog.value)
        delete("secret-pass")
        assertTrue(signedIn.value == null && SecureSessionStore.load(context) == null && !dialog.value)
        assertNull(PlanStore.load(context))
        assertEquals(401, status { RemoteSyncClient.signIn(backend.url, "ana@example.com", "secret-pass", false) })
    }

    /**
     * A favourite toggled locally is uploaded on the next library sync. A change posted under
     * another install id from since 0 is pulled in by the following sync. The pulled film is then
     * listed as a Movies favourite with its full channel data.
     */
    @Test fun favouritesSyncBothWaysThroughTheLibrary() {
        val session = account()
        val news = Channel("News", "http://127.0.0.1/news.ts", sourceId = "p1")
        val film = Channel("Film", "http://127.0.0.1/film.mp4", section = "Movies", sourceId = "p1")
        CatalogUserStateStore.toggleFavorite(context, session.email, news)
        assertEquals(setOf(key(news)), syncLibrary(context, session).favorites.keys)
        // A second device of the account adds a film to the library.
        RemoteSyncClient.requestJson("$api/client/library", "POST", JSONObject().put("installId", "phone")
            .put("since", 0).put("changes", JSONArray().put(LibraryJson.write(LibraryChange("favorite", key(film), 1L, false, film)))),
            session.accessToken)
        assertEquals(setOf(key(news), key(film)), syncLibrary(context, session).favorites.keys)
        // Only the film is returned for the Movies section, so favourites are filtered by the
        // channel's section.
        assertEquals(listOf(film), CatalogUserStateStore.favorites(CatalogUserStateStore.load(context, session.email), "Movies", emptySet()))
    }

    /**
     * A playlist link stays Pending until the backend marks it used, then reports Used with the
     * playlist name, and sync lists that playlist. A link created with a zero lifetime is Expired
     * at once, and cancelling it leaves the status Expired.
     */
    @Test fun playlistLinkIsUsedFromThePhoneOrExpires() {
        val session = account()
        val link = RemoteSyncClient.createPlaylistLink(session, context)!!
        assertEquals(PlaylistLinkStatus.Pending, RemoteSyncClient.playlistLinkStatus(session, context, link))
        backend.useLink(link.code, "From phone", "m3u", JSONObject().put("url", "http://127.0.0.1/b.m3u"))
        assertEquals(PlaylistLinkStatus.Used("From phone"), RemoteSyncClient.playlistLinkStatus(session, context, link))
        assertEquals("From phone", RemoteSyncClient.sync(session, context).single().name)
        backend.linkSeconds = 0
        val lapsed = RemoteSyncClient.createPlaylistLink(session, context)!!
        assertEquals(PlaylistLinkStatus.Expired, RemoteSyncClient.playlistLinkStatus(session, context, lapsed))
        RemoteSyncClient.cancelPlaylistLink(session, context, lapsed)
        assertEquals(PlaylistLinkStatus.Expired, RemoteSyncClient.playlistLinkStatus(session, context, lapsed))
    }

    /**
     * Polls the updater phase every 20 ms for up to ten seconds. It returns the first phase that
     * is not Downloading, Verifying or Ready, or whatever phase holds when time runs out. Ready
     * counts as still moving because the updater goes on from it to install or to ask for
     * permission.
     */
    private fun AppUpdater.settle(): UpdatePhase {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            // Read once: the download thread may move the phase on between two reads.
            val now = phase
            if (System.currentTimeMillis() >= until ||
                !(now is UpdatePhase.Downloading || now == UpdatePhase.Verifying || now == UpdatePhase.Ready)) return now
            Thread.sleep(20)
        }
    }

    @Test fun requiredUpdateResumesVerifiesAndInstalls() = runBlocking {
        // A minimum version of 34 makes check report a required update.
        backend.minimumVersionCode = 34
        val apk = File(context.cacheDir, "updates/fensavan-34.apk").apply { parentFile!!.mkdirs() }
        // Leaves only the first 1000 bytes of the update in the cache, so a full file afterwards
        // shows that start resumed the download into it.
        apk.writeBytes(backend.updateFile.copyOf(1000))
        val updater = AppUpdater(context, CoroutineScope(Dispatchers.IO))
        updater.check(api)
        assertEquals(34, updater.required!!.versionCode)
        updater.start()
        // Without permission to install packages, the updater stops at NeedsPermission after
        // finishing the file.
        assertEquals(UpdatePhase.NeedsPermission, updater.settle())
        assertTrue(apk.readBytes().contentEquals(backend.updateFile))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Robolectric's installer answers the commit with its own status; the failure goes after it.
        var statuses = 0
        context.registerReceiver(object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { statuses++ } },
            IntentFilter("${context.packageName}.UPDATE_INSTALL_STATUS"), Context.RECEIVER_NOT_EXPORTED)
        // After permission is granted, onResume carries the updater on to Installing.
        updater.onResume()
        val until = System.currentTimeMillis() + 10_000
        while (updater.phase != UpdatePhase.Installing && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(UpdatePhase.Installing, updater.phase)
        // Robolectric's installer status arrives on the main looper. Idling until it has been
        // counted ensures the failure sent next is the last status the updater sees.
        while (statuses == 0 && System.currentTimeMillis() < until) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A STATUS_FAILURE_STORAGE result must leave the updater Failed with a message mentioning
        // storage.
        context.sendBroadcast(Intent("${context.packageName}.UPDATE_INSTALL_STATUS").setPackage(context.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(updater.phase.toString(), (updater.phase as UpdatePhase.Failed).message.contains("storage"))
        updater.dispose()
    }

    @Test fun aWrongSha256IsRefusedAndTheFileDropped() = runBlocking {
        backend.minimumVersionCode = 34
        // A digest that the downloaded file does not match must end in a Failed phase whose
        // message says damaged, with the file deleted.
        backend.updateSha256 = "0".repeat(64)
        val updater = AppUpdater(context, CoroutineScope(Dispatchers.IO))
        updater.check(api)
        updater.start()
        assertTrue((updater.settle() as UpdatePhase.Failed).message.contains("damaged"))
        assertFalse(File(context.cacheDir, "updates/fensavan-34.apk").exists())
        // With the minimum back at 0, a new check clears the required update.
        backend.minimumVersionCode = 0
        updater.check(api)
        assertNull(updater.required)
        updater.dispose()
    }
}
