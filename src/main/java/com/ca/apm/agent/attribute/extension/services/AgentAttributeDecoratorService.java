/*
 * Runs as an agent service that collects attributes from system properties, environment variables,
 * static settings, key/value files, sentinel file presence and jar manifests, and keeps them in
 * one shared attributes map. Startup reads a JSON configuration named by an agent property. It
 * fills per-source caches with the load methods, then copies those caches into attributes with the
 * add methods, so the loads must run first. A single daemon thread then runs four refresh tasks
 * each minute and this class's run method at the force report interval, which posts attributes to
 * the connected Enterprise Manager only while the connection observer reports it up. Separately,
 * noticeEvent stamps manifest and per-application attributes onto matching transaction trace
 * components, keyed by the lowercased application name, while a static enable flag gates startup
 * and periodic reporting.
 */
package com.ca.apm.agent.attribute.extension.services;

import com.ca.apm.agent.attribute.extension.model.ApplicationAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.ca.apm.agent.attribute.extension.model.ExternalFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.model.ManifestFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.SentinelFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.ca.apm.agent.attribute.extension.tasks.ApplicationAttributesTask;
import com.ca.apm.agent.attribute.extension.tasks.ExternalAttributesTask;
import com.ca.apm.agent.attribute.extension.tasks.ManifestAttributesTask;
import com.ca.apm.agent.attribute.extension.tasks.SentinelFileValuesTask;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.IEventListener;
import com.wily.introscope.agent.connection.IServerConnectionNotification;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.DelegatingFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.heartbeat.ITimestampedRunnable;
import com.wily.util.properties.hot.BooleanConfigurationProperty;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.LongConfigurationProperty;
import com.wily.util.resource.IResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Acts as agent service for the start and stop lifecycle, as event listener through noticeEvent
 * once registered as a transaction trace post processor, and as the Runnable that startup
 * schedules for forced reports.
 */
