package com.fensabex.core.lib;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the core library's directory watcher: a java.nio WatchService on one directory
 * that hands each event's path, relative to that directory, to every listener.
 */
public class DirectoryWatcher extends Thread {
    /** Bit i of the kinds asks for KINDS[i]. */
    public static final int MODIFY = 2;
    private static final WatchEvent.Kind<?>[] KINDS = {StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE};

    private final Path dir;
    private final int kinds;
    private final List<DirectoryWatcherListener> listeners = new CopyOnWriteArrayList<>();

    public DirectoryWatcher(Path dir, int kinds) {
        super("DirectoryWatcher " + dir);
        this.dir = dir;
        this.kinds = kinds;
    }

    public void addListener(DirectoryWatcherListener listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        try (WatchService service = dir.getFileSystem().newWatchService()) {
            for (int i = 0; i < KINDS.length; i++) {
                if ((kinds & (1 << i)) != 0) {
                    dir.register(service, KINDS[i]);
                }
            }
            while (!isInterrupted()) {
                WatchKey key = service.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    Path path = (Path) event.context();
                    for (DirectoryWatcherListener listener : listeners) {
                        if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                            listener.fileCreated(path);
                        } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                            listener.fileModified(path);
                        } else {
                            listener.fileDeleted(path);
                        }
                    }
                }
                key.reset();
            }
        } catch (InterruptedException e) {
            // asked to stop
        } catch (IOException e) {
            Logging.logException("could not watch " + dir, e);
        }
    }
}
