/*
 * Holds platform settings: the client logo, a Vimeo token and a comma-separated list of enabled
 * module codes. hasModule and getTabs check codes against that list, and a null list enables every
 * module.
 */
package com.selleto.stripecubeui.webapp.bo;

import com.selleto.hub.BO;

import freemarker.template.utility.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlatformInstance extends BO {

	private String clientLogo;
	private String vimeoToken;
	private String modules;

	public String getModules() {
		return modules;
	}

	public void setModules(String modules) {
		this.modules = modules;
	}

	public boolean hasModule(String code) {
		try {
			if (getModules() == null) {
				return true;
			}
			for (String moduleKey : getModulesKeys()) {
				// The match ignores case and trims the stored key but not code. With modules
				// "Agenda, Media", hasModule("media") is true, while hasModule(" media") is false.
				if (code.toLowerCase().equals(moduleKey.toLowerCase().trim())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public List<String> getModulesKeys() {
		// Keys are not trimmed, so "Agenda, Media" yields "Agenda" and " Media"; the returned list
		// is fixed-size.
		return Arrays.asList(StringUtil.split(modules, ','));
	}

	public String getClientLogo() {
		return clientLogo;
	}

	public void setClientLogo(String clientLogo) {
		this.clientLogo = clientLogo;
	}

	public String getVimeoToken() {
		return vimeoToken;
	}

	public void setVimeoToken(String vimeoToken) {
		this.vimeoToken = vimeoToken;
	}

	public boolean isAppLogin() {
		boolean appLogin = false;
		// appLogin
		return appLogin;
	}

	public List<PlatformTab> getTabs() {
		List<PlatformTab> tabs = new ArrayList<>();
		// tabs
		List<PlatformTab> filteredTabs = new ArrayList<>();
		for (PlatformTab tab : tabs) {
			// Keeps only the tabs whose code passes hasModule.
			if (hasModule(tab.getCode())) {
				filteredTabs.add(tab);
			}
		}
		return filteredTabs;
	}

	public class PlatformTab {
		private String icon;
		private String code;
		private String label;

		public PlatformTab(String icon, String code, String label) {
			this.icon = icon;
			this.code = code;
			this.label = label;
		}

		public String getIcon() {
			return icon;
		}

		public String getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}

	}

}
