/*
 * Checks that a daemon started with -autoreload opens its project file again when that file is
 * rewritten, and ignores other files in the same folder. Progress is read from the captured log.
 */
package com.fensabex.oncore.daemon;

import java.io.File;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fensabex.oncore.daemon.DaemonHelper.await;
import static com.fensabex.oncore.daemon.DaemonHelper.count;
import static com.fensabex.oncore.daemon.DaemonHelper.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoReloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modifiedProjectFileIsOpenedAgainOtherFilesAreNot() throws Exception {
        StringWriter log = DaemonHelper.captureLog();
        File file = project(tmp.getRoot(), "p.ocp", "variable.v=0", "workflow.old.input.x=0");
        // -var v=1 overrides the file's v=0, so the expected line shows {v=1} both before and
        // after the reload.
        DaemonHelper.daemon(true, "-autoreload", "-f", "-var", "v=1", file.getPath()).start();
        await(log::toString, "running workflow old: inputs {x=0}, variables {v=1}", 0);
        Thread.sleep(500); // let the watcher register before the change

        project(tmp.getRoot(), "p.ocp", "variable.v=0", "workflow.fresh.input.y=2");
        String text = await(log::toString, "running workflow fresh: inputs {y=2}, variables {v=1}", 0);
        assertTrue(text, text.contains("stopping workflow old"));
        // There are at least two loads of the same path: the first start and the reload.
        assertTrue(text, count(text, "successfully loaded: " + file.getAbsolutePath()) >= 2);

        Thread.sleep(1000); // the rewrite may come as more than one event
        int loads = count(log.toString(), "successfully loaded");
        project(tmp.getRoot(), "other.ocp", "workflow.w.input.x=1");
        Thread.sleep(1000);
        // other.ocp sits in the same folder as p.ocp, so an unchanged load count shows that only
        // the project file triggers a reload.
        assertEquals(loads, count(log.toString(), "successfully loaded"));
    }
}
