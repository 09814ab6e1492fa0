/*
 * Keeps per-user UI state for the web app on top of AppSession: the chosen tab with a sub-tab
 * remembered for each tab, the previewed and edited records, the agenda day and view, the operator
 * and the browser record. setCtx has to run before getOperator, which returns null without a
 * context. Otherwise getOperator loads the operator by its stored id, or on first use takes the
 * logged-in user's id and picks the start tab. The calendar helpers derive week and month starts
 * from the agenda day.
 */
package com.selleto.stripecubeui.webapp;

import com.selleto.hub.AppSession;
import com.selleto.hub.BO;
import com.selleto.smart.SmartContext;
import com.selleto.stripecubeui.webapp.bo.Browser;
import com.selleto.stripecubeui.webapp.bo.CustomOperator;
import com.selleto.tool.types.Datetime;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WorkSession extends AppSession {

	private String tab;
	/**
	 * Holds the sub-tab last chosen under each tab, keyed by tab code, so going back to a tab
	 * restores it.
	 */
	private Map<String, String> subTabMap = new HashMap<>();
	private String preview;
	private Number previewId;
	private Number editId;
	private Number operatorId;
	private Datetime day;
	private String agendaView;
	private Number browserId;

	public WorkSession() {
		super();
		// Goes through the override below, so the preview also starts as an empty string.
		setForm("");
		operatorId = 0;
	}

	public Number getBrowserId() {
		return browserId;
	}

	@Override
	public void setCtx(SmartContext ctx) {
		super.setCtx(ctx);
		Browser browser = null;
		try {
			try {
				browserId = Long.parseLong(ctx.getClientData("browserId"));
			} catch (Exception e) {
				browserId = 0L;
			}
			if (browserId.longValue() != 0L) {
				browser = (Browser) getApp().getBO(Browser.class, browserId);
				if (browser == null) {
					browserId = 0L;
				} else {
					browser.update();
				}
			}
			if (browserId.longValue() == 0L) {
				browser = new Browser();
				browser.setApp(getApp());
				browser.setUserAgent(ctx.getRequest().getHeader("User-Agent"));
				browser.setUserIp(ctx.getRequest().getRemoteAddr());
				browserId = browser.create().longValue();
			}
			browser.read();
			ctx.setClientData("browserId", Long.toString(browserId.longValue()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public String getSubTab() {
		return subTabMap.get(getTab());
	}

	public void setSubTab(String subTab) {
		// The old entry is removed first, so a null tab never keeps a value and getSubTab with no
		// tab returns null.
		subTabMap.remove(getTab());
		if (tab != null) {
			subTabMap.put(getTab(), subTab);
		}
	}

	@Override
	public void setForm(String form) {
		super.setForm(form);
		// Any change of form drops the current preview.
		setPreview("");
	}

	public String getPreview() {
		return preview;
	}

	public Number getPreviewId() {
		return previewId;
	}

	public void setPreviewId(Number previewId) {
		this.previewId = previewId;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public Number getEditId() {
		return editId;
	}

	public void setEditId(Number editId) {
		this.editId = editId;
	}

	public CustomOperator getOperator() throws Exception {
		CustomOperator operator = null;
		if (ctx == null)
			return null;
		// && binds before ||, so the stored id is used when it is nonzero or whenever the context
		// has no user id; only a zero id with a logged-in user goes to setupOperator.
		if (operatorId != null && operatorId.longValue() != 0L || ctx.getUserId() == null) {
			operator = (CustomOperator) getApp().getBO(CustomOperator.class, operatorId);
		} else {
			operator = setupOperator();
		}
		return operator;
	}

	public CustomOperator setupOperator() throws Exception {
		if (operatorId == null || operatorId.longValue() == 0L) {
			operatorId = ctx.getUserId();
		}
		CustomOperator operator = (CustomOperator) getApp().getBO(CustomOperator.class, operatorId);
		// When the operator's default tab is not a module of this platform, this falls back to the
		// first configured module key.
		if (getApp().getPlatformInstance().hasModule(operator.getDefaultTab())) {
			setTab(operator.getDefaultTab());
		} else {
			setTab(getApp().getPlatformInstance().getModulesKeys().get(0));
		}
		return operator;
	}

	public Datetime getDay() {
		if (day == null) {
			day = new Datetime();
		}
		return day;
	}

	public String getAgendaView() {
		if (agendaView == null) {
			agendaView = "day";
		}
		return agendaView;
	}

	public void setAgendaView(String agendaView) {
		this.agendaView = agendaView;
	}

	public Datetime getMonday() {
		Datetime monday = new Datetime(getDay());
		// Steps back one day at a time: a Thursday takes three steps, and a Monday takes none.
		while (monday.getDayOfWeek() != Calendar.MONDAY) {
			monday = monday.yesterday();
		}
		return monday;
	}

	public Datetime getToday() {
		return new Datetime();
	}

	public Datetime getMonthMonday() {
		Datetime monday = new Datetime(getDay());
		// Starts from the 1st, so for a month that begins on a Wednesday the result is the Monday
		// two days earlier, in the previous month.
		monday.setDayOfMonth(1);
		while (monday.getDayOfWeek() != Calendar.MONDAY) {
			monday = monday.yesterday();
		}
		return monday;
	}

	public void setDay(Datetime day) {
		this.day = day;
	}

	public BO getBO(String klass, Number id) throws Exception {
		return getApp().getBO(klass, id);
	}

	public boolean canShowTab(String code) throws Exception {
		return true;
	}

	@Override
	public CustomApp getApp() throws Exception {
		return (CustomApp) super.getApp();
	}

}
