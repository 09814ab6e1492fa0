/*
 * Stand-in for the maker's framework (not served): the application is its own DataSource and keeps
 * its BOs with Spring JDBC, as described by the mapping resource of each BO class.
 */
package com.selleto.hub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;

public class App extends DriverManagerDataSource {

	private NamedParameterJdbcTemplate jdbc;
	private final Map<Class<?>, Element> mappings = new ConcurrentHashMap<>();
	private final Map<String, List<String>> columns = new ConcurrentHashMap<>();

	public void init() throws Exception {
		jdbc = new NamedParameterJdbcTemplate(this);
	}

	/**
	 * The BO of this class with this id, or null where there is no such row.
	 */
	public BO getBO(Class<?> cls, Number id) throws Exception {
		BO bo = (BO) cls.getDeclaredConstructor().newInstance();
		bo.setApp(this);
		bo.setId(id);
		return load(bo, "id") ? bo : null;
	}

	public <T> List<T> getBOListByClass(Class<T> cls, String name) throws Exception {
		return list(cls, EmptySqlParameterSource.INSTANCE, name);
	}

	/**
	 * Runs the named query of the class with the filter's properties as its parameters.
	 */
	public <T> List<T> getBOListByFilter(Class<T> cls, BO filter, String name) throws Exception {
		return list(cls, new BeanPropertySqlParameterSource(filter), name);
	}

	private <T> List<T> list(Class<T> cls, SqlParameterSource parameters, String name) throws Exception {
		List<T> list = new ArrayList<>();
		for (Map<String, Object> row : jdbc.queryForList(query(cls, name), parameters)) {
			T bo = cls.getDeclaredConstructor().newInstance();
			((BO) bo).setApp(this);
			fill((BO) bo, row);
			list.add(bo);
		}
		return list;
	}

	boolean load(BO bo, String key) throws Exception {
		String sql = query(bo.getClass(), key);
		if (sql == null)
			sql = "select * from " + table(bo.getClass()) + " where " + column(key) + " = :" + key;
		List<Map<String, Object>> rows = jdbc.queryForList(sql, new BeanPropertySqlParameterSource(bo));
		if (rows.isEmpty())
			return false;
		fill(bo, rows.get(0));
		return true;
	}

	Number insert(BO bo) throws Exception {
		List<String> names = columns(bo);
		KeyHolder key = new GeneratedKeyHolder();
		jdbc.update("insert into " + table(bo.getClass()) + " (" + String.join(", ", names) + ") values (:"
				+ String.join(", :", properties(names)) + ")", new BeanPropertySqlParameterSource(bo), key, new String[] { "id" });
		return key.getKey();
	}

	Number update(BO bo) throws Exception {
		List<String> sets = new ArrayList<>();
		for (String name : columns(bo))
			sets.add(name + " = :" + JdbcUtils.convertUnderscoreNameToPropertyName(name));
		return jdbc.update("update " + table(bo.getClass()) + " set " + String.join(", ", sets) + " where id = :id",
				new BeanPropertySqlParameterSource(bo));
	}

	Number delete(BO bo) throws Exception {
		return jdbc.update("delete from " + table(bo.getClass()) + " where id = :id", new BeanPropertySqlParameterSource(bo));
	}

	private void fill(BO bo, Map<String, Object> row) throws Exception {
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(bo);
		for (Map.Entry<String, Object> column : row.entrySet()) {
			String property = JdbcUtils.convertUnderscoreNameToPropertyName(column.getKey());
			if (!bean.isWritableProperty(property))
				continue;
			Object value = column.getValue();
			Class<?> type = bean.getPropertyType(property);
			if (value instanceof java.sql.Clob)
				value = ((java.sql.Clob) value).getSubString(1, (int) ((java.sql.Clob) value).length());
			if (value instanceof Date && Date.class.isAssignableFrom(type)) {
				Date date = (Date) type.getDeclaredConstructor().newInstance();
				date.setTime(((Date) value).getTime());
				value = date;
			}
			bean.setPropertyValue(property, value);
		}
	}

	/**
	 * The table's columns, but id, that this BO has a readable property for.
	 */
	private List<String> columns(BO bo) throws Exception {
		String table = table(bo.getClass());
		List<String> names = columns.computeIfAbsent(table, t -> jdbc.getJdbcTemplate().query("select * from " + t + " where 1 = 0", rs -> {
			List<String> all = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				all.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
			return all;
		}));
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(bo);
		List<String> kept = new ArrayList<>();
		for (String name : names)
			if (!name.equals("id") && bean.isReadableProperty(JdbcUtils.convertUnderscoreNameToPropertyName(name)))
				kept.add(name);
		return kept;
	}

	private static List<String> properties(List<String> columns) {
		List<String> properties = new ArrayList<>();
		for (String name : columns)
			properties.add(JdbcUtils.convertUnderscoreNameToPropertyName(name));
		return properties;
	}

	private static String column(String property) {
		return property.replaceAll("([A-Z])", "_$1").toLowerCase();
	}

	private String table(Class<?> cls) throws Exception {
		return mapping(cls).attributeValue("table");
	}

	private String query(Class<?> cls, String name) throws Exception {
		for (Element query : mapping(cls).elements("query"))
			if (name.equals(query.attributeValue("name")))
				return query.getTextTrim();
		return null;
	}

	/**
	 * The mapping resource beside the class, or beside the nearest superclass that has one.
	 */
	private Element mapping(Class<?> cls) throws Exception {
		Element mapping = mappings.get(cls);
		if (mapping == null) {
			Class<?> c = cls;
			while (c.getResource(c.getSimpleName() + ".xml") == null)
				c = c.getSuperclass();
			mapping = new SAXReader().read(c.getResource(c.getSimpleName() + ".xml")).getRootElement();
			mappings.put(cls, mapping);
		}
		return mapping;
	}
}
