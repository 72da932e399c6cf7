/*
 * Binds, through JAXB field access, an XML document with root element root to three lists: data
 * scope definitions, mapper entries and statement entries.
 */
package plus.application.plugins.mybatis.permisson.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@XmlRootElement(name = "root")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public class DataScopeDoc {

	/**
	 * Each list is read from children of its own wrapper element, e.g. dataScope elements inside
	 * dataScopes.
	 */
	@XmlElementWrapper(name = "dataScopes")
	@XmlElement(name = "dataScope")
	private List<DataScopeDefinition> dataScopes;
	
	@XmlElementWrapper(name = "mappers")
	@XmlElement(name = "mapper")
	private List<DataScopeMapper> dataScopeMappers;
	
	@XmlElementWrapper(name = "statements")
	@XmlElement(name = "statement")
	private List<DataScopeStatement> statements;

}
