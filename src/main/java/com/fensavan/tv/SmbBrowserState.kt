package com.fensavan.tv

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The dialog's navigation, kept off the composable.
 *
 * Where the user is, is one immutable value, every move through the tree is a function here, and
 * a composable can only ask to go there, never to set where "there" is.
 */
class SmbBrowserState(
    private val scope: CoroutineScope,
    private val onPick: (SmbPick) -> Unit,
) {
    /** Where the user is. */
    sealed interface Step {
        data object Servers : Step
        data class SignIn(val server: SmbServer) : Step
        data class Shares(
            val server: SmbServer,
            val login: SmbLogin,
            val shares: List<String>,
        ) : Step

        data class Folders(
            val server: SmbServer,
            val login: SmbLogin,
            val share: String,
            val path: List<String>,
            val folders: List<String>,
        ) : Step
    }

    var step by mutableStateOf<Step>(Step.Servers)
        private set

    var servers by mutableStateOf<List<SmbServer>>(emptyList())
        private set

    var searching by mutableStateOf(false)
        private set

    var busy by mutableStateOf(false)
        internal set

    var message by mutableStateOf<String?>(null)
        internal set

    var username by mutableStateOf("")
    var password by mutableStateOf("")

    /** A share name typed by hand; cleared on every move forward. */
    var typedShare by mutableStateOf("")

    private val history = ArrayList<Step>()
    private var search: Job? = null
    private var work: Job? = null

    /** Reset and find servers again. Results stream in as they are found. */
    fun search() {
        search?.cancel()
        work?.cancel()
        // A new search drops all history, so back from here closes the dialog.
        history.clear()
        step = Step.Servers
        servers = emptyList()
        message = null
        searching = true
        search = scope.launch {
            try {
                discoverNetwork { found ->
                    synchronized(this@SmbBrowserState) {
                        val i = servers.indexOfFirst { it.address == found.address }
                        val named = servers.any {
                            it.address != found.address &&
                                it.names.any { n -> found.names.any { m -> m.equals(n, true) } }
                        }
                        servers = when {
                            // Same address seen again: the newer entry replaces the row rather
                            // than adding a second one.
                            i >= 0 -> servers.toMutableList().apply { set(i, found) }
                            // Another address sharing a name with a listed server: the first one
                            // in stays, so the row you saw doesn't move.
                            named -> servers
                            else -> servers + found
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation from a new search or from leaving the dialog is rethrown so it
                // isn't shown as a failure.
                if (e is CancellationException) throw e
                message = "Couldn't search this network."
            } finally {
                searching = false
            }
        }
    }

    fun openServer(server: SmbServer) {
        search?.cancel()
        // Credentials typed for an earlier server are not carried over to this one.
        username = ""
        password = ""
        // Anonymous is tried before the user is asked to sign in.
        listShares(server, null)
    }

    fun signIn() {
        val step = step as? Step.SignIn ?: return
        listShares(step.server, SmbLogin.typed(username, password))
    }

    private fun listShares(server: SmbServer, login: SmbLogin?) = run(server) {
        val shares = try {
            smbWork { SmbDiscovery.listShares(server, login) }
        } catch (e: IllegalStateException) {
            // A listing that failed for a reason other than the sign-in still opens the shares
            // step, where the share's name can be typed; the reason stays shown.
            go(Step.Shares(server, login ?: SmbLogin(), emptyList()))
            message = e.message
            return@run
        }
        // An anonymous listing still stores a login value, so later steps and the pick always
        // carry one.
        go(Step.Shares(server, login ?: SmbLogin(), shares))
    }

    /** A share chosen from the list, or a name typed when the list couldn't be read. */
    fun openShare(name: String) {
        val step = step as? Step.Shares ?: return
        // Whitespace is trimmed before slashes, so " \Media/ " becomes "Media". A name that ends
        // up empty is ignored.
        val share = name.trim().trim('/', '\\')
        if (share.isNotEmpty()) openFolder(step.server, step.login, share, emptyList())
    }

    fun openSubfolder(name: String) {
        val step = step as? Step.Folders ?: return
        openFolder(step.server, step.login, step.share, step.path + name)
    }

    private fun openFolder(server: SmbServer, login: SmbLogin, share: String, path: List<String>) =
        run(server) {
            val browsing = SmbSourceConfig(
                host = server.address,
                port = server.port,
                share = share,
                folder = emptyList(),
                username = login.username,
                password = login.password,
                domain = login.domain,
            )
            val folders = smbWork { SmbDiscovery.listFolders(browsing, path) }
            go(Step.Folders(server, login, share, path, folders))
        }

    /** Hands the folder being looked at to the caller as an SMB pick. */
    fun useFolder() {
        val step = step as? Step.Folders ?: return
        val server = step.server
        val path = buildString {
            append("smb://").append(server.address)
            if (server.port != SmbSourceConfig.DEFAULT_PORT) append(':').append(server.port)
            append('/')
            append(
                (listOf(step.share) + step.path)
                    .joinToString("/") { Uri.encode(it) },
            )
        }
        onPick(
            SmbPick(
                url = path,
                login = step.login,
                server = if (server.unnamed) "" else server.name,
                name = step.path.lastOrNull() ?: step.share,
            ),
        )
    }

    /** Back returns what happened so the caller knows when to close the dialog. */
    fun back(): Boolean {
        // A step still running is given up on first; that is all this back does.
        if (work?.isActive == true) {
            work?.cancel()
            return true
        }
        message = null
        if (history.isEmpty()) {
            // Closing the dialog also stops discovery.
            search?.cancel()
            return false
        }
        step = history.removeAt(history.lastIndex)
        return true
    }

    /** Move forward. The sign-in form is never history: retrying your password is not "back". */
    private fun go(next: Step) {
        // Because the form is never pushed, back from Shares after a typed login lands on Servers.
        if (step !is Step.SignIn) history.add(step)
        step = next
        message = null
        typedShare = ""
    }

    /**
     * Runs one network step for a server: a refused listing moves to that server's sign-in form
     * rather than ending anywhere.
     *
     * The job is kept so that "back" can give up on a step that is still running.
     */
    private fun run(server: SmbServer, block: suspend () -> Unit) {
        // Starting a step cancels the one before, so only the latest result can move the step.
        work?.cancel()
        message = null
        busy = true
        work = scope.launch {
            try {
                block()
            } catch (needed: SmbSignInNeeded) {
                // A refused login on the sign-in form stays there with the new message instead of
                // pushing a second sign-in step.
                if (step !is Step.SignIn) go(Step.SignIn(server))
                message = needed.message
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = e.message ?: "Something went wrong."
            } finally {
                busy = false
            }
        }
    }
}
