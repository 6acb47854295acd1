/*
 * Runs a workflow daemon from the command line: main publishes logging settings as system
 * properties, configures log4j, links a "-latest" log file and merges extra arguments from a JVM
 * property before constructing the daemon. The constructor parses options, carries out license
 * commands (which may end the JVM), resolves the ff-tools path and the project file, then builds
 * the MyOnCore application. start() opens the project, reapplies -var and -pub values, optionally
 * runs the workflows, enables the servers, discovery and a reload watcher. Static fields carry
 * state that main fills before any instance exists and that the instance later reads.
 */
package com.fensabex.oncore.daemon;

import com.fensabex.core.app.OCDiscover;
import com.fensabex.core.app.OnCoreApplicationBase;
import com.fensabex.core.app.OnCoreApplicationRemote;
import com.fensabex.core.app.OnCorePreferences;
import com.fensabex.core.lib.DirectoryWatcher;
import com.fensabex.core.lib.DirectoryWatcherListener;
import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.Workflow;
import com.fensabex.guikit.TOAGuiKit;
import com.fensabex.license.TOALicenseKit;
import com.fensabex.oncoredaemon.PrefDummyDaemon;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Holds the parsed options of one daemon run; the static fields are shared with main because main
 * sets them before the constructor runs.
 */
@SuppressWarnings("ALL")
public class OCDaemon {
    /**
     * Serves both as the -license subcommand prefix and as the marker value stored in license to
     * ask checkLicense for a status report.
     */
    public static final String LICENSE_STATUS_STR = "status";
    /**
     * Stays 0 unless -discover parses; start() and startDiscoverService only act on values above
     * 1023.
     */
    private static int discoPort;
    /**
     * Null means OCDiscover keeps its own group.
     */
    private static String discoGroup;
    /**
     * Location the class was loaded from; null when there is no code source or the URI is
     * malformed, and then every relative lookup is skipped.
     */
    private static Path jarlocation;
    /**
     * Created asynchronously on the event thread by main and hidden by start() once a project is
     * open.
     */
    private static SplashWindow splashWindow;
    /**
     * Read from a system property in main, default true; checkProjectFile only shows a file dialog
     * when this is false.
     */
    private static boolean headless;
    private final static String logBaseName = "onCore-Daemon";
    /**
     * log4j root logger spec, published as the rootLogger system property; -stdout adds the stdout
     * appender.
     */
    private static String rootLogger = "TRACE, file";

    static {
        // Runs once at class load so jarlocation is ready for checkFFPath, checkProjectFile and
        // the splash lookup.
        CodeSource code_source = OCDaemon.class.getProtectionDomain().getCodeSource();
        if (code_source != null) {
            try {
                // Going through toURI turns the URL into a real path, so escaped characters such
                // as spaces are decoded.
                jarlocation =  Paths.get(code_source.getLocation().toURI());
            } catch (URISyntaxException e) {
                Logging.logException(e);
            }
        }
    }
    /**
     * Assigned last in the constructor, so nothing called earlier in the constructor may use it.
     */
    private final OnCoreApplicationRemote onCore;
    private Thread discoverThread;
    private boolean forceRun;
    /**
     * Absolute path set by checkProjectFile; openProject() and the autoreload watcher both use it.
     */
    private String fileName;
    /**
     * Starts true and is cleared when an option needing a value sits at or consumes the last
     * argument. Example: "-tcp 5000" clears it (5000 is the value), "-tcp 5000 p.ocp" keeps it, so
     * p.ocp is taken as the project file.
     */
    private boolean bHasFileInArgs;
    private boolean enableTracing;
    private boolean enableAutoReload;
    private DirectoryWatcher watcher;
    private String daemonId;
    /**
     * 0 when the option is absent; start() passes both to onCore as parsed.
     */
    private int startPort;
    private int endPort;
    /**
     * For these three ports 0 means the option was absent or unparsable, -1 means "auto"; start()
     * enables a server for any nonzero value.
     */
    private int tcpPort;
    private int webPort;
    private int restPort;
    /**
     * May be rewritten to an absolute path by checkFFPath.
     */
    private String ffPath;
    /**
     * File-appender level name and root-logger level; -loglevel always sets both together.
     */
    private String logLevel = Logging.levelNames[0];
    private Level outputLogLevel = Level.INFO;
    /**
     * "" means use the stored key, null means remove it, LICENSE_STATUS_STR means report status,
     * anything else is a key to install.
     */
    private String license = ""; // null to remove license

