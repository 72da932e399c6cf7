/*
 * Binds one mapper entry of the data scope XML through JAXB field access; the method list may be
 * given as a methods child element or a methods attribute.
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
public class DataScopeMapper {

	@XmlAttribute(name = "class")
	private String clazz;
	@XmlAttribute(name = "useScope")
	private String useScope;
	@XmlElement(name = "existsSql")
	private String existsSql;
	@XmlElement(name = "methods")
	private String methodsElement;
	@XmlAttribute(name = "methods")
	private String methodsAttribute;

	/**
	 * Methods given as a child element take precedence over the attribute form.
	 */
	public String getMethods() {
		// A blank element counts as absent, so element "  " with attribute "save" returns "save";
		// a non-blank element is returned untrimmed.
		if (this.methodsElement != null && !this.methodsElement.trim().isEmpty()) {
			return this.methodsElement;
		} else {
			return this.methodsAttribute;
		}
	}

}
