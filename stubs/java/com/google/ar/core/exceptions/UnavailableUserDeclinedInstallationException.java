package com.google.ar.core.exceptions;

/**
 * Stand-in for ARCore's exception (com.google.ar:core is not served here): the user declined the
 * ARCore install.
 */
public class UnavailableUserDeclinedInstallationException extends Exception {
}
