package oz.udd;

import java.util.Dictionary;

import oz.framework.dac.OZDACItem;

/**
 * A user DAC delegate (DAC_DELEGATE of a data store): applies the row changes a client sends, in place of
 * the store. errorDesc takes the descriptions of errors; the results are given back to the client.
 */
public interface IDelegate {

	/** @param initParam the store's DAC_DELEGATE_INIT_PARAM */
	public void init(String initParam) throws Exception;

	public void close();

	public String insert(OZDACItem item, Dictionary errorDesc) throws Exception;

	public String update(OZDACItem item, Dictionary errorDesc) throws Exception;

	public String delete(OZDACItem item, Dictionary errorDesc) throws Exception;

	public String commit() throws Exception;

	public void rollback() throws Exception;
}
