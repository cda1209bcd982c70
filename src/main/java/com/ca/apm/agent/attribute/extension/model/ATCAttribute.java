/*
 * Holds a layer name and a Graph; this class only sets them and never reads them back.
 */
package com.ca.apm.agent.attribute.extension.model;

public class ATCAttribute {
	
	private String layer;
	private Graph graph;
	
	public void setLayer(String layer) {
		this.layer = layer;
	}
	
	public void setGraph(Graph graph) {
		this.graph = graph;
	}
}