    /**
     * Variable name to value from -var; a repeated name keeps the last value given.
     */
    private final Map<String, String> varValMap = new HashMap<>();
    /**
     * Published input port name to value from -pub.
     */
    private final Map<String, String> pubValMap = new HashMap<>();
    /**
     * Persistent store that holds the key under "licensekey".
     */
    private final Preferences prefs = OnCorePreferences.create(PrefDummyDaemon.class);
    /**
     * Set by any -license command that has a value; turns a missing project file into
     * NoFuzzException, which main ends with a quiet exit 0.
     */
    private boolean noFuzz;

    /**
     * Throws NoFuzzException or NoProjectFileException when no project file can be resolved;
     * license commands may instead end the JVM directly.
     */
    public OCDaemon(String[] _args) throws NoProjectFileException, NoFuzzException {
        OnCoreApplicationBase.setUsage(TOALicenseKit.TOAProduct_OnCoreDaemon);


        // Parsing must come first because license, ffPath, ports and log levels are all fields it
        // fills.
        parseArguments(_args);

        // Runs before the project lookup, so "-license remove" or "status" can finish without any
        // project file.
        checkLicense();

        checkFFPath();

        if (!checkProjectFile(_args)) {
            if (noFuzz) {
                throw new NoFuzzException();
            } else {
                throw new NoProjectFileException("no project file");
            }
        }

        // Levels are applied only after the project file is resolved; earlier messages follow the
        // configuration main loaded.
        Logger.getRootLogger().setLevel(outputLogLevel);
        Logging.setFileAppenderLevel(logLevel);
        Logging.setTraceEnabled(enableTracing);

        // Ports and ffPath are handed to the application here; start() sets the nonzero ports
        // again and switches their servers on.
        onCore = new MyOnCore(prefs, tcpPort, webPort, restPort, ffPath, this);
    }

