package com.ibm.ensemble.common.handler;

/**
 * A handler registered with the host. Plans carry the handlers in the order they run around the
 * plan's steps.
 */
public interface RegisteredHandler {
}
