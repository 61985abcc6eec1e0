/*
 * Gives each Undertow servlet deployment WebSocket settings whose buffer pool holds heap buffers
 * (direct set to false). The buffer size comes from AppEnv.getDefaultBufferPoolSize() and is read
 * when the deployment is built.
 */
package com.vmware.voss.config;

import com.vmware.voss.AppEnv;

import io.undertow.server.DefaultByteBufferPool;
import io.undertow.websockets.jsr.WebSocketDeploymentInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class UndertowCustomFactory implements WebServerFactoryCustomizer<UndertowServletWebServerFactory> {
	private static final String WS_JSR = "io.undertow.websockets.jsr.WebSocketDeploymentInfo";

	@Autowired
	AppEnv env;

	@Override
	public void customize(UndertowServletWebServerFactory factory) {
		factory.addDeploymentInfoCustomizers(deploymentInfo -> {
			final WebSocketDeploymentInfo webSocketDeploymentInfo = new WebSocketDeploymentInfo();
			webSocketDeploymentInfo.setBuffers(new DefaultByteBufferPool(false, env.getDefaultBufferPoolSize()));
			// Undertow's JSR-356 WebSocket support looks up its deployment info under this
			// attribute name, which is the WebSocketDeploymentInfo class name.
			deploymentInfo.addServletContextAttribute(WS_JSR, webSocketDeploymentInfo);
		});
	}
}
