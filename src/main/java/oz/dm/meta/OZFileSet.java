package oz.dm.meta;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.regex.Pattern;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.framework.policy.CPExceptionFactory;
import oz.util.StringUtil2;

/**
 * A set of a file store (OZFILESET): its rows are the records of a delimited text file, read through an
 * OZFileStatement (FILENAME, DESIGNTIMEFILENAME, ozp:// from the repository). Its file settings are its own
 * attributes or, with USEALIAS, the FILE data source ALIAS names (datasource.properties). The fields of each
 * line are the set's data fields in order; STARTINDEX lines are skipped first.
 */
public class OZFileSet extends OZRSDataSet {

	private AttributeList settings;

	private String setting(String key, String defaultValue) {
		String value = settings.getValue(key);
		return StringUtil2.isEmpty(value) ? defaultValue : value;
	}

	public ResultSet getResultSet() throws OZBindException {
		settings = ((OZAbstractDataStore)dataStore).getDataSourceAttribute("FILE", getAttr(), null);
		OZFileStatement file = new OZFileStatement();
		file.setParent(this);
		file.setupDataSource(settings);
		String text;
		InputStream in = file.getStream();
		try {
			text = new String(in.readAllBytes(), setting("CHARACTERSET", "UTF-8"));
		} catch (IOException e) {
			throw CPExceptionFactory.createException(10101012, getName(), "Occured I/O error during read the file", e);
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
		String[] lines = text.split(Pattern.quote(setting("LINEDELIMITER", "\n").replace("\\n", "\n").replace("\\r", "\r")), -1);
		String delimiter = setting("FIELDDELIMETER", ",").replace("\\t", "\t");
		String nullMark = settings.getValue("NULLMARK");
		boolean quoted = "true".equalsIgnoreCase(settings.getValue("HASDOUBLEQUOTES"));

		final String[] names = new String[dataFields.length];
		final int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = dataFields[i].getFieldName();
			types[i] = Types.VARCHAR;
		}
		ArrayResultSet rs = new ArrayResultSet() {
			{ setColumns(names, types); }
		};
		for (int l = StringUtil2.toInt(setting("STARTINDEX", "0"), 0); l < lines.length; l++) {
			String line = lines[l].endsWith("\r") ? lines[l].substring(0, lines[l].length() - 1) : lines[l];
			if (line.length() == 0) continue;
			Object[] row = new Object[names.length];
			for (int i = 0, start = 0; start <= line.length() && i < row.length; i++) {
				int end = line.indexOf(delimiter, start);
				if (quoted && line.startsWith("\"", start)) {
					int close = line.indexOf('"', start + 1);
					while (close >= 0 && line.startsWith("\"\"", close)) close = line.indexOf('"', close + 2);
					end = close < 0 ? -1 : line.indexOf(delimiter, close);
				}
				if (end < 0) end = line.length();
				String v = line.substring(start, end);
				if (quoted && v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
				row[i] = v.equals(nullMark) ? null : v;
				start = end + delimiter.length();
			}
			rs.addRow(row);
		}
		return rs;
	}
}
