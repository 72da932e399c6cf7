/*
 * Binds a statement id to a named scope through useScope by JAXB field access, with its own
 * optional existsSql beside the scope's.
 */
package plus.application.plugins.mybatis.permisson.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public class DataScopeStatement {

	@XmlAttribute(name = "id")
	private String id;
	@XmlAttribute(name = "useScope")
	private String useScope;
	@XmlElement(name = "existsSql")
	private String existsSql;

}