    /**
     * Walks the arguments once; options with a value advance i with ++i so the value is never read
     * as an option, and unknown arguments are skipped.
     */
    private void parseArguments(String[] _args) {
        bHasFileInArgs = true;
        for (int i = 0; i < _args.length; i++) {
            String arg = _args[i];

            // Takes no value; the check below only marks that a trailing -f leaves no file
            // argument.
            if (arg.equals("-f") || arg.equals("--forceRun")) {
                forceRun = true;

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }
            } else if(arg.equals("-tcp")) {
                if (_args.length > i + 1) {
                    String portStr = _args[++i];
                    // Any value starting with "auto" gives -1; e.g. "-tcp auto" stores -1 and
                    // start() enables the TCP server on it.
                    if (portStr.startsWith("auto")) {
                        tcpPort = -1;
                    } else {
                        // On a parse failure tcpPort keeps its previous value, 0 by default, so
                        // the server stays off.
                        try {
                            tcpPort = Integer.parseInt(portStr);
                        } catch (NumberFormatException e) {
                            Logging.error("could not parse: " + portStr + ". Ignoring tcp-port.");
                        }
                    }
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-web")) {
                if (_args.length > i + 1) {
                    String portStr = _args[++i];
                    if (portStr.startsWith("auto")) {
                        webPort = -1;
                    } else {
                        try {
                            webPort = Integer.parseInt(portStr);
                        } catch (NumberFormatException e) {
                            Logging.error("could not parse: " + portStr + ". Ignoring websocket-port.");
                        }
                    }
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-rest")) {
                if (_args.length > i + 1) {
                    String portStr = _args[++i];
                    if (portStr.startsWith("auto")) {
                        restPort = -1;
                    } else {
                        try {
                            restPort = Integer.parseInt(portStr);
                        } catch (NumberFormatException e) {
                            Logging.error("could not parse: " + portStr + ". Ignoring rest-port.");
                        }
                    }
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-ffpath")) {
                if (_args.length > i + 1) {
                    ffPath = _args[++i];
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-trace")) {
                enableTracing = true;

            } else if (arg.equals("-id")) {
                if (_args.length > i + 1) {
                    daemonId = _args[++i];
                }
                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }
            } else if (arg.equals("-discover")) {
                // Unlike the server ports, no "auto" form exists here; a bad value leaves
                // discoPort as it was.
                if (_args.length > i + 1) {
                    String portStr = _args[++i];
                    try {
                        discoPort = Integer.parseInt(portStr);
                    } catch (NumberFormatException e) {
                        Logging.error("could not parse: " + portStr);
                    }
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-group")) {
                if (_args.length > i + 1) {
                    discoGroup = _args[++i];
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-startport")) {
                if (_args.length > i + 1) {
                    String portStr = _args[++i];
                    try {
                        startPort = Integer.parseInt(portStr);
                    } catch (NumberFormatException e) {
                        Logging.error("could not parse: " + portStr);
                    }
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-endport")) {
                if (_args.length > i + 1) {
                    String portStr = _args[++i];
                    try {
                        endPort = Integer.parseInt(portStr);
                    } catch (NumberFormatException e) {
                        Logging.error("could not parse: " + portStr);
                    }
                }

                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }

            } else if (arg.equals("-var")) {
                if (_args.length > i + 1) {
                    String nameVal = _args[++i];
                    // Only the first two pieces count: "a=b=c" stores "b"; "a=" splits to one
                    // piece and is dropped.
                    String[] parts = nameVal.split("=");
                    if (parts.length > 1) {
                        varValMap.put(parts[0], parts[1]);
                    }
                }
                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }
            } else if (arg.equals("-pub")) {
                if (_args.length > i + 1) {
                    String nameVal = _args[++i];
                    String[] parts = nameVal.split("=");
                    if (parts.length > 1) {
                        pubValMap.put(parts[0], parts[1]);
                    }
                }
                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }
            } else if (arg.equals("-loglevel")) {
                if (_args.length > i + 1) {
                    String levelStr = _args[++i];
                    // Only all-lower or all-upper spellings match; "Debug" is logged as unknown
                    // and the previous levels remain.
                    if (levelStr.equals("info") || levelStr.equals("INFO")) {
                        logLevel = Logging.levelNames[0];
                        outputLogLevel = Level.INFO;
                    } else if (levelStr.equals("debug") || levelStr.equals("DEBUG")) {
                        logLevel = Logging.levelNames[1];
                        outputLogLevel = Level.DEBUG;
                    } else if (levelStr.equals("warn") || levelStr.equals("WARN")) {
                        logLevel = Logging.levelNames[2];
                        outputLogLevel = Level.WARN;
                    } else if (levelStr.equals("error") || levelStr.equals("ERROR")) {
                        logLevel = Logging.levelNames[3];
                        outputLogLevel = Level.ERROR;
                    } else if (levelStr.equals("fatal") || levelStr.equals("FATAL")) {
                        logLevel = Logging.levelNames[4];
                        outputLogLevel = Level.FATAL;
                    } else if (levelStr.equals("trace") || levelStr.equals("TRACE")) {
                        logLevel = Logging.levelNames[5];
                        outputLogLevel = Level.TRACE;
                    } else {
                        Logging.error("no such log level: " + levelStr);
                    }

                }
                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }
            } else if (arg.equals("-license")) {
                if (_args.length > i + 1) {
                    String licenseCmd = _args[++i];

                    // The key is taken from the text after "install=" and is later passed to
                    // setLicense.
                    if (licenseCmd.startsWith("install=")) {
                        license = licenseCmd.replace("install=", "");
                    } else if (licenseCmd.startsWith("remove")) {
                        license = null;
                    } else if (licenseCmd.startsWith(LICENSE_STATUS_STR)) {
                        license = LICENSE_STATUS_STR;
                    }

                    // Set for any license command with a value, even an unrecognised one, which
                    // then leaves license as "" and the stored key in use.
                    noFuzz = true;
                }
                if (i + 1 >= _args.length) {
                    bHasFileInArgs = false;
                }
            } else if (arg.equals("-autoreload")) {
                enableAutoReload = true;
            } else if (arg.equals("-disableAbsint")) {
                // Applied at parse time as a static setting of OnCoreApplicationRemote, before
                // onCore is constructed.
                OnCoreApplicationRemote.setDisableAbsint(true);

            }
        }
    }

    /**
     * Acts on the license field that parseArguments set; the remove and status branches never
     * return, and an unusable key also exits.
     */
    private void checkLicense() {
        // we got an instruction from commandline
        //
        if (license == null) {
            // The removal is flushed so it persists; a store failure exits with -1, success exits
            // with 0.
            prefs.remove("licensekey");
            try {
                prefs.flush();
            } catch (BackingStoreException _e) {
                Logging.logException(_e);
                System.exit(-1);
            }

            Logging.info("license successfully removed");
            System.exit(0);
        }

        // Status checks the stored key, prints the machine ID and, when licensed, the zero-padded
        // year-month-day expiry; exit code is 0 when licensed, 1 otherwise.
        if (license.equals(LICENSE_STATUS_STR)) {
            license = prefs.get("licensekey", "");
            System.out.println("Machine-ID: " + OnCoreApplicationBase.licenseKit.getVerifierDigest());
            if (OnCoreApplicationBase.isLicensed(license, TOALicenseKit.TOAProduct_OnCoreDaemon, 1)) {
                System.out.println(String.format("license expires on %04d-%02d-%02d", OnCoreApplicationBase.licenseKit.getExpireYear(),
                                                 OnCoreApplicationBase.licenseKit.getExpireMonth(), OnCoreApplicationBase.licenseKit.getExpireDay()));
                System.exit(0);
            } else {
                System.out.println("no license found");
            }
            System.exit(1);
        }

        Logging.info("Machine-ID: " + OnCoreApplicationBase.licenseKit.getVerifierDigest());
        // No install command given, so the key saved earlier is used.
        if (license.isEmpty()) {
            license = prefs.get("licensekey", "");
        }

        // setLicense receives prefs as well; a false result ends the process with exit code 1.
        if (!OnCoreApplicationBase.setLicense(license, prefs)) {
            Logging.info("no valid license found. please contact FensaBex.");
            System.exit(1);
        }
    }

    /**
     * Only a path that does not exist as given is searched for, first under jarlocation, then
     * under a Resources directory two levels above it; e.g. jarlocation /A/Contents/Java/d.jar
     * gives /A/Contents/Resources/<ffpath>.
     */
    private void checkFFPath() {
        if (ffPath != null && !ffPath.isEmpty()) {
            File ffPathFile = new File(ffPath);
            if (!ffPathFile.exists() && jarlocation != null) {
                // maybe relative?
                //
                ffPathFile = new File(jarlocation.toFile(), ffPath);

                if (ffPathFile.exists()) {
                    Logging.info("found ffpath relative to jar: " + ffPath);
                    ffPath = ffPathFile.getAbsolutePath();
                } else {
                    ffPathFile = new File(jarlocation.getParent().getParent().toFile(), "/Resources/" + ffPath);
                    if (ffPathFile.exists()) {
                        Logging.info("found ffpath path relative to Resources: " + ffPath);
                        ffPath = ffPathFile.getAbsolutePath();
                    } else {
                        // The unresolved path is left in ffPath and construction continues.
                        Logging.error("could not find ffpath: " + ffPath);
                    }
                }
            }
        }
    }

    /**
     * Sources are tried in order: the com.fensabex.oncore.project property (as given, then under
     * jarlocation, then under Resources as in checkFFPath), then the last argument, then a file
     * dialog when not headless. On success fileName is always absolute.
     */
    private boolean checkProjectFile(String[] _args) {
        String jvmFileName = System.getProperty("com.fensabex.oncore.project", "");
        if (!jvmFileName.isEmpty()) {

            File pf = new File(jvmFileName);
            if (pf.exists()) {
                Logging.info("using absolute file: " + jvmFileName);
                fileName = pf.getAbsolutePath();
                return true;
            } else if (jarlocation != null) {
                // maybe relative?
                //
                pf = new File(jarlocation.toFile(), jvmFileName);
                if (pf.exists()) {
                    Logging.info("found relative file: " + jvmFileName);
                    fileName = pf.getAbsolutePath();
                    return true;
                } else {
                    pf = new File(jarlocation.getParent().getParent().toFile(), "/Resources/" + jvmFileName);
                    if (pf.exists()) {
                        Logging.info("found relative file: " + jvmFileName);
                        fileName = pf.getAbsolutePath();
                        return true;
                    }
                }
            }
        }

        // When a file argument is expected, a nonexistent last argument returns false at once,
        // without the dialog.
        if (_args.length >= 0 && bHasFileInArgs) {
            File pf = new File(_args[_args.length - 1]);
            if (pf.exists()) {
                fileName = pf.getAbsolutePath();
                return true;
            } else {
                Logging.error("file does not exist: " + pf.getAbsolutePath());
                return false;
            }
        }

        if (!headless) {
            FileDialog fd = new FileDialog((Frame) null, "Open Workflow");
            // The dialog lists only names ending in ".ocp".
            fd.setFilenameFilter((dir, name) -> name.endsWith(".ocp"));
            fd.setVisible(true);
            // A cancelled dialog leaves getFile null and falls through to false.
            if (fd.getFile() != null) {
                fileName = new File(fd.getDirectory() + fd.getFile()).getAbsolutePath();
                return true;
            }
        }

        return false;
    }

    /**
     * Called from MyOnCore.exit; interrupts the discovery thread and waits for it so it has ended
     * before the application shuts down.
     */
    private void performExit() {
        Logging.info("onCore daemon - exit");

        if (discoverThread != null) {
            Logging.info("stopping discover thread");
            discoverThread.interrupt();
            try {
                discoverThread.join();
            } catch (InterruptedException e) {
                Logging.logException(e);
            }
        }
    }

    /**
     * The null check keeps a second call from starting another thread; port and group are only
     * overridden when given.
     */
    private void startDiscoverService() {
        if (discoverThread == null) {
            OCDiscover disco = new OCDiscover(onCore);
            if (discoPort > 1023) disco.setPort(discoPort);
            if (discoGroup != null) disco.setGroup(discoGroup);
            discoverThread = new Thread(disco);
            discoverThread.start();
        }
    }

    /**
     * Loads fileName, then applies -var values, -pub values and forceRun; start() and the
     * autoreload listener both call it, so the overrides are reapplied after every reload.
     */
    private boolean openProject() {

        if (openProject(fileName)) {
            // set variables
            //
            if (!varValMap.isEmpty()) {
                Logging.info("-----------------");
                Logging.info("setting variables");
                varValMap.forEach((name, value) -> {
                    Variable<?> variable = onCore.getProject().getVariable(name);
                    if (variable != null) {
                        variable.setStringValue(value);
                    } else {
                        // Unknown names are only logged at debug level and do not stop loading.
                        Logging.debug("could not find variable with name: " + name);
                    }
                });
            }

            // set published port values
            //
            if (!pubValMap.isEmpty()) {
                Logging.info("-----------------");
                Logging.info("setting published port values");

                pubValMap.forEach((name, value) -> {
                    // Only the first workflow whose published inputs have that port name receives
                    // the value; the break skips the rest.
                    for (Workflow wf : onCore.getProject().getWorkflows()) {
                        Port<?> port = wf.getPublishedInputs().getPortByName(name);
                        if (port != null) {
                            port.setStringValue(value);
                            break;
                        }
                    }
                });
            }

            // force run
            //
            if (forceRun) {
                Logging.info("-----------------");
                Logging.info("force running project");

                // Runs after the values are set, so the started workflows see them.
                onCore.startWorkflows();
            }

            return true;
        }
        return false;
    }

    /**
     * Server, discovery and watcher setup happen only when the project opened; otherwise only an
     * error is logged.
     */
    public void start() {
        if (openProject()) {

            // set ID
            //
            if (daemonId != null) {
                Logging.info("-----------------");
                Logging.info("setting id");
                onCore.setId(daemonId);
            }

            // set port range
            //
            onCore.setPortRangeStart(startPort);
            onCore.setDefaultPortRangeEnd(endPort);

            // A nonzero port, including -1 for "auto", both sets the port and enables the matching
            // server.
            if (tcpPort != 0) {
                onCore.setTcpSocketPort(tcpPort);
                onCore.setTcpServer(true);
            }
            if (webPort != 0) {
                onCore.setWebSocketPort(webPort);
                onCore.setWebSocketServer(true);
            }
            if (restPort != 0) {
                onCore.setRestPort(restPort);
                onCore.setRestServer(true);
            }

            // discover
            //
            if (discoPort > 1023) {
                Logging.info("-----------------");
                Logging.info("start discovery on port: " + discoPort);

                startDiscoverService();
            }

            if (enableAutoReload) {

                // The parent directory is watched for modifications, since the listener filters by
                // file name.
                Path filePath = Paths.get(fileName);
                Logging.info("autoreloading project: " + filePath);

                watcher = new DirectoryWatcher(filePath.getParent(), DirectoryWatcher.MODIFY);
                watcher.addListener(new DirectoryWatcherListener() {
                    @Override
                    public void fileModified(Path path) {
                        // The event path is compared with the bare file name, so only changes to
                        // the project file itself trigger a reload.
                        if (path.compareTo(filePath.getFileName()) == 0) {
                            Logging.debug("reloading project: " + fileName);
                            // Reloads through openProject(), which closes the current project
                            // first; with forceRun the workflows start again.
                            openProject();
                        }
                    }

                    // Created and deleted events are ignored; only modifications reload.
                    @Override
                    public void fileCreated(Path path) {

                    }

                    @Override
                    public void fileDeleted(Path path) {

                    }
                });
                watcher.start();
            }

            // The splash stays up until a project has opened, and is dropped after hiding.
            if (splashWindow != null) {
                splashWindow.setVisible(false);
                splashWindow = null;
            }
        } else {
            Logging.error("could not open: " + fileName);
        }
    }

    public void stop() {
        closeProject();
    }

    /**
     * Always closes the current project first, so a failed load leaves no project open.
     */
    public boolean openProject(String _filepath) {
        closeProject();

        boolean result = onCore.loadReturnBoolean(_filepath);

        if (result) {
            Logging.info("successfully loaded: " + _filepath);

        } else {
            Logging.error("could not open file: " + _filepath);
        }

        return result;
    }

    /**
     * Workflows are stopped before the project is closed.
     */
    private void closeProject() {
        onCore.stopWorkflows();
        onCore.closeProject();
    }

    private static void printHelp() {
        System.out.println();
        System.out.println("onCore Workflow Daemon\n");
        System.out.println("usage: workflow-daemon.jar [options ...] [OCP Project]\n");

        System.out.println("-?, -h, --help\t\tShow this help message.");
        System.out.println("-f, --forceRun\t\tForce to run the Project.");
        System.out.println("-tcp <port> \t\tSet TCP Socket Port. Use 'auto' to use automatic port in range of [startport, endport]");
        System.out.println("-web <port> \t\tSet WebSocket Port. Use 'auto' to use automatic port in range of [startport, endport]");
        System.out.println("-rest <port> \t\tSet Port for RESTful interface. Use 'auto' to use automatic port in range of [startport, endport]");
        System.out.println("-ffpath <path> \t\tSet Path to ff-tools (ffmpeg, ffprobe, ffmbc).");
        System.out.println("-trace \t\t\tforce enable tracing");
        System.out.println("-id <id> \t\tSet OnCore id");
        System.out.println("-discover <port> \tSet discover port. default: 8888");
        System.out.println("-group <group> \t\tSet discover group. default: 224.1.1.224");
        System.out.println("-startport <port> \tSet beginning of port range. default: 10000");
        System.out.println("-endport <port> \tSet end of port range (range excludes this port). default: 20000 (last port is 19999)");
        System.out.println("-var name=value \tSet a value for a variable with name");
        System.out.println("-pub name=value \tSet a value for a published port with name");
        System.out.println("-loglevel level \tSet the log-level for the log-file (and commandline output)");
        System.out.println("-license [cmd]=<license>\tExecutes a license command. Valid commands are: 'install=<license string>', 'remove' and 'status'");
        System.out.println("-log [cmd]=<value>\t\tlog settings. e.g. maxBackupIndex=10, maxFileSize=100MB");
        System.out.println("-autoreload\t\t\tautomatically reloads project if it changed");
        System.out.println("-disableAbsint\t\t\tdisables Absint (ZMQ native libraries are not loaded). any dependencies to ZMQ will fail.");
        System.out.println("-stdout\t\t\tenables logging to std-out");

        System.out.println();
        System.out.println();
    }

    /**
     * Runs before log4j is configured, so it reports through System.out and System.err; it handles
     * help, -stdout and -log and publishes the log limits as system properties.
     */
    private static void checkArgsFirst(String[] args) {

        String logMaxBackupIndex = "1000";
        String logMaxFileSize = "1000MB";

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // "-?" must match exactly, while -h and --help ignore case; help exits even when other
            // arguments are present.
            if (arg.equals("-?") || arg.equalsIgnoreCase("-h") || arg.equalsIgnoreCase("--help")) {
                printHelp();
                System.exit(0);
            } else if (arg.equalsIgnoreCase("-stdout")) {
                rootLogger = "TRACE, stdout, file";
            } else if (arg.equalsIgnoreCase("-log")) {
                if (i + 1 < args.length) {
                    String nextarg = args[i + 1];
                    String[] logCmd = nextarg.split("=");
                    if (logCmd.length == 2) {
                        if (logCmd[0].equalsIgnoreCase("maxBackupIndex")) {
                            try {
                                // Parsed as a double and truncated: "10.7" gives 10 and "1e2"
                                // gives 100.
                                Double d = Double.parseDouble(logCmd[1]);
                                logMaxBackupIndex = "" + d.intValue();
                                System.out.println("setting MaxBackupIndex: " + logMaxBackupIndex);
                            } catch (NumberFormatException _e) {
                                System.err.println("maxBackupIndex: could not parse '" + logCmd[1] + "' to a number. using default: " + logMaxBackupIndex);
                            }
                        } else if (logCmd[0].equalsIgnoreCase("maxFileSize")) {
                            // The suffix check is case-sensitive; "100MB" passes because "100"
                            // parses, while "1.5GB" fails on "1.5" and keeps the default.
                            if (logCmd[1].endsWith("MB") || logCmd[1].endsWith("KB") || logCmd[1].endsWith("GB")) {
                                String numberPart = logCmd[1].substring(0, logCmd[1].length() - 2);
                                try {
                                    Integer.parseUnsignedInt(numberPart);
                                    // The number is only validated; the whole string with its
                                    // suffix is stored.
                                    logMaxFileSize = logCmd[1];
                                    System.out.println("setting MaxFileSize: " + logMaxFileSize);
                                } catch (NumberFormatException _e) {
                                    System.err.println("MaxFileSize could not parse '" + numberPart + "' to a integer. using default: " + logMaxFileSize);
                                }

                            } else {
                                System.err.println("MaxFileSize value has to end with 'KB', 'MB' or 'GB': " + logCmd[1] + ". using default: " + logMaxFileSize);
                            }
                        } else {
                            System.err.println("unknown log command: " + nextarg);
                        }
                    } else {
                        System.err.println("wrong log argument format: " + nextarg);
                    }
                    // a handled -log command ends the early argument scan
                    break;
                }
            }
        }

        // Without a -log command these stay at 1000 backups and 1000MB per file.
        System.setProperty("logMaxBackupIndex", logMaxBackupIndex);
        System.setProperty("logMaxFileSize", logMaxFileSize);
    }

