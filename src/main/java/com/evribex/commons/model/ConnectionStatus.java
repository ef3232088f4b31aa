/*
 * Connection states that EvribexManager moves each device through.
 */
package com.evribex.commons.model;

public enum ConnectionStatus {
    Disconnected, Connecting, Connected
}
