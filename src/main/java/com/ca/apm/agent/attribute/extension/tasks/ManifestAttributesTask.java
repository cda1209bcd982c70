/*
 * Wraps the shared AgentAttributeDecoratorService as an ITimestampedRunnable that refreshes
 * attributes taken from manifest files.
 */
package com.ca.apm.agent.attribute.extension.tasks;

import com.ca.apm.agent.attribute.extension.services.AgentAttributeDecoratorService;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.heartbeat.ITimestampedRunnable;

public class ManifestAttributesTask implements ITimestampedRunnable {
	
	private AgentAttributeDecoratorService attributeDecoratorService;
	
	public ManifestAttributesTask(IAgent agent, AgentAttributeDecoratorService attributeDecoratorService, IModuleFeedbackChannel log) {
		this.attributeDecoratorService = attributeDecoratorService;
	}
	
	@Override
	public void ITimestampedRunnable_execute(long timestamp) {
		// Reloading is gated: attributes load only when checkManifestFileAttributeReload returns
		// true, so a call where it returns false does nothing.
		if (attributeDecoratorService.checkManifestFileAttributeReload()) {
			attributeDecoratorService.loadManifestFileAttributes();
		}
	}
}
