package com.fensabex.oncore.daemon;

import com.fensabex.core.app.OnCoreApplicationBase;
import com.fensabex.core.app.OnCoreApplicationRemote;
import com.fensabex.core.app.OnCorePreferences;
import com.fensabex.core.lib.Logging;
import com.fensabex.license.TOALicenseKit;
import com.fensabex.oncoredaemon.PrefDummyDaemon;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import static org.junit.Assert.assertTrue;

/**
 * Starts tests behind the licence check: builds an OCDaemon without running its constructor and
 * does what the constructor does after checkLicense(). It never calls the licence code and never
 * stores a key.
 */
final class DaemonHelper {
    private DaemonHelper() {
    }

    /** Builds a daemon from its arguments; headless as main would set it. */
    static OCDaemon daemon(boolean headless, String... args) throws Exception {
        set(null, "headless", headless);
        set(null, "discoPort", 0); // statics start empty, as in a process of its own
        set(null, "discoGroup", null);
        Object unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null);
        OCDaemon d = (OCDaemon) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, OCDaemon.class);
        // the field initialisers, which run as part of the constructor
        set(d, "varValMap", new HashMap<>());
        set(d, "pubValMap", new HashMap<>());
        set(d, "prefs", OnCorePreferences.create(PrefDummyDaemon.class));
        set(d, "logLevel", Logging.levelNames[0]);
        set(d, "outputLogLevel", Level.INFO);
        set(d, "license", "");

        OnCoreApplicationBase.setUsage(TOALicenseKit.TOAProduct_OnCoreDaemon);
        call(d, "parseArguments", (Object) args);
        // checkLicense() stands here in the constructor
        call(d, "checkFFPath");
        if (!(Boolean) call(d, "checkProjectFile", (Object) args)) {
            if ((Boolean) get(d, "noFuzz")) {
                throw new NoFuzzException();
            }
            throw new NoProjectFileException("no project file");
        }
        Logger.getRootLogger().setLevel((Level) get(d, "outputLogLevel"));
        Logging.setFileAppenderLevel((String) get(d, "logLevel"));
        Logging.setTraceEnabled((Boolean) get(d, "enableTracing"));

        Constructor<?> myOnCore = Class.forName(OCDaemon.class.getName() + "$MyOnCore").getDeclaredConstructor(
            OCDaemon.class, Preferences.class, int.class, int.class, int.class, String.class, OCDaemon.class);
        myOnCore.setAccessible(true);
        set(d, "onCore", myOnCore.newInstance(d, get(d, "prefs"), get(d, "tcpPort"), get(d, "webPort"),
            get(d, "restPort"), get(d, "ffPath"), d));
        return d;
    }

    /** For tests that need a process of their own: logs to the console and starts the daemon. */
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        daemon(true, args).start();
    }

    /** Writes a project file of the engine stand-in's format. */
    static File project(File dir, String name, String... lines) throws IOException {
        File file = new File(dir, name);
        FileUtils.writeLines(file, "UTF-8", Arrays.asList(lines));
        return file;
    }

    static OnCoreApplicationRemote engine(OCDaemon d) throws Exception {
        return (OnCoreApplicationRemote) get(d, "onCore");
    }

    /** Replaces the root logger's appenders with one named "file" that writes into the result. */
    static StringWriter captureLog() {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        appender.setName("file");
        Logger.getRootLogger().removeAllAppenders();
        Logger.getRootLogger().addAppender(appender);
        return log;
    }

    /** Waits up to 10 s for the text to hold the part more than the given number of times. */
    static String await(Callable<String> text, String part, int times) throws Exception {
        String now = text.call();
        for (int i = 0; i < 100 && count(now, part) <= times; i++) {
            Thread.sleep(100);
            now = text.call();
        }
        assertTrue("lacks " + (times + 1) + " x " + part + ":\n" + now, count(now, part) > times);
        return now;
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** A process's exit code and its output, stderr included. */
    static final class Run {
        int code;
        String out;
    }

    /** Starts java with user.home at home and the test classpath, output to home/out.txt. */
    static Process start(File home, String... cmd) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(cmd));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    }

    static Run finish(File home, Process p) throws Exception {
        assertTrue("still running", p.waitFor(60, TimeUnit.SECONDS));
        Run run = new Run();
        run.code = p.exitValue();
        run.out = output(home);
        return run;
    }

    static String output(File home) throws IOException {
        return FileUtils.readFileToString(new File(home, "out.txt"), StandardCharsets.UTF_8);
    }

    /** Runs the daemon's main in a process of its own. */
    static Run main(File home, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(OCDaemon.class.getName());
        cmd.addAll(Arrays.asList(args));
        return finish(home, start(home, cmd.toArray(new String[0])));
    }

    static Object get(Object o, String name) throws Exception {
        return field(OCDaemon.class, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(OCDaemon.class, name).set(o, value);
    }

    static Object call(OCDaemon d, String name, Object... args) throws Exception {
        for (Method m : OCDaemon.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(d, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
