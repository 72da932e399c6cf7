package plus.application.plugins.mybatis;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * 插件工具<br>
 * <br>
 */
public final class PluginUtils {
	
	private PluginUtils() {
	}
	
	/**
	 * Binds the XML document of the stream to the given JAXB class.
	 */
	public static <T> T readXml(InputStream in, Class<T> clazz) throws JAXBException, XMLStreamException {
		JAXBContext context = JAXBContext.newInstance(clazz);
		return context.createUnmarshaller().unmarshal(XMLInputFactory.newFactory().createXMLStreamReader(in), clazz).getValue();
	}
	
	/**
	 * The connection's {catalog, schemaPattern} for DatabaseMetaData.getColumns; the schema only
	 * where the database has schemas.
	 */
	public static String[] getDbSchema(Connection conn, DatabaseMetaData dbmd) throws SQLException {
		return new String[] { conn.getCatalog(), dbmd.supportsSchemasInTableDefinitions() ? conn.getSchema() : null };
	}
	
}
