/*
 * Wraps another application starter for an unattended host by stripping the command name and
 * remote-dev arguments, choosing a delegate from the first remaining argument, and forwarding
 * premain, start and external command lines to it. In start, unattended setup runs first, then the
 * beforeDelegatingInStart hook, then the delegate. Subclasses can change defaultPort and the hook.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.PortConstants
import com.jetbrains.rdserver.ports.PortSpec
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
    // Drops the command name and removes the remote-dev specific arguments
    private fun getCleanedArguments(args: List<String>): List<String> =
        UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

    // The first remaining argument names the starter to delegate to; falls back to the IDE starter
    private fun getDelegateStarter(args: List<String>): ApplicationStarter {
        // With no remaining argument this is null and IdeStarter is used; a null from findStarter
        // falls back the same way.
        val delegateStarterName = args.getOrNull(0)
        return delegateStarterName?.let { findStarter(it) } ?: IdeStarter()
    }

    override fun premain(args: List<String>) {
        UnattendedStarterUtil.premain()
        val cleanedArguments = getCleanedArguments(args)
        // premain and start each resolve the delegate separately from the same cleaned arguments.
        val delegateStarter = getDelegateStarter(cleanedArguments)
        delegateStarter.premain(cleanedArguments)
    }

    open suspend fun beforeDelegatingInStart(args: List<String>) {
    }

    open val defaultPort: PortSpec = PortConstants.DEFAULT_PORT

    override suspend fun start(args: List<String>) {
        // This gets the arguments after the command name with the remote-dev arguments still
        // present, unlike the delegate.
        UnattendedStarterUtil.start(defaultPort, args.drop(1))
        val cleanedArguments = getCleanedArguments(args)
        // The hook sees the cleaned arguments and finishes before the delegate is looked up.
        beforeDelegatingInStart(cleanedArguments)
        val delegateStarter = getDelegateStarter(cleanedArguments)
        if (delegateStarter is ModernApplicationStarter) {
            delegateStarter.start(cleanedArguments)
        } else {
            // Run the classic starter in the context matching its required modality
            val context = when (delegateStarter.requiredModality) {
                // The caller's context is kept here, so main does not run on the EDT.
                ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
                ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
                else -> Dispatchers.EDT
            }
            withContext(context) {
                delegateStarter.main(cleanedArguments)
            }
        }
    }

    /**
     * isHeadless reports this field, which starts false and is not changed in this class.
     */
    private var headless = false

    override val isHeadless: Boolean
        get() = headless

    override fun canProcessExternalCommandLine(): Boolean = true

    override suspend fun processExternalCommandLine(
        args: List<String>,
        currentDirectory: String?,
    ): CliResult {
        val cleanedArguments = getCleanedArguments(args)
        // This suspends until the processor's future completes and returns its result.
        return CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory).future.await()
    }
}
