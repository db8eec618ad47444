/*
 * Reports an external command that exited with a nonzero status. The message is stdOut joined
 * directly to stdErr with no separator.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class ExternalCommandNonzeroExitException(
    stdOut: String,
    stdErr: String,
    private val exitStatus: Int,
    private val command: String,
    cause: Throwable? = null,
    category: String? = ErrorCategory.APP_DISCOVERY_EXTERNAL_COMMAND_NONZERO_EXIT
) :  HawkScanException((stdOut +  stdErr), cause,  category) {

    /**
     * For example, exit status 2 and command make give "Command exited with nonzero status 2 :
     * make " followed by the platform line separator.
     */
    override fun label() = "Command exited with nonzero status $exitStatus : $command ${System.lineSeparator()}"
}
