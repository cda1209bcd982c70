/*
 * Holds a graph as a list of Vertex objects plus edges, each edge a map of strings; this class
 * only sets both.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.List;
import java.util.Map;

public class Graph {
	
	private List<Vertex> vertices;
	private List<Map<String, String>> edges;
	
	public void setVertices(List<Vertex> vertices) {
		this.vertices = vertices;
	}
	
	public void setEdges(List<Map<String, String>> edges) {
		this.edges = edges;
	}
}
