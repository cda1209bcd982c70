/*
 * Tests drive AgentAttributeDecoratorService end to end. Each test writes a JSON attribute
 * configuration, plus an agent profile that names it, into a temporary folder and starts the
 * service on a StandInAgent. It then checks results in one of two ways: it connects an
 * EnterpriseManager, calls run and reads the attributes of the last graph-store POST, or it
 * completes a trace event through the agent's post-processors and reads the parameters the event
 * gained. Before each test, the feature is switched on through a static setter. Start-up waits out
 * the service's first scheduled run, so assertions see only requests the test itself caused.
 */
package com.ca.apm.agent.attribute.extension.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.attribute.extension.tasks.ExternalAttributesTask;
import com.ca.apm.agent.attribute.extension.tasks.ManifestAttributesTask;
import com.ca.apm.agent.attribute.extension.tasks.SentinelFileValuesTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.connection.EnterpriseManager;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentAttributeDecoratorServiceTest {

    /**
     * Application attributes reach trace events under this prefix plus the attribute name, e.g.
     * "TTPlugin.globalAttribute.app.tier".
     */
    private static final String APP_PREFIX = "TTPlugin.globalAttribute.app.";

    /**
     * Each test gets a fresh root, so fixed names such as config.json and app.jar never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records every request in order; tests compare its request count before and after run to
     * prove that nothing was sent.
     */
    private final EnterpriseManager enterpriseManager = new EnterpriseManager();

    private StandInAgent agent;

    private AgentAttributeDecoratorService service;

    @Before
    public void enable() {
        // The switch is static, so it is set again before every test rather than left to whatever
        // an earlier test did; startErrorsLeaveTheServiceOff also calls this once per profile.
        AgentAttributeDecoratorService.setKEnableFeature(true);
    }

    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The jar holds only a manifest; the configuration maps app.jar to application Shop, so this
     * main attribute is what Shop's trace events gain.
     */
    private void writeJar(String mainAttribute, String value) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(mainAttribute, value);
        new JarOutputStream(new FileOutputStream(new File(folder.getRoot(), "app.jar")), manifest).close();
    }

    /** @return the profile line naming a configuration with every section, external and sentinel as given */
    private String config(String external, String sentinel) throws IOException {
        // The JSON is written with single quotes and then turned into double quotes, so no value
        // here may contain a quote; passing "" for external or sentinel gives an empty array for
        // that section.
        File json = write("config.json", ("{'systemProperties':['java.version'],'environmentProperties':['PATH'],"
            + "'staticAttributeConfiguration':[{'attributeName':'owner','value':'team'}],"
            + "'externalFileConfiguration':[" + external + "],'sentinelFileConfiguration':[" + sentinel + "],"
            + "'applicationConfiguration':[{'applicationName':'Shop','attributeName':'tier','value':'gold/1'}],"
            + "'manifestFileConfiguration':[{'fileName':'app.jar','applicationName':'Shop'}]}").replace('\'', '"'));
        // Properties.load treats a backslash as an escape, so Windows separators are turned into
        // slashes or the path would arrive mangled.
        return "attribute.decoration.jsonFileName.configuration=" + json.getPath().replace('\\', '/') + "\n";
    }

    private String defaultConfig() throws IOException {
        write("ext.properties", "datacenter=eu\n");
        writeJar("Implementation-Version", "2.0 (beta)");
        // The empty flag file exists, so the sentinel reports valueIfFound "on"; the slashes also
        // keep JSON from reading backslashes as escapes.
        String sentinel = write("maint.flag", "").getPath().replace('\\', '/');
        return config("{'fileName':'ext.properties','delimiter':'=','prefix':''}",
            "{'fileName':'" + sentinel + "','attributeName':'maintenance','valueIfFound':'on',"
                + "'setValueIfNotFound':'true','valueIfNotFound':'off'}");
    }

    private void start(String profile) throws Exception {
        agent = new StandInAgent(write("agent.profile", profile).getPath());
        service = new AgentAttributeDecoratorService();
        service.IAgentService_startService(agent, new HashMap<String, String>());
        // wait for the service's own start-up run, so that it can't report after a test's run
        Field scheduler = AgentAttributeDecoratorService.class.getDeclaredField("ses");
        scheduler.setAccessible(true);
        if (scheduler.get(service) != null) {
            ((ScheduledExecutorService) scheduler.get(service)).submit(() -> { }).get();
        }
    }

    /**
     * Fails with an index error if nothing has been sent; otherwise it checks that the newest
     * request is the graph-store POST and returns its first vertex.
     */
    private JsonObject lastVertex() {
        List<String[]> requests = enterpriseManager.getRequests();
        String[] request = requests.get(requests.size() - 1);
        assertEquals("POST", request[0]);
        assertEquals("/apm/appmap/ats/graph/store", request[1]);
        return JsonParser.parseString(request[2]).getAsJsonObject().getAsJsonObject("graph")
            .getAsJsonArray("vertices").get(0).getAsJsonObject();
    }

    private String reported(String attribute) {
        JsonObject attributes = lastVertex().getAsJsonObject("attributes");
        // Returns null for a missing attribute, which sentinelValueIfNotFoundOnlyWhenSet relies
        // on.
        return attributes.has(attribute) ? attributes.get(attribute).getAsString() : null;
    }

    private Map<String, String> trace(String resource, String application) {
        TransactionComponentData event = new TransactionComponentData(resource, false);
        event.setParameterValue("Application Name", application);
        agent.completeTrace(event);
        // Copying into a TreeMap and dropping the input parameter means an empty result shows that
        // the service added nothing.
        Map<String, String> added = new TreeMap<String, String>(event.getParameters());
        added.remove("Application Name");
        return added;
    }

    @Test
    public void startReportsEachSectionWhileConnected() throws Exception {
        start(defaultConfig());
        agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);
        service.run();

        // The profile sets no host, process or agent name, so the triplet defaults give
        // localhost|Java|Agent.
        assertEquals("AGENT:localhost|Java|Agent", lastVertex().get("id").getAsString());
        // Each section reports under its own prefix: sys., env., usr., ext. and sent.
        assertEquals(System.getProperty("java.version"), reported("sys.java.version"));
        assertEquals(System.getenv("PATH"), reported("env.PATH"));
        assertEquals("team", reported("usr.owner"));
        assertEquals("eu", reported("ext.datacenter"));
        assertEquals("on", reported("sent.maintenance"));

        // Once the connection is down, run must send nothing, so the count stays equal.
        agent.IAgent_getIsengardServerConnection().disconnect();
        int sent = enterpriseManager.getRequests().size();
        service.run();
        assertEquals(sent, enterpriseManager.getRequests().size());
    }

    @Test
    public void serverErrorKeepsReportingClientErrorStopsIt() throws Exception {
        start(defaultConfig());
        // With 503 answered, a second run still sends, so a server error does not stop reporting.
        enterpriseManager.setResponse(503, "Service Unavailable");
        agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);
        service.run();
        int sent = enterpriseManager.getRequests().size();
        service.run();
        assertTrue(enterpriseManager.getRequests().size() > sent);

        enterpriseManager.setResponse(404, "Not Found");
        // This run receives the 404; the count is taken after it, so only the runs that follow
        // must stay silent.
        service.run();
        sent = enterpriseManager.getRequests().size();
        service.run();
        assertEquals(sent, enterpriseManager.getRequests().size());
    }

    @Test
    public void startErrorsLeaveTheServiceOff() throws Exception {
        // The three profiles are: empty, so no configuration is named; one pointing at
        // missing.json; and a valid one with the extension disabled.
        String[] profiles = { "", config("", "").replace("config.json", "missing.json"),
            defaultConfig() + "attribute.decoration.enable.extension=false\n" };
        for (String profile : profiles) {
            enable();
            start(profile);
            agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);
            assertTrue(trace("Frontends|Apps|Shop", "Shop").isEmpty());
            service.run();
            assertTrue(enterpriseManager.getRequests().isEmpty());
            // The same EnterpriseManager collects requests across iterations, so a request from
            // any profile also fails every later check.
            service.IAgentService_stopService(agent);
        }
    }

    @Test
    public void traceEventsOfTheApplicationGetEscapedAttributes() throws Exception {
        start(defaultConfig());
        // "SHOP" still matches application Shop; "(" ")" and "/" become underscores while the
        // space stays, so "2.0 (beta)" becomes "2.0 _beta_" and "gold/1" becomes "gold_1".
        Map<String, String> added = trace("Frontends|Apps|Shop", "SHOP");
        assertEquals("2.0 _beta_", added.get(APP_PREFIX + "Implementation-Version"));
        assertEquals("gold_1", added.get(APP_PREFIX + "tier"));

        // Nothing is added to a resource outside Frontends|Apps|Shop, even for application Shop,
        // or to another application.
        assertTrue(trace("Agent|Heartbeat", "Shop").isEmpty());
        assertTrue(trace("Frontends|Apps|Other", "Other").isEmpty());
    }

    @Test
    public void externalFileRules() throws Exception {
        // In a.properties, only app.color passes: the commented line and db.url lack the app.
        // prefix, app.nodelimiter has no delimiter and app.size.tmp ends in .tmp. In b.properties,
        // only host_id passes: secret_id is excluded by prefix and name lacks _id.
        write("a.properties", "; app.comment=1\napp.nodelimiter\napp.color=blue\napp.size.tmp=3\ndb.url=x\n");
        write("b.properties", "host_id:h1\nsecret_id:s\nname:n\n");
        start(config("{'fileName':'a.properties','delimiter':'=','prefix':'A','includePrefix':'app.',"
            + "'excludeSuffix':'.tmp'},{'fileName':'b.properties','delimiter':':','prefix':'',"
            + "'excludePrefix':'secret','includeSuffix':'_id'}", ""));
        agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);
        service.run();

        Map<String, String> external = new TreeMap<String, String>();
        for (Map.Entry<String, JsonElement> entry : lastVertex().getAsJsonObject("attributes").entrySet()) {
            if (entry.getKey().startsWith("ext.")) {
                external.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // The prefix goes between ext. and the key (ext.A.app.color); an empty prefix adds no
        // extra dot (ext.host_id).
        assertEquals("{ext.A.app.color=blue, ext.host_id=h1}", external.toString());
    }

    @Test
    public void sentinelValueIfNotFoundOnlyWhenSet() throws Exception {
        String absent = new File(folder.getRoot(), "absent.flag").getPath().replace('\\', '/');
        File present = write("present.flag", "");
        // The absent file with setValueIfNotFound true reports "off"; the present file reports
        // "on" regardless of its not-found setting.
        start(config("", "{'fileName':'" + absent + "','attributeName':'set','valueIfNotFound':'off',"
            + "'setValueIfNotFound':'true'},{'fileName':'" + present.getPath().replace('\\', '/') + "',"
            + "'attributeName':'unset','valueIfFound':'on','valueIfNotFound':'off','setValueIfNotFound':'false'}"));
        agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);
        service.run();
        assertEquals("off", reported("sent.set"));
        assertEquals("on", reported("sent.unset"));

        present.delete();
        // After the present file is deleted, this re-check leaves sent.unset out entirely, because
        // its setValueIfNotFound is false.
        new SentinelFileValuesTask(agent, service, null).ITimestampedRunnable_execute(0);
        service.run();
        assertEquals(null, reported("sent.unset"));
    }

    @Test
    public void stopReportsNoConfiguredAttributes() throws Exception {
        start(defaultConfig());
        agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);
        service.IAgentService_stopService(agent);
        // After a stop, the service reports only the vertex's own keys, so every configured
        // attribute has been withdrawn.
        assertEquals("[TTPlugin.sourceID, name, type]",
            new TreeMap<String, Object>(lastVertex().getAsJsonObject("attributes").asMap()).keySet().toString());
    }

    @Test
    public void reloadTasksPickUpChangedFiles() throws Exception {
        start(defaultConfig());
        agent.IAgent_getIsengardServerConnection().connect(enterpriseManager);
        // Nothing has changed since start, so no external reload is due.
        assertFalse(service.checkExternalFileAttributeReload());

        // Modification times are pushed 10 s ahead so they differ from those read at start even
        // where the file system keeps coarse timestamps; each task then runs with that same time.
        long later = System.currentTimeMillis() + 10000;
        write("ext.properties", "datacenter=us\n").setLastModified(later);
        new ExternalAttributesTask(agent, service, null).ITimestampedRunnable_execute(later);
        new File(folder.getRoot(), "maint.flag").delete();
        new SentinelFileValuesTask(agent, service, null).ITimestampedRunnable_execute(later);
        service.run();
        assertEquals("us", reported("ext.datacenter"));
        assertEquals("off", reported("sent.maintenance"));

        writeJar("Implementation-Version", "3.0");
        new File(folder.getRoot(), "app.jar").setLastModified(later);
        new ManifestAttributesTask(agent, service, null).ITimestampedRunnable_execute(later);
        // A rewritten manifest shows up in the next trace event without a restart.
        assertEquals("3.0", trace("Frontends|Apps|Shop", "Shop").get(APP_PREFIX + "Implementation-Version"));
    }
}
