package oz.dm.meta;

import java.sql.ResultSet;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.framework.policy.CPExceptionFactory;

/**
 * A web service set (OZWSSET in OZWSSTORE): its fields and the service calls (OZWSDAC) that fill it. The
 * server describes it for the designer; binding a web service set is not supported.
 */
public class OZWSSet extends OZAbstractDataSet {

	private Vector dacs = new Vector();

	public void addWSDAC(OZWSDAC dac) {
		dacs.add(dac);
	}

	public OZWSDAC[] getWSDAC() {
		OZWSDAC[] array = new OZWSDAC[dacs.size()];
		dacs.copyInto(array);
		return array;
	}

	protected ResultSet openResultSet(IDataModule dm) throws OZBindException {
		throw CPExceptionFactory.createBindException(10101003, getName(), "Binding a web service set is not supported.");
	}

	public int getODI_ClassID() {
		return 210;
	}
}