public class AgentAttributeDecoratorService implements IDynamicService,
        IEventListener, Runnable {

    /**
     * Prefix for every global parameter that noticeEvent writes; the escaped attribute name
     * follows it.
     */
    private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.app.";
    /**
     * Hot boolean property whose set callback writes kEnableFeature.
     */
    public static final String KENABLE_ATTRIBUTE_EXTENSION =
        "attribute.decoration.enable.extension";
    /**
     * Agent property naming the JSON configuration; a null or empty value disables the feature in
     * initializeProperties.
     */
    private static final String KJSON_FILE_NAME = "attribute.decoration.jsonFileName.configuration";
    private static final String KFORCE_REPORT_INTERVAL =
        "attribute.decoration.forceReportInterval.configuration";
    /**
     * Default force report interval in minutes; the property callback multiplies by
     * MILLI_SECONDS_PER_MINUTE, so 720 becomes 43,200,000 ms, twelve hours between forced reports.
     */
    private static final long FORCE_REPORT_INTERVAL = 720;
    /**
     * 60,000 ms, also used as the initial delay and the period of each refresh task.
     */
    private static final long MILLI_SECONDS_PER_MINUTE = 60 * 1000;

    /** Flag to check if the extension is enabled. Default is enabled. */
    private static boolean kEnableFeature = true;

    /** system properties to be copied to attributes */
    private List<String> systemPropertiesWhiteList =
        new CopyOnWriteArrayList<String>();

    /** environment variables to be copied to attributes */
    private List<String> environmentVariablesWhiteList =
        new CopyOnWriteArrayList<String>();

    /** Static Attribute configuration Properties **/
    private List<StaticAttributeConfiguration> staticAttributeConfiguration =
        new CopyOnWriteArrayList<StaticAttributeConfiguration>();

    /** Application properties **/
    private List<ApplicationAttributeConfiguration> applicationAttributeConfiguration =
        new CopyOnWriteArrayList<ApplicationAttributeConfiguration>();

    /** Manifest attributes */
    private List<ManifestFileConfiguration> manifestAttributeConfiguration =
        new CopyOnWriteArrayList<ManifestFileConfiguration>();

    /** external files */
    private List<ExternalFileConfiguration> externalFilesConfiguration =
        new CopyOnWriteArrayList<ExternalFileConfiguration>();

    /** Sentinel Files Configuration */
    private List<SentinelFileConfiguration> sfcList =
        new CopyOnWriteArrayList<SentinelFileConfiguration>();

    /** Sentinel File Configuration value map */
    private Map<SentinelFileConfiguration, Boolean> sfcValueMap =
        new ConcurrentHashMap<SentinelFileConfiguration, Boolean>();

    /**
     * Last-modified time of each external file as seen by the load and check methods, keyed by the
     * configured file name rather than the resolved path.
     */
    private Map<String, Long> externalAttributeFileModifiedMap =
        new ConcurrentHashMap<String, Long>();

    /**
     * Parsed pairs from all external files, keys already carrying the per-file prefix;
     * addExternalProperties copies them into attributes under ext.
     */
    private Map<String, String> externalFileAttributeValuesMap =
        new ConcurrentHashMap<String, String>();

    /**
     * Configuration path taken from KJSON_FILE_NAME and passed to the util file reader as is.
     */
    private String jsonFileName;

    /**
     * Attribute set posted by run; keys carry a source prefix of sys., env., usr., ext. or sent.
     */
    private Map<String, String> attributes =
        new ConcurrentHashMap<String, String>();

    /**
     * Emptied whenever the Enterprise Manager connection comes up and on stop, where the empty map
     * is what stopService reports.
     */
    private Map<String, String> oldAttributes =
        new ConcurrentHashMap<String, String>();

    /**
     * Last-modified time of each manifest jar keyed by its resolved File; membership also marks a
     * file as tracked for removal detection.
     */
    private ConcurrentHashMap<File, Long> manifestAttributesModifiedMap =
        new ConcurrentHashMap<File, Long>();

    /**
     * Main manifest attributes per lowercased application name, read by noticeEvent.
     */
    private ConcurrentHashMap<String, Attributes> manifestAttributes =
        new ConcurrentHashMap<String, Attributes>();

    /**
     * Application attribute configurations grouped by lowercased application name, read by
     * noticeEvent.
     */
    private ConcurrentHashMap<String, ArrayList<ApplicationAttributeConfiguration>> applicationAttributesValuesMap =
        new ConcurrentHashMap<String, ArrayList<ApplicationAttributeConfiguration>>();

    private IModuleFeedbackChannel log;

    private IAgent fAgent;

    /**
     * True only between connectionUp and connectionDown; reportAttributes does nothing while it is
     * false.
     */
    private AtomicBoolean emStatus = new AtomicBoolean(false);

    /**
     * Directory under which relative external and manifest file names are resolved.
     */
    private String agentHome;

    private ConfigurationManager configManager;

    /**
     * Single-thread scheduler, so the refresh tasks and run never overlap; it stays null when
     * startup returns before scheduling, which is why stopService checks it.
     */
    private ScheduledExecutorService ses;

    private long lastReport;

    /**
     * Module name attached to the log messages of this class.
     */
    private static Module sModule = new Module(
        "AutomaticAttributeDecoration");

    private Configuration configuration = new Configuration();
    /**
     * Milliseconds between forced reports, written only by the set callback of the property
     * registered in initializeProperties; startup unboxes it when scheduling run.
     */
    private Long forceReportInterval;

    @Override
    public void IAgentService_startService(IAgent agent,
                                           Map parameterMap)
        throws Exception {
        // Wraps the agent feedback channel so messages carry this module's name.
        log = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(),
            sModule);
        this.configManager = agent.IAgent_getConfigurationManager();
        // Registering the property lets a hot configuration change flip kEnableFeature later, not
        // only at startup.
        this.configManager.add(new BooleanConfigurationProperty(
            KENABLE_ATTRIBUTE_EXTENSION, Boolean.TRUE,
            agent.IAgent_getModuleFeedback(), sModule,
            agent.IAgent_getStringLocalizer()) {

            public void set(Object value) {
                setKEnableFeature((Boolean) value);
            }

        });

        AttributeDecorationUtil
            .logInfo(log, sModule, "Automatic Attribute Decoration extension, has been started.");
        this.fAgent = agent;
        // Resolved before the enable check, so agentHome is set even when the feature is off.
        this.agentHome = this.getAbsoluteAgentPath();
        // kEnableFeature is static, so a value written earlier by setKEnableFeature, including
        // through the property callback, decides this early return.
        if (!kEnableFeature) {
            return;
        }

        // An incompatible agent API disables the feature before the configuration is read.
        boolean isApiCompatible = AttributeDecorationUtil
            .checkApiCompatibility(log);

        if (!isApiCompatible) {
            setKEnableFeature(false);
            return;
        }

        try {
            initializeProperties();
            // initializeProperties clears the flag when the JSON name is missing or the file is
            // missing or unreadable, so it is checked again.
            if (kEnableFeature) {
                // Registers this instance so noticeEvent receives transaction trace components.
                agent.addTransactionTraceEventPostProcessor(this);

                // Each load fills a cache that a later add call copies into attributes, so the
                // loads must come first; system, environment and static values are copied only
                // here, while run refreshes only the external and sentinel entries.
                loadExternalFileAttributeValues();
                loadSentinelFileConfigurationValues();
                loadManifestFileAttributes();
                loadApplicationAttributes();
                addSystemProperties();
                addEnvironmentVariables();
                addStaticProperties();
                addExternalProperties();
                addSentinelProperties();

                // The factory makes daemon threads, so the scheduler never keeps the JVM alive.
                this.ses = new ScheduledThreadPoolExecutor(1,
                    new AttributeDecorationServiceThreadFactory());
                // Each refresh task first runs one minute after start and then every minute,
                // receiving the current time in milliseconds.
                for (final ITimestampedRunnable task : new ITimestampedRunnable[] {
                    new ExternalAttributesTask(agent, this, log), new SentinelFileValuesTask(agent, this, log),
                    new ManifestAttributesTask(agent, this, log), new ApplicationAttributesTask(agent, this, log) }) {
                    ses.scheduleAtFixedRate(() -> task.ITimestampedRunnable_execute(System.currentTimeMillis()),
                        MILLI_SECONDS_PER_MINUTE, MILLI_SECONDS_PER_MINUTE, TimeUnit.MILLISECONDS);
                }

                // run fires at once, then every forceReportInterval ms, 43,200,000 with the
                // default of 720 minutes.
                ses.scheduleAtFixedRate(this, 0, forceReportInterval,
                    TimeUnit.MILLISECONDS);
                // Registered last; until connectionUp fires, emStatus is false and
                // reportAttributes returns at once, so the immediate first run may send nothing.
                registerObserverForEM();
            }
        }
        catch (Exception e) {
            // Any startup failure is logged and swallowed so the agent keeps starting; tasks
            // scheduled before the failure stay scheduled.
            log.error("Attribute Extension processeing error", e);
        }

    }

    /**
     * Static, so the flag is shared by every instance; it is written by the property callback, the
     * startup checks and reportAttributes on a 4xx reply.
     */
    public static void setKEnableFeature(boolean val) {
        kEnableFeature = val;
    }

    /**
     * Tracks Enterprise Manager connectivity for reportAttributes.
     */
    private void registerObserverForEM() {
        IsengardServerConnectionManager manager = fAgent
            .IAgent_getIsengardServerConnection();
        manager.addConnectionObserver(new IServerConnectionNotification() {

            // Runs on a connection event and only flips state, leaving the next scheduled run to
            // send the attributes.
            public void connectionUp() {
                emStatus.set(true);
                oldAttributes.clear();
            }

            public void connectionDown() {
                emStatus.set(false);
            }
        });
    }

    private void initializeProperties() {
        // The set callback converts minutes to milliseconds, for example 30 becomes 1,800,000;
        // text that is not a whole number makes Long.parseLong throw inside set.
        this.configManager.add(new LongConfigurationProperty(
            KFORCE_REPORT_INTERVAL, FORCE_REPORT_INTERVAL,
            "Force Report Interval Attribute", null, true, false, log,
            sModule, fAgent.IAgent_getStringLocalizer()) {
            public void set(Object value) {
                forceReportInterval = Long.parseLong(value.toString())
                    * MILLI_SECONDS_PER_MINUTE;
            }
        });

        // Read from the agent's indexed properties, not from system properties.
        jsonFileName = fAgent.IAgent_getIndexedProperties().getProperty(
            KJSON_FILE_NAME);

        // Without a file name the feature is turned off and the source lists keep their empty
        // defaults.
        if (jsonFileName == null || jsonFileName.isEmpty()) {
            setKEnableFeature(false);
            AttributeDecorationUtil.logInfo(log, sModule,
                "Unable to load the configuration json File with path null");
        }
        else {
            initializeConfiguration();
        }

    }

    /**
     * Replaces the seven source lists with those from the parsed Configuration; on a missing file
     * or a parse error the feature is disabled and the empty defaults remain.
     */
    private void initializeConfiguration() {
        Reader reader = null;
        try {
            reader = AttributeDecorationUtil.fileReader(jsonFileName);
            AttributeDecorationUtil.logInfo(log, sModule, "JSON file name  "
                + jsonFileName);

            this.configuration = (Configuration) AttributeDecorationUtil.fromJSON(reader, Configuration.class);

            this.systemPropertiesWhiteList = configuration
                .getSystemProperties();
            this.environmentVariablesWhiteList = configuration
                .getEnvironmentProperties();
            this.staticAttributeConfiguration = configuration
                .getStaticAttributeConfiguration();
            this.applicationAttributeConfiguration = configuration
                .getApplicationConfiguration();
            this.externalFilesConfiguration = configuration
                .getExternalFileConfiguration();
            this.manifestAttributeConfiguration = configuration
                .getManifestFileConfiguration();
            this.sfcList = configuration.getSentinelFileConfiguration();
        }
        catch (FileNotFoundException e) {
            setKEnableFeature(false);
            AttributeDecorationUtil.logInfo(log, sModule,
                "Json file doesn't exist , please provide the valid file");

        }
        catch (Exception e) {
            setKEnableFeature(false);
            log.error("Error occured while reading the json properties", e);
        }
    }

    /**
     * Builds the scheduler's threads with numbered names starting at 1.
     */
    private static class AttributeDecorationServiceThreadFactory implements
        ThreadFactory {
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);

        AttributeDecorationServiceThreadFactory() {
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            SecurityManager securityManager = System.getSecurityManager();
            group = (securityManager != null) ? securityManager.getThreadGroup()
                : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the choice to the JVM.
            Thread t = new Thread(group, r,
                "Agent Attribute Decorator Service "
                    + threadNumber.getAndIncrement(), 0);
            t.setDaemon(true);
            // A new thread inherits the creating thread's priority, so it is reset to normal here.
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    /**
     * @return true if a configured external file is new or was modified
     *         since it was last recorded
     */
    public boolean checkExternalFileAttributeReload() {

        // Returns on the first file that needs reloading, so later files are not examined in that
        // call; missing files and per-file errors are skipped.
        for (ExternalFileConfiguration efConfiguration : externalFilesConfiguration) {
            try {
                File f = new File(efConfiguration.getFileName());
                // Relative names resolve under agentHome, for example conf/attrs.properties
                // becomes agentHome/conf/attrs.properties.
                if (!f.isAbsolute()) {
                    f = new File(this.agentHome + File.separator
                        + efConfiguration.getFileName());

                }

                if (f.exists()) {

                    // Looked up by configured name, the same key loadExternalFileAttributeValues
                    // writes.
                    if (externalAttributeFileModifiedMap.containsKey(efConfiguration
                        .getFileName())) {
                        if (f.lastModified() > externalAttributeFileModifiedMap
                            .get(efConfiguration.getFileName())) {
                            return true;
                        }
                    }
                    else {
                        // A first sighting is recorded here, so a second call without changes
                        // returns false for that file; a modified file's newer time is not stored
                        // here, so it keeps returning true until loadExternalFileAttributeValues
                        // records it.
                        externalAttributeFileModifiedMap.put(
                            efConfiguration.getFileName(), f.lastModified());
                        return true;
                    }
                }
            }
            catch (Exception e) {

                log.warn(e.getMessage());
                log.debug(e);
            }
        }
        return false;
    }

    /**
     * @return true if a configured manifest file is not yet tracked or was
     *         modified since it was last loaded
     */
    public boolean checkManifestFileAttributeReload() {

        // Unlike the external check this records nothing, so a file keeps reporting true until
        // loadManifestFileAttributes stores its time.
        for (ManifestFileConfiguration mfConfiguration : manifestAttributeConfiguration) {

            try {
                File f = new File(mfConfiguration.getFileName());
                if (!f.isAbsolute()) {
                    f = new File(this.agentHome + File.separator
                        + mfConfiguration.getFileName());

                }

                if (f.exists()) {
                    // Keyed by the resolved File, matching what loadManifestFileAttributes stores.
                    if (!manifestAttributesModifiedMap
                        .containsKey(f)) {
                        return true;
                    }
                    else if (f.lastModified() > manifestAttributesModifiedMap
                        .get(f)) {
                        return true;
                    }
                }
            }
            catch (Exception e) {
                log.warn(e.getMessage());
                log.debug(e);
            }
        }
        return false;
    }

    /**
     * @return the directory of the agent profile, or "wily" if it cannot be
     *         determined
     */
    private String getAbsoluteAgentPath() {
        try {
            IResource profileResource = fAgent.IAgent_getConfigurationResource();
            // Uses the parent directory of the agent profile file; when the configuration resource
            // is missing or not a file, agentHome is returned unchanged, which is null on the
            // first startup call.
            if (profileResource != null && profileResource.IResource_isFileResource()) {
                File profileDirectory = new File(
                                        profileResource.IResource_getLocation())
                                        .getParentFile();

                agentHome = profileDirectory
                                        .getAbsolutePath();
            }
        }
        catch (Exception e) {
            log.warn(e.getMessage());
            log.debug(e);
            // Any failure falls back to the relative directory wily.
            agentHome = "wily";
        }
        return agentHome;

    }

    /**
     * Rebuilds the external caches from scratch: both maps are cleared first, so pairs from files
     * that vanished drop out of the values map, and each existing file's time is recorded before
     * it is parsed.
     */
    public void loadExternalFileAttributeValues() {

        externalAttributeFileModifiedMap.clear();
        externalFileAttributeValuesMap.clear();
        BufferedReader br = null;

        for (ExternalFileConfiguration efConfiguration : externalFilesConfiguration) {
            try {
                if (efConfiguration != null) {

                    File efFile = new File(efConfiguration.getFileName());
                    if (!efFile.isAbsolute()) {
                        efFile = new File(this.agentHome + File.separator
                            + efConfiguration.getFileName());
                    }

                    // Missing files are logged but get no timestamp, so
                    // checkExternalFileAttributeReload treats them as new once they appear.
                    if (efFile.exists()) {
                        externalAttributeFileModifiedMap
                            .put(efConfiguration.getFileName(),
                                efFile.lastModified());
                        br = new BufferedReader(new FileReader(efFile));
                        loadExternalAttributeValues(br, efConfiguration);
                    }
                    else {
                        AttributeDecorationUtil
                            .logInfo(log, sModule, "External File Not Found " + efConfiguration.getFileName());
                    }
                }
            }
            catch (Exception e) {
                // A failure in one file is logged at debug level and the loop moves to the next
                // file; pairs read from it before the failure stay in the map.
                log.debug("Error processing external file: " + efConfiguration.getFileName(), e);
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (Exception e) {
                        log.debug("Error processing external file,unable to close the buffer reader: ", e);
                    }
                }
            }
        }
    }

    /**
     * @param br
     * @param efConfiguration
     * @throws IOException
     */
    private void loadExternalAttributeValues(BufferedReader br,
                                             ExternalFileConfiguration efConfiguration)
        throws IOException {
        // read the file line by line
        while (br.ready()) {
            // Reads while the reader reports ready; the line is trimmed only as a whole, so with
            // delimiter = the line a = b gives name "a " and value " b".
            String attributeLine = br.readLine().trim();

            if (attributeLine.length() > 0 && !attributeLine.startsWith(";")
                && attributeLine.contains(efConfiguration.getDelimiter())) {

                // Only the first delimiter splits the line and the value starts one character past
                // it, so with delimiter = the line k=v=w gives name k and value v=w.
                String attributeName = attributeLine.substring(0,
                    attributeLine.indexOf(efConfiguration.getDelimiter()));

                String attributeValue = attributeLine
                    .substring(attributeLine.indexOf(efConfiguration
                        .getDelimiter()) + 1);

                // The four filters apply only when set to non-blank text and are checked in order:
                // include prefix, exclude prefix, include suffix, exclude suffix; with include
                // prefix app and exclude suffix .tmp, app.name is kept while app.name.tmp and
                // db.url are dropped.
                if (efConfiguration.getIncludePrefix() != null
                    && efConfiguration.getIncludePrefix().trim().length() > 0
                    && !attributeName.startsWith(efConfiguration
                        .getIncludePrefix())) {
                    AttributeDecorationUtil
                        .logDebug(log, sModule, "external attribute " + attributeName + " doesn't match includeprefix");
                    // if include prefix criteria not met then, ignore this
                    // attribute
                    continue;
                }

                if (efConfiguration.getExcludePrefix() != null
                    && efConfiguration.getExcludePrefix().trim().length() > 0
                    && attributeName.startsWith(efConfiguration
                        .getExcludePrefix())) {
                    AttributeDecorationUtil
                        .logDebug(log, sModule, "external attribute " + attributeName + " matches excludeprefix");
                    // if exclude prefix criteria is met then, ignore this
                    // attribute
                    continue;
                }

                if (efConfiguration.getIncludeSuffix() != null
                    && efConfiguration.getIncludeSuffix().trim().length() > 0
                    && !attributeName.endsWith(efConfiguration
                        .getIncludeSuffix())) {
                    // if include suffix criteria does not met then, ignore this
                    // attribute
                    AttributeDecorationUtil
                        .logDebug(log, sModule, "external attribute " + attributeName
                            + " attribute doesn't match includesuffix");
                    continue;
                }

                if (efConfiguration.getExcludeSuffix() != null
                    && efConfiguration.getExcludeSuffix().trim().length() > 0
                    && attributeName.endsWith(efConfiguration
                        .getExcludeSuffix())) {
                    // if exclude suffix criteria is met then, ignore this
                    // attribute
                    AttributeDecorationUtil
                        .logDebug(log, sModule, "external attribute " + attributeName
                            + " attribute matches excludesuffix");
                    continue;
                }

                // A non-blank prefix is joined with a dot, so prefix cfg and name region give
                // cfg.region, later stored under ext. plus the escaped key; a blank prefix keeps
                // the bare name, a null prefix stores nothing, and a later line or file with the
                // same key overwrites the value.
                if (efConfiguration.getPrefix() != null
                    && efConfiguration.getPrefix().trim().length() > 0) {
                    externalFileAttributeValuesMap.put(
                        efConfiguration.getPrefix() + "." + attributeName,
                        attributeValue);
                }
                else if (efConfiguration.getPrefix() != null
                    && efConfiguration.getPrefix().trim().length() == 0) {
                    externalFileAttributeValuesMap.put(attributeName,
                        attributeValue);
                }

            }
        }
    }

    /**
     * Records for each configured sentinel whether its file exists; the name goes straight to
     * File, so a relative name resolves against the process working directory, not agentHome, and
     * any error counts as absent.
     */
    public void loadSentinelFileConfigurationValues() {
        sfcValueMap.clear();
        for (SentinelFileConfiguration sentinelFileConfiguration : sfcList) {
            try {
                if (sentinelFileConfiguration != null) {
                    if (new File(sentinelFileConfiguration.getFileName())
                        .exists()) {
                        sfcValueMap.put(sentinelFileConfiguration, true);
                    }
                    else {
                        sfcValueMap.put(sentinelFileConfiguration, false);
                    }
                }
            }
            catch (Exception e) {
                sfcValueMap.put(sentinelFileConfiguration, false);
            }
        }
    }

    /**
     * Copies whitelisted environment variables with non-blank values under env. plus the escaped
     * name; a blank value is logged as not found and leaves any earlier entry as it was, while
     * whitelisted names absent from the environment produce no log at all.
     */
    private void addEnvironmentVariables() {
        Map<String, String> environment = System.getenv();
        if (environment == null) {
            return;
        }

        for (Entry<String, String> envEntry : environment.entrySet()) {
            if (environmentVariablesWhiteList.contains(envEntry.getKey())) {
                String val = environment.get(envEntry.getKey());
                if (val != null && val.trim().length() > 0) {
                    attributes.put(
                        "env."
                            + AttributeDecorationUtil.escapeString(envEntry
                                .getKey()), val);
                }
                else {
                    AttributeDecorationUtil.logInfo(log, sModule, "Environment property " + envEntry.getKey()
                        + " not found");
                }
            }
        }

    }

    /**
     * Reads the main manifest attributes of configured files that are new or
     * were modified, and handles tracked files that are no longer found.
     */
    public void loadManifestFileAttributes() {
        // Maps each existing configured file to its lowercased application name; tracked files
        // missing from this map at the end are treated as removed.
        Map<File, String> checkedFiles = new HashMap<File, String>();

        for (ManifestFileConfiguration manifestConfiguration : manifestAttributeConfiguration) {

            if (manifestConfiguration != null) {
                File manifestFile = new File(manifestConfiguration.getFileName());
                if (!manifestFile.isAbsolute()) {
                    manifestFile = new File(this.agentHome + File.separator
                        + manifestFile);
                }

                // A missing file is not added to checkedFiles, so if it was tracked before it is
                // handled as removed below.
                if (!manifestFile.exists()) {

                    AttributeDecorationUtil.logInfo(log, sModule,
                        "Manifest File Configuration not found " + manifestFile);
                    continue;
                }

                Long current = manifestAttributesModifiedMap.get(manifestFile);
                checkedFiles
                    .put(manifestFile, manifestConfiguration.getApplicationName().toLowerCase());
                // Unchanged files are skipped by comparing the stored time for equality, so any
                // change of time, even to an older one, triggers a reload.
                if (null != current) {
                    if (current == manifestFile.lastModified()) {
                        continue;
                    }
                }

                // The time is stored before reading, so a jar that fails to read is not retried
                // until its time changes again.
                manifestAttributesModifiedMap.put(manifestFile,
                    manifestFile.lastModified());
                onChangeManifestFile(manifestConfiguration.getApplicationName().toLowerCase(),
                    manifestFile);
            }
        }

        // Set difference of tracked and checked files; each removed file is dropped from the
        // timestamp map so it counts as new if it returns.
        Set<File> removedFiles = new HashSet<File>(manifestAttributesModifiedMap.keySet());
        removedFiles.removeAll(checkedFiles.keySet());
        for (Iterator<File> it = removedFiles.iterator(); it.hasNext();) {
            File deletedFile = it.next();
            onChangeManifestFile(checkedFiles.get(deletedFile), deletedFile);
            manifestAttributesModifiedMap.remove(deletedFile);
        }
    }

    /**
     * @param appName
     * @param file
     */
    private void onChangeManifestFile(String appName, File file) {
        JarFile jarfile = null;
        try {
            // Reads only the main section of the manifest; a later configuration with the same
            // application name overwrites the entry from an earlier one.
            if (file.exists()) {
                jarfile = new JarFile(file.getAbsolutePath());
                Manifest manifest = jarfile.getManifest();
                Attributes attrs = manifest.getMainAttributes();
                manifestAttributes.put(appName, attrs);

            }
            else {
                this.manifestAttributes.remove(appName);
            }

        }
        catch (Exception e) {
            // Any failure, such as a file that is not a readable jar, is logged at debug level and
            // leaves the earlier entry for appName in place.
            log.debug(e);

        }

        finally {
            if (jarfile != null) {
                try {
                    jarfile.close();
                }
                catch (IOException e) {
                    log.debug(e);
                }
            }
        }

    }

    /**
     * Copies whitelisted system properties under sys. plus the escaped name; stringPropertyNames
     * yields only keys whose key and value are both strings.
     */
    private void addSystemProperties() {
        Properties properties = System.getProperties();
        if (properties == null) {
            return;
        }
        for (String propertyKey : properties.stringPropertyNames()) {
            if (this.systemPropertiesWhiteList.contains(propertyKey)) {
                String val = properties.getProperty(propertyKey);
                if (val != null) {
                    attributes.put(
                        "sys." + AttributeDecorationUtil.escapeString(propertyKey), val);
                }
                else {
                    AttributeDecorationUtil
                        .logInfo(log, sModule, "System property " + propertyKey + " not found");
                }
            }
        }
    }

    /**
     * Adds each static pair under usr. plus the escaped name; the value is stored unescaped, and a
     * later entry with the same name wins.
     */
    private void addStaticProperties() {
        for (StaticAttributeConfiguration sConfiguration : staticAttributeConfiguration) {
            if (sConfiguration != null) {
                String attributeKey = "usr."
                    + AttributeDecorationUtil.escapeString(sConfiguration.getAttributeName());
                attributes.put(attributeKey, sConfiguration.getValue());
            }
        }
    }

    /**
     * Rebuilds the per-application index: configurations whose application names match after
     * lowercasing share one list, kept in configuration order.
     */
    public void loadApplicationAttributes() {
        applicationAttributesValuesMap.clear();
        for (ApplicationAttributeConfiguration applicationAttribConfiguration : applicationAttributeConfiguration) {

            if (applicationAttribConfiguration != null) {
                ArrayList<ApplicationAttributeConfiguration> applicationAttributesConfigs =
                    this.applicationAttributesValuesMap
                        .get(applicationAttribConfiguration.getApplicationName().toLowerCase());
                if (applicationAttributesConfigs == null) {
                    applicationAttributesConfigs =
                        new ArrayList<ApplicationAttributeConfiguration>();
                }
                applicationAttributesConfigs.add(applicationAttribConfiguration);
                this.applicationAttributesValuesMap
                    .put(applicationAttribConfiguration.getApplicationName().toLowerCase(),
                        applicationAttributesConfigs);
            }
        }
    }

    /**
     * Copies the parsed external pairs under ext. plus the escaped key, overwriting earlier values
     * with the same key; run calls this before each report.
     */
    private void addExternalProperties() {
        for (Entry<String, String> entry : externalFileAttributeValuesMap
            .entrySet()) {
            attributes.put(
                "ext." + AttributeDecorationUtil.escapeString(entry.getKey()),
                externalFileAttributeValuesMap.get(entry.getKey()));
        }
    }

    /**
     * For each sentinel with a recorded result, a present file sets sent. plus the name to
     * valueIfFound; an absent file sets valueIfNotFound or removes the key. The name is not
     * escaped here, unlike the other sources.
     */
    private void addSentinelProperties() {
        for (SentinelFileConfiguration sentinelFileConfiguration : sfcList) {
            if (null != sentinelFileConfiguration
                && sfcValueMap.containsKey(sentinelFileConfiguration)) {
                if (sfcValueMap.get(sentinelFileConfiguration)) {
                    attributes.put(
                        "sent." + sentinelFileConfiguration.getAttributeName(),
                        sentinelFileConfiguration.getValueIfFound());
                }
                else {
                    // Only the text true, in any case, enables the not-found value; any other
                    // text, or null, counts as false.
                    if (Boolean.parseBoolean(sentinelFileConfiguration.getSetValueIfNotFound())) {
                        attributes.put(
                            "sent." + sentinelFileConfiguration.getAttributeName(),
                            sentinelFileConfiguration.getValueIfNotFound());
                    }
                    else {
                        attributes.remove("sent." + sentinelFileConfiguration.getAttributeName());
                    }
                }
            }
        }
    }

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_stopService(IAgent agent) throws Exception {
        if (ses != null) {
            ses.shutdown();
            // Gives running tasks up to 100 ms to finish after shutdown, then interrupts whatever
            // is left.
            ses.awaitTermination(100, TimeUnit.MILLISECONDS);
            ses.shutdownNow();
        }

        systemPropertiesWhiteList.clear();
        environmentVariablesWhiteList.clear();
        externalFilesConfiguration.clear();
        sfcList.clear();
        oldAttributes.clear();
        attributes.clear();
        // oldAttributes was just emptied, so this sends an empty attribute set, and only while the
        // Enterprise Manager connection is up.
        reportAttributes(oldAttributes);
        externalFileAttributeValuesMap.clear();
        externalAttributeFileModifiedMap.clear();
        staticAttributeConfiguration.clear();
        sfcValueMap.clear();
        manifestAttributeConfiguration.clear();
        manifestAttributesModifiedMap.clear();
        manifestAttributes.clear();
        applicationAttributesValuesMap.clear();
        applicationAttributeConfiguration.clear();
        AttributeDecorationUtil
            .logInfo(log, sModule, "Automatic Attribute Decoration  field extension, has been stopped.");
    }

    /**
     * Converts the given map through the util into a JSON graph built with a new Vertex and Graph,
     * and posts it to the topology store endpoint through the connected server's post office.
     */
    public void reportAttributes(Map<String, String> topologyAttributes)
        throws IOException {
        // Returns without sending while disconnected; the map is not kept for a later attempt.
        if (!emStatus.get()) {
            return;
        }
        try {
            Vertex vertex = new Vertex();
            Graph graph = new Graph();
            String atcAttributeJson = AttributeDecorationUtil.reportAttributes(topologyAttributes, fAgent, vertex, graph);
            AttributeDecorationUtil
                .logInfo(log, sModule,
                    "Attributes reported from Automatic Attribute Decorator extension to Enterprise Manager are" + atcAttributeJson);

            RemoteHttpCallClient client = new RemoteHttpCallClient(
                fAgent.IAgent_getIsengardServerConnection().getConnectedServer()
                    .getPostOffice());
            RemoteHttpResponse ret = client.doPost("/apm/appmap/ats/graph/store",
                atcAttributeJson, null);

            // The status class comes from integer division, so 204/100 is 2 for success and
            // 404/100 is 4; any reply outside 2xx is logged with its reason and body.
            if (ret.getHttpCode() / 100 != 2) {
                log.error("Unexpected respond from topology store: "
                    + ret.getHttpCode()
                    + " "
                    + ret.getReasonPhrase()
                    + " Body:"
                    + (ret.getResponseBody() == null ? null : new String(ret
                    .getResponseBody())));
            }
            else {
                AttributeDecorationUtil
                    .logInfo(log, sModule, "Automatic Attribute Decorator extension attributes sent to EM successfully");
            }
            // a client error from the endpoint disables further reporting
            if (ret.getHttpCode() / 100 == 4) {
                log.error("Automatic Attribute Decoration extension, can't find required API.Incompatiable Enterprise Manager or Agent version..");
                log.error("Automatic Attribute Decoration extension has been stopped");
                // Clearing the static flag makes later run calls skip reporting; noticeEvent does
                // not check the flag and keeps decorating.
                setKEnableFeature(false);
            }
        }
        catch (Exception e) {
            // Any failure is logged and not rethrown, so an exception never escapes to the
            // scheduler and the periodic run keeps firing.
            log.error(e);
        }
    }

    /**
     * 
     * @param event
     * @param unescapedKey
     * @param unescapedValue
     */
    private void setEscapedGlobalParameterValue(TransactionComponentData event,
                                                String unescapedKey,
                                                String unescapedValue) {
        // Both key and value are escaped, and the key gains KGLOBAL_ATTRIBUTE_PREFIX in front.
        event
            .setParameterValue(
                KGLOBAL_ATTRIBUTE_PREFIX
                    + AttributeDecorationUtil.escapeString(unescapedKey),
                AttributeDecorationUtil.escapeString(unescapedValue)
            );
    }

    @Override
    public void noticeEvent(TransactionComponentData event) {
        String resource = event.getResource();
        // Only frontend, backend, servlet and server-side web service components are decorated;
        // all others pass through unchanged.
        if (resource.startsWith("Frontend") || //$NON-NLS-1$
            resource.startsWith("Backend") || //$NON-NLS-1$
            event.isServlet() ||
            resource.startsWith("WebServices|Server|")) {
            @SuppressWarnings({ "rawtypes" })
            Map parameters = event.getParameters();
            // The application name parameter is lowercased to match both indexes; without it
            // nothing is added.
            String appName = (String) parameters.get("Application Name");
            if (appName != null) {
                Attributes attrib =
                    this.manifestAttributes.get(appName.toLowerCase());
                if (attrib != null) {
                    // Manifest attributes are written before the configured application attributes
                    // for the same application.
                    for (Iterator<?> it = attrib.keySet().iterator(); it
                        .hasNext();) {
                        String attrName = it.next().toString();
                        String attrValue = attrib.getValue(attrName);
                        setEscapedGlobalParameterValue(event, attrName, attrValue);
                    }
                }
                ArrayList<ApplicationAttributeConfiguration> appAttribConfigs =
                    this.applicationAttributesValuesMap
                        .get(appName.toLowerCase());
                noticeEventInternal(event, appAttribConfigs);
            }
        }
    }

    private void noticeEventInternal(TransactionComponentData event,
                                     ArrayList<ApplicationAttributeConfiguration> appAttribConfigs) {
        // With no configurations for the application there is nothing to add.
        if (appAttribConfigs == null) {
            return;
        }
        for (ApplicationAttributeConfiguration appAttribConfig : appAttribConfigs) {
            // Skips configurations with a null or empty name or an empty value.
            if (appAttribConfig.getAttributeName() != null
                && !appAttribConfig.getAttributeName().isEmpty()
                && !appAttribConfig.getValue().isEmpty()) {
                setEscapedGlobalParameterValue(event,
                    appAttribConfig.getAttributeName(),
                    appAttribConfig.getValue());
            }
        }
    }

    @Override
    public void run() {
        // Reads the static flag, so a 4xx reply or a hot property change stops reporting without
        // cancelling the schedule.
        if (AgentAttributeDecoratorService.kEnableFeature) {
            AttributeDecorationUtil
                .logDebug(log, sModule, "Run method invokation at " + new SimpleDateFormat("HH:mm:ss:ms").format(new Date()));

            try {
                // Refreshes the external and sentinel entries from their caches, which the public
                // load methods rebuild, before sending the whole map.
                addExternalProperties();
                addSentinelProperties();
                reportAttributes(attributes);
            }
            catch (IOException e) {
                log.error(e);
            }
        }
    }
}
