/*
 * Starts RadioServer once for the run, on port 8093 and serving stubs/radioserver/media. A port
 * that is already taken counts as started.
 */
package com.mivorio.dev295341.app348891;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import radioserver.RadioServer;

/** Starts the stand-in radio server the playlists point at, once for the whole test run. */
final class StandInServer {
    /**
     * This stays null in a sandbox whose start found the port taken, so later calls there try
     * again and get the same exception.
     */
    private static RadioServer server;

    private StandInServer() {
    }

    static synchronized void start() throws IOException {
        if (server == null) {
            try {
                // The folder path is relative, so the tests must run from the directory that holds
                // stubs.
                server = RadioServer.start(new File("stubs/radioserver/media"), 8093);
            } catch (BindException startedByAnEarlierSandbox) {
                // Each Robolectric sandbox has its own copy of this class; the first one started it.
            }
        }
    }
}
