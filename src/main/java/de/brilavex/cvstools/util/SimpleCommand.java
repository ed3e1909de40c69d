/*
 * An admin command whose request name sent to the server is the string given at construction.
 */
package de.brilavex.cvstools.util;

import org.eclipse.team.internal.ccvs.core.client.Admin;

public
class SimpleCommand extends Admin {
	private final String command;

	public
	SimpleCommand(String command) { this.command = command; }

	@Override protected String
	getRequestId() { return this.command; }
}
