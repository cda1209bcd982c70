/*
 * Graph node holding an id and a map of string attributes; this class only sets both.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Map;

public class Vertex {
	
	private String id;
	private Map<String, String> attributes;
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
