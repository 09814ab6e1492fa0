/*
 * Handles operator records with a display name, default tab, flags and a short user code.
 * checkUser either confirms an existing operator by id and copies its user code, or creates a new
 * operator under a freshly generated code that no stored operator has.
 */
package com.selleto.stripecubeui.webapp.bo;

import com.selleto.hub.BO;

import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Operator extends BO {

	private String displayName;
	private String defaultTab = "[DEFAULT_TAB]";
	private Number readOnly;
	private String userCode;
	private Number browserId;
	private Number trusted;
	private Number admin;
	private Number domainId;

	/**
	 * Only a stored value of 1 counts; null or any other number gives false.
	 */
	public Boolean isAdmin() {
		return getAdmin() != null && getAdmin().intValue() == 1;
	}

	public Number getAdmin() {
		return admin;
	}

	public void setAdmin(Number admin) {
		this.admin = admin;
	}

	public Boolean isTrusted() {
		return getTrusted() != null && getTrusted().intValue() == 1;
	}

	public Number getTrusted() {
		return trusted;
	}

	public void setTrusted(Number trusted) {
		this.trusted = trusted;
	}

	public Number getBrowserId() {
		return browserId;
	}

	public void setBrowserId(Number browserId) {
		this.browserId = browserId;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public Operator() {
		super();
	}

	public Operator(HttpServletRequest request) throws Exception {
		super(request);
	}

	public void checkUser() throws Exception {
		// A nonzero id that no longer matches a stored operator is cleared, so the branch below
		// creates a new record.
		if (getId() != null && getId().intValue() != 0) {
			CustomOperator operator = (CustomOperator) getApp().getBO(CustomOperator.class, getId());
			if (operator == null) {
				setId(null);
			} else {
				setUserCode(operator.getUserCode());
			}
		}
		if (getId() == null || getId().intValue() == 0) {
			// Regenerates the code until existsUserCode finds no conflict, then creates the record
			// under that code.
			do {
				setUserCode(createUserCode());
			} while (existsUserCode());
			create();
		}
	}

	private static String createUserCode() {
		// Builds three pairs of an uppercase letter and a digit. The letter's code is 65 plus 0 to
		// 24, and the digit is 2 plus 0 to 7, giving codes such as "K4B7Q2".
		StringBuffer sb = new StringBuffer();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 3; i++) {
			char d = (char) (65 + random.nextInt(25));
			int n = random.nextInt(8) + 2;
			sb.append(d);
			sb.append(n);
		}
		return sb.toString();
	}

	// Codes containing "O" or "I" are treated as taken, so they are never issued
	private boolean existsUserCode() throws Exception {
		if (getUserCode().contains("O") || getUserCode().contains("I")) {
			return true;
		}
		CustomOperator operator = new CustomOperator();
		operator.setApp(getApp());
		operator.setUserCode(getUserCode());
		// Looks up an operator by userCode; a non-null id afterwards means the code is already
		// taken.
		operator.read("userCode");
		return operator.getId() != null;
	}

	public Number getDomainId() {
		return domainId;
	}

	public void setDomainId(Number domainId) {
		this.domainId = domainId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<CustomMediaFile> getMediaFiles() throws Exception {
		// Returns the media files matched through the app's "mediaFiles" filter for this operator.
		return getApp().getBOListByFilter(CustomMediaFile.class, this, "mediaFiles");
	}

	public String getDefaultTab() {
		return defaultTab;
	}

	public void setDefaultTab(String defaultTab) {
		this.defaultTab = defaultTab;
	}

	public Number getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Number readOnly) {
		this.readOnly = readOnly;
	}

}