    /**
     * Every system property used by logging is set before PropertyConfigurator.configure, so the
     * properties file can substitute them.
     */
    public static void main(String[] args) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss_S");
        System.setProperty("current.date", dateFormat.format(new Date()));

        String logfile = OnCoreApplicationBase.getLogFile(logBaseName);
        System.setProperty("logfile", logfile);

        checkArgsFirst(args);

        System.setProperty("rootLogger", rootLogger);

        // log4j.properties is looked up next to this class in its package.
        PropertyConfigurator.configure(OCDaemon.class.getResource("log4j.properties"));

        // symlink to latest log
        //
        File logF = new File(logfile);
        // The link sits beside the log file and is named from logBaseName with "-latest.log".
        String latestFileStr = logF.getAbsoluteFile().getParent() + File.separator + logBaseName + "-latest.log";
        File latestFile = new File(latestFileStr);
        try {
            if (latestFile.exists()) {
                // File.exists follows links, so a dangling link reports false; createSymbolicLink
                // then fails with FileAlreadyExistsException and the retry below deletes it once.
                FileUtils.forceDelete(latestFile);
            }
            Files.createSymbolicLink(Paths.get(latestFileStr), Paths.get(logfile));
        } catch (FileAlreadyExistsException e) { // try it again
            try {
                FileUtils.forceDelete(latestFile);
                Files.createSymbolicLink(Paths.get(latestFileStr), Paths.get(logfile));
            } catch (IOException _e) {
                Logging.logException("could not create symlink to latest log", _e);
            }
        } catch (IOException e) {
            // Link failures are only logged; startup continues.
            Logging.logException("could not create symlink to latest log", e);
        }

