/*
 * Carries "--vip" command-line options into the client configuration. setVipSysProperties must run
 * first, because setVipCfgArgs reads those properties back.
 */
package com.vmware.voss.i18n;

import com.vmware.vipclient.i18n.VIPCfg;

import java.util.Arrays;

public class VipSysPropertyParser {
	private VipSysPropertyParser() {
	}

	public static void setVipSysProperties(String[] args) {
		Arrays.stream(args).forEach(arg -> {
			if (arg.startsWith("--vip") && arg.contains("=")) {
				int index = arg.indexOf('=');
				// The split is at the first '=', so "--vip-pseudo=true" sets property
				// "--vip-pseudo" to "true".
				System.setProperty(arg.substring(0, index), arg.substring(index + 1));
			}
		});
	}

	public static void setVipCfgArgs(VIPCfg cfg) {
		String vipServer = System.getProperty("--vip-server");
		if (vipServer != null) {
			cfg.setVipServer(vipServer);
		}

		String vipPseudo = System.getProperty("--vip-pseudo");
		if (vipPseudo != null) {
			// Boolean.parseBoolean yields false for any value other than "true", ignoring case.
			cfg.setPseudo(Boolean.parseBoolean(vipPseudo));
		}

		String vipCollectSource = System.getProperty("--vip-collect-source");
		if (vipCollectSource != null) {
			cfg.setCollectSource(Boolean.parseBoolean(vipCollectSource));
		}
	}
}
