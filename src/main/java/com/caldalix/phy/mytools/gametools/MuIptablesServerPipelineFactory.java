/*
 * Builds a new pipeline for each accepted connection, holding one fresh MuIptablesServerHandler
 * named "handler", so connections never share a handler instance.
 */
package com.caldalix.phy.mytools.gametools;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class MuIptablesServerPipelineFactory implements ChannelPipelineFactory {

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("handler", new MuIptablesServerHandler());
		return pipeline;
	}

}