        Properties prop = new Properties();
        // A missing resource yields null and is skipped silently; a resource without properties is
        // logged as an error.
        try (InputStream is = OCDaemon.class.getResourceAsStream("/com/fensabex/oncore/daemon/build-info.properties");) {
            if (is != null) {
                prop.load(is);
                if (!prop.isEmpty()) {
                    String daemonVersionStr = prop.getProperty("version");
                    Logging.info("onCore daemon version: " + daemonVersionStr);
                } else {
                    Logging.error("onCore daemon version not found");
                }
            }
        } catch (Exception e) {
            Logging.logException(e);
        }

        // Exceptions escaping any thread are logged instead of only printed.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> Logging.logException("uncaught exception:", ex));

        // Extra arguments come from a system property split on single spaces and are placed before
        // the command-line ones, so the last command-line argument still serves as the project
        // file. Example: "-trace -tcp 5000" with ["p.ocp"] gives ["-trace","-tcp","5000","p.ocp"].
        // checkArgsFirst has already run and does not see these.
        String jvmArgsStr = System.getProperty("com.fensabex.oncore.daemon.args", "");
        String[] allargs;
        if (!jvmArgsStr.isEmpty()) {
            String[] jvmArgs = jvmArgsStr.split(" ");
            allargs = new String[jvmArgs.length + args.length];
            System.arraycopy(jvmArgs, 0, allargs, 0, jvmArgs.length);
            System.arraycopy(args, 0, allargs, jvmArgs.length, args.length);
        } else {
            allargs = args;
        }

