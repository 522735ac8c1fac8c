package com.zoho.waf.agent.instrumentation;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.error.WAFAgentException;

/**
 * Defines WAFJavaInstrumentationConfigGet to get java instrumentation configuration with following format.
 * 
 * <zohowafserver>
 * 		<waf-java-instrumentation>
 * 			<java-class class-name="com.zoho.waf.appsense.as.servicegw.socket.SocketCall" >
 * 				<java-class-method method-name="run" method-signature="" />
 * 				<java-class-method method-name="bufferResponse" method-signature="(Ljava/net/Socket-net/net/InetAddress-java/lang/String--V" />
 * 			</java-class>
 * 		</waf-java-instrumentation>
 * 
 *      <waf-java-instrumentation type="byte">
 * 			<java-class class-name="com.zoho.waf.appsense.as.servicegw.socket.SocketCall" >
 * 				<java-class-method method-name="run" method-signature="" />
 * 				<java-class-method method-name="bufferResponse" method-signature="(Ljava/net/Socket-net/net/InetAddress-java/lang/String--V" />
 * 			</java-class>
 * 		</waf-java-instrumentation>
 * 
 * </zohowafserver>
 */
public class WAFJavaInstrumentationConfigGet extends WAFAgentServerGetCall {

	/**
	 * Fetches the instrumentation XML described above from the agent server path
	 * "/waf/agent/javainstrumentation".
	 */
	public WAFJavaInstrumentationConfigGet(WAFAgentProxy agent) {
		super(agent, "/waf/agent/javainstrumentation");
	}

	/**
	 * The query carries the portal id followed by the app id, and nothing else.
	 */
	@Override
	protected void appendQuery(StringBuilder url)
			throws WAFAgentException {
		super.appendPortalId(url);
		super.appendAppId(url);
	}
}
