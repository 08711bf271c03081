package oz.dm.meta;

import java.io.PrintStream;

/**
 * The transaction of a data module (OZTRANSACTION): the input data of a transaction request and the data
 * action module it runs with; its script events (6001-6005) drive the transaction sets.
 */
public class OZTransaction extends OZAbstractComponent {

	private OZDataModule module;
	private String inputData;
	private Object dataActionModuler;

	public void setParent(OZComponent parent) {
		module = (OZDataModule)parent;
		module.addTransaction(this);
	}

	public OZDataModule getDataModule() {
		return module;
	}

	public void setInputData(String inputData) {
		this.inputData = inputData;
	}

	public String getInputData() {
		return inputData;
	}

	/** @param dataActionModuler the oz.framework.dac.DataActionModuler of the request */
	public void setDataActionModuler(Object dataActionModuler) {
		this.dataActionModuler = dataActionModuler;
	}

	public Object getDataActionModuler() {
		return dataActionModuler;
	}

	public void _write(PrintStream out) {
		out.println("  <OZTransaction> [NAME:" + getName() + "]");
	}
}
