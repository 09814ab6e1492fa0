/*
 * Stand-in for the maker's framework (not served): a business object persisted through its App with
 * Spring JDBC. The mapping resource beside the class (or beside a superclass) names its table and
 * its named queries; properties are camelCase, columns snake_case.
 */
package com.selleto.hub;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.convert.support.DefaultConversionService;

public class BO {

	private transient App app;
	private Number id;

	public BO() {
	}

	/**
	 * Binds the request's parameters to the properties of the same name.
	 */
	public BO(HttpServletRequest request) throws Exception {
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(this);
		bean.setConversionService(DefaultConversionService.getSharedInstance());
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			if (bean.isWritableProperty(parameter.getKey()))
				bean.setPropertyValue(parameter.getKey(), parameter.getValue()[0]);
		}
	}

	public App getApp() {
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public Number getId() {
		return id;
	}

	public void setId(Number id) {
		this.id = id;
	}

	/**
	 * Inserts the row and returns its new id.
	 */
	public Number create() throws Exception {
		setId(getApp().insert(this));
		return getId();
	}

	public void read() throws Exception {
		getApp().load(this, "id");
	}

	/**
	 * Reads the first row whose column matches this property, or that the named query finds.
	 */
	public void read(String key) throws Exception {
		getApp().load(this, key);
	}

	public Number update() throws Exception {
		return getApp().update(this);
	}

	public Number delete() throws Exception {
		return getApp().delete(this);
	}
}
