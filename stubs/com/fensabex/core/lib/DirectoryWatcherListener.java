package com.fensabex.core.lib;

import java.nio.file.Path;

/**
 * Stand-in for the core library's directory listener. Each path is relative to the watched
 * directory.
 */
public interface DirectoryWatcherListener {
    void fileCreated(Path path);

    void fileModified(Path path);

    void fileDeleted(Path path);
}
