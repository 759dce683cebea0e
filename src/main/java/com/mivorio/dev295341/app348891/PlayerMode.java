/*
 * The ways remote tracks can be played; only STREAM is defined.
 */
package com.mivorio.dev295341.app348891;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlayerMode {
    STREAM
}
