/*
 * Static helpers used across the extension: a reflection probe for the agent and server APIs it
 * depends on, Gson-based JSON conversion, a builder for the JSON payload that reports agent
 * attributes, string sanitising, and logging guarded by log level. reportAttributes builds its
 * output through toJSON. The private constructor prevents instances.
 */
package com.ca.apm.agent.attribute.extension.util;

import com.ca.apm.agent.attribute.extension.model.ATCAttribute;
import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.google.gson.Gson;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.IEventListener;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeDecorationUtil {
	
	/**
	 * Each character in this class is replaced by an underscore in escapeString.
	 */
	private static final String INVALID_CHARACTER_REGEX = "[()\\\\/${}*=&^:|]";
	/**
	 * This is the maximum length escapeString returns; longer results are cut to this many
	 * characters.
	 */
	private static final int ESCAPED_STRING_LENGTH = 128;
	
	private AttributeDecorationUtil() {
		
	}
	
	/**
	 * Probes by reflection for a class and three method signatures. Any exception, such as a
	 * missing class or method, is logged and turns the result to false; otherwise the result is
	 * true.
	 */
	public static boolean checkApiCompatibility(IModuleFeedbackChannel log) {
		boolean isCompatible = true;
		try {
			Class.forName("com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient");
			RemoteHttpCallClient.class.getMethod("doPatch", String.class, String.class, Map.class);
			RemoteHttpCallClient.class.getMethod("doPost", String.class, String.class, Map.class);
			IAgent.class.getMethod("addTransactionTraceEventPostProcessor", IEventListener.class);
		} catch (Exception e) {
			log.error("Automatic Attribute Decoration  field extension, can't find required API. Incompatiable Enterprise Manager or Agent version..");
			log.error("Automatic Attribute Decoration extension has been stopped");
			log.debug(e);
			isCompatible = false;
		}
		return isCompatible;
	}
	
	/**
	 * A new Gson instance is created on each call, and the result must be cast by the caller.
	 */
	public static Object fromJSON(String json, Class type) {
		return new Gson().fromJson(json, type);
	}
	
	public static Object fromJSON(Reader reader, Class type) {
		return new Gson().fromJson(reader, type);
	}
	
	public static String toJSON(Object atcAttribute) {
		return new Gson().toJson(atcAttribute);
	}
	
	public static Reader fileReader(String jsonFileName) throws FileNotFoundException {
		return new FileReader(jsonFileName);
	}
	
	/**
	 * Builds a one-vertex graph for this agent and returns it as JSON. Entries from
	 * topologyAttributes are put after name, type and the source ID, so matching keys override
	 * them. For example, the triplet h, p, a gives the name "h|p|a" and the vertex id
	 * "AGENT:h|p|a". The vertex and graph passed in are changed in place.
	 */
	public static String reportAttributes(Map<String, String> topologyAttributes, IAgent agent, Vertex vertex, Graph graph) {
		ATCAttribute atcAttribute = new ATCAttribute();
		Map<String, String> attributes = new HashMap<>();
		atcAttribute.setLayer("APM_INFRASTRUCTURE");
		List<Vertex> vertices = new ArrayList<>();
		List<Map<String, String>> edges = new ArrayList<>();
		String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
		String qualifiedAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];
		attributes.put("name", qualifiedAgent);
		attributes.put("type", "AGENT");
		attributes.put("TTPlugin.sourceID", "AutomaticAttributeDecoratorExtension");
		for (Map.Entry<String, String> entry : topologyAttributes.entrySet()) {
			attributes.put(entry.getKey(), entry.getValue());
		}
		vertex.setId("AGENT:" + qualifiedAgent);
		vertex.setAttributes(attributes);
		vertices.add(vertex);
		graph.setVertices(vertices);
		graph.setEdges(edges);
		atcAttribute.setGraph(graph);
		return toJSON(atcAttribute);
	}
	
	/**
	 * A null input returns an empty string. For example, "a:b/c" becomes "a_b_c", and a
	 * 200-character result keeps only its first 128 characters.
	 */
	public static String escapeString(String unescapedString) {
		String escapedString = "";
		if (unescapedString != null) {
			escapedString = unescapedString.replaceAll(INVALID_CHARACTER_REGEX, "_");
			if (escapedString.length() > ESCAPED_STRING_LENGTH) {
				return escapedString.substring(0, ESCAPED_STRING_LENGTH);
			}
		}
		return escapedString;
	}
	
	public static void logInfo(IModuleFeedbackChannel log, Module sModule, String infoMsg) {
		// Checking the level first skips the log call when info is off for this module.
		if (log.isInfoEnabled(sModule)) {
			log.info(infoMsg);
		}
	}
	
	public static void logDebug(IModuleFeedbackChannel log, Module sModule, String debugMsg) {
		if (log.isDebugEnabled(sModule)) {
			log.debug(debugMsg);
		}
	}
}