        // With no arguments at all, help is printed and no daemon is created.
        if (allargs.length == 0) {
            printHelp();
            return;
        }

        // Boolean.valueOf accepts "true" in any case; any other value enables the GUI path.
        headless = Boolean.valueOf(System.getProperty("com.fensabex.oncore.daemon.headless", "true"));

        if (headless) {
            System.setProperty("java.awt.headless", "true");
        } else {
            if (OnCoreApplicationBase.isOSX) {
                // The screen menu bar is used only when that property equals "true" exactly; the
                // two Quartz settings are always applied on macOS.
                String native_mb = System.getProperty("com.fensabex.workflowdesigner.nativeMenuBar", "false");
                boolean useNativeMenuBar = native_mb.equals("true");
                if (useNativeMenuBar) System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
                System.setProperty("apple.awt.graphics.UseQuartz", "true");
            }

            // Runs later on the event thread, after main has moved on.
            SwingUtilities.invokeLater(() -> TOAGuiKit.install());

            // A splash is shown only when its property names a file that exists under the
            // Resources directory two levels above jarlocation.
            if (jarlocation != null) {
                String splashFile = System.getProperty("com.fensabex.oncore.splash", "none");
                if (!splashFile.equals("none")) {
                    File sf = new File(jarlocation.getParent().getParent().toFile(), "/Resources/" + splashFile);
                    if (sf.exists()) {

                        SwingUtilities.invokeLater(() -> {
                            try {
                                splashWindow = SplashWindow.create(sf.getAbsolutePath());
                            } catch (InterruptedException ex) {
                                Logging.logException(ex);
                            }
                        });
                    } else {
                        Logging.error("splash file does not exist: " + splashFile);
                    }
                }
            }
        }

        // The constructor may exit the JVM itself for license commands or an invalid license.
        try {
            OCDaemon daemon = new OCDaemon(allargs);
            if (headless) Logging.info("running in headless mode");
            daemon.start();
        } catch (NoProjectFileException e) {
            // A missing project prints help and exits with 0; after a license command the run ends
            // silently with 0.
            Logging.error("no file to open");
            printHelp();
            System.exit(0);
        } catch (NoFuzzException e) {
            System.exit(0);
        }
    }

    /**
     * Application subclass whose exit stops the daemon's discovery thread before the normal exit
     * runs.
     */
    private class MyOnCore extends OnCoreApplicationRemote {
        private OCDaemon daemon;

        private MyOnCore(Preferences _prefs, int _tcpPort, int _webPort, int _restPort, String _ffPath, OCDaemon _daemon) {
            super(_prefs, _tcpPort, _webPort, _restPort, _ffPath);

            daemon = _daemon;
        }

        @Override
        public void exit() {
            // performExit runs first so the discovery thread is joined before super.exit.
            daemon.performExit();
            super.exit();
        }
    }
}
