package plus.application.plugins.mybatis.permisson.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * A named scope: the columns that scope keys map to, other scopes to look in, and an optional
 * existsSql.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public class DataScopeDefinition {

	@XmlAttribute(name = "id")
	private String id;
	/**
	 * Comma-separated ids of other scopes whose columns are looked up too.
	 */
	@XmlAttribute(name = "withScopes")
	private String withScopes;
	@XmlElement(name = "existsSql")
	private String existsSql;
	@XmlElement(name = "column")
	private List<ColumnDefinition> columns;

	public boolean isEmpty() {
		return columns == null || columns.isEmpty();
	}

	/**
	 * The column defined for the scope key, or null.
	 */
	public ColumnDefinition getDefinition(String key) {
		if (columns != null) {
			for (ColumnDefinition c : columns) {
				if (c.getKey().equals(key)) {
					return c;
				}
			}
		}
		return null;
	}

	public void addDefinition(ColumnDefinition definition) {
		if (columns == null) {
			columns = new ArrayList<>();
		}
		columns.add(definition);
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@Getter
	@Setter
	public static class ColumnDefinition {

		@XmlAttribute(name = "key")
		private String key;
		@XmlAttribute(name = "column")
		private String column;
		@XmlAttribute(name = "alias")
		private String columnAlias;
		/**
		 * The column holds comma-separated values.
		 */
		@XmlAttribute(name = "multi")
		private Boolean multi;
		@XmlTransient
		private Class<?> dataType;

	}

}
