/*
 * Carries one configuration-management request and executes it on the server. After the
 * environment, an int type selects which fields follow. read and write encode those fields in the
 * same order for each type, and fetchMessage dispatches on the same type to the ResourceManager's
 * managers: UDL, USL, data source, external module, mail, SAP client, SVG viewer scheduler and
 * security policy. The fields form a union in which each type uses only its own subset, and
 * several types share attributeList, sapAliasName and targetAliasName. read also appends a short
 * request summary to serviceParameter, and fetchMessage ends by writing a
 * FrameworkResponseProperties that carries the same type.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import oz.framework.config.DataSourceManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.svgviewer.SchedulerException2;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * This class performs manipulate general setting properties.
 *
 */
public class FrameworkRequestProperties extends OZCPRequestAbstract implements OZFrameworkConst {

	/**
	 * Static logger shared by every instance; fetchMessage logs the request type, wrapped SAP and
	 * scheduler failures and response write failures through it.
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestParameterCM");

	/**
	 * Data source fields for types 1513 to 1515; targetDataSourceName is sent only with 1514,
	 * which passes both names to modifyDataSource.
	 */
	private String dataSourceName;
	private String targetDataSourceName;
	private String dataSourceVendor;
	/**
	 * External module fields for types 1532 to 1534; the modified name travels only with 1533.
	 */
	private String externalModuleName;
	private String modifiedExternalModuleName;

	/**
	 * Mail alias fields for types 1602 to 1604; the modified alias travels only with 1603.
	 */
	private String mailAlias;
	private String modifiedMailAlias;

	/**
	 * sapAliasName names the SAP client pool for 1543 to 1545 and the scheduler entry for 1911 to
	 * 1913; sapAliasType is decoded only for 1543 and 1544, and targetAliasName only for 1544 and
	 * 1912.
	 */
	private String sapAliasName;
	private String sapAliasType;
	private String targetAliasName;

	/**
	 * properties holds the key/value pairs for 1502 and 1522, and sortProperties holds the
	 * security policy payload for 1518.
	 */
	private Properties properties;
	private SortProperties sortProperties;

	/**
	 * Attribute list for every add or modify type; read replaces it with a fresh list each time
	 * such a type is decoded, so entries never accumulate across reads.
	 */
	private OZAttributeList attributeList;

	/**
	 * These setters fill fields before write encodes a request; they do not set the type, which
	 * must be 1602, 1603 or 1604 for the mail values to be sent.
	 */
	public void setMailAlias(String aMailAlias) {
		mailAlias = aMailAlias;
	}

	public void setModifiedMailAlias(String aModifiedMailAlias) {
		modifiedMailAlias = aModifiedMailAlias;
	}

	/**
	 * Assigns the shared attributeList, so the value is also what write sends for any other add or
	 * modify type.
	 */
	public void setMailConfig(OZAttributeList oZAttributeList) {
		attributeList = oZAttributeList;
	}

	/**
	 * Registers the class name that write puts at the head of every encoded message.
	 */
	public FrameworkRequestProperties() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestProperties");
	}

	/**
	 * Decodes the environment, then the type, then that type's payload; types without a case here,
	 * such as 1501 or 1512, carry nothing more, and fields a type does not use keep whatever they
	 * held before.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		env.read(dis);
		setType(dis.readInt());
		switch (getType()) {
			case 1502:
			case 1522:
			{
				int i, iSize;
				properties = new Properties();
				iSize = dis.readInt();
				// Duplicate keys collapse with the later value winning, so the logged count can be
				// below iSize: the pairs a=1, b=2, a=3 give iSize 3 but size 2. A zero or negative
				// iSize reads no pairs and leaves an empty set.
				for (i = 0; i < iSize; i++) {
					properties.put(dis.readString(), dis.readString());
				}
				serviceParameter.append("properties;" + properties.size());
			}
				break;
			case 1513: {
				dataSourceName = dis.readString();
				dataSourceVendor = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				// Summary entries are label;value pairs joined by commas, for example datasource
				// name;DS1,datasource vendor;V,properties;4 for a list of four attributes.
				serviceParameter.append(
						"datasource name;"
								+ dataSourceName
								+ ",datasource vendor;"
								+ dataSourceVendor
								+ ",properties;"
								+ attributeList.count());
			}
				break;
			case 1514: {
				dataSourceName = dis.readString();
				targetDataSourceName = dis.readString();
				dataSourceVendor = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append(
						"datasource name;"
								+ dataSourceName
								+ ",target datasource name"
								+ targetDataSourceName
								+ ",datasource vendor;"
								+ dataSourceVendor
								+ ",properties;"
								+ attributeList.count());
			}

				break;
			case 1515: {
				dataSourceName = dis.readString();
				serviceParameter.append("datasource name;" + dataSourceName);
			}
				break;
			case 1532: {
				externalModuleName = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append(
						"external module name;"
								+ externalModuleName
								+ ",properties;"
								+ attributeList.count());
			}
				break;
			case 1533: {
				externalModuleName = dis.readString();
				modifiedExternalModuleName = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append(
						"external module name;"
								+ externalModuleName
								+ ",modified external module name;"
								+ modifiedExternalModuleName
								+ ",properties;"
								+ attributeList.count());
			}
				break;
			case 1534: {
				externalModuleName = dis.readString();
				serviceParameter.append("external module name;" + externalModuleName);
			}
				break;
			// The security policy payload is decoded entirely by StreamUtil, and no summary is
			// appended for this type.
			case 1518:
				sortProperties = StreamUtil.readSortProperties(dis);
				break;
			case 1602: {
				mailAlias = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append("mail config name;" + mailAlias);
				serviceParameter.append(",properties;" + attributeList.count());
			}
				break;
			case 1603: {
				mailAlias = dis.readString();
				modifiedMailAlias = dis.readString();

				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append("mail config name;" + mailAlias);
				serviceParameter.append(",new mail config name;" + modifiedMailAlias);
				serviceParameter.append(",properties;" + attributeList.count());
			}
				break;
			case 1604: {
				mailAlias = dis.readString();
			}
				serviceParameter.append("mail config name;" + mailAlias);
				break;
			case 1911: {
				sapAliasName = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append(
						"SVGVIEWER alias name;"
								+ sapAliasName
								+ ",type;"
								+ sapAliasType
								+ ",properties;"
								+ attributeList.count());
			}
				break;
			case 1912: {
				sapAliasName = dis.readString();
				targetAliasName = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append(
						"SVGVIEWER alias name;"
								+ sapAliasName
								+ ",target alias name"
								+ targetAliasName
								+ ",properties;"
								+ attributeList.count());
			}
				break;
			case 1913: {
				sapAliasName = dis.readString();
				serviceParameter.append("SVGVIEWER remove alias name;" + sapAliasName);
			}
				break;
			case 1543: {
				sapAliasName = dis.readString();
				sapAliasType = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append(
						"SAP alias name;"
								+ sapAliasName
								+ ",type;"
								+ sapAliasType
								+ ",properties;"
								+ attributeList.count());
			}
				break;
			case 1544: {
				sapAliasName = dis.readString();
				targetAliasName = dis.readString();
				sapAliasType = dis.readString();
				attributeList = new OZAttributeList();
				attributeList.read(dis);
				serviceParameter.append(
						"SAP alias name;"
								+ sapAliasName
								+ ",target alias name"
								+ targetAliasName
								+ ",type;"
								+ sapAliasType
								+ ",properties;"
								+ attributeList.count());
			}
				break;
			case 1545: {
				sapAliasName = dis.readString();
				serviceParameter.append("SAP remove alias name;" + sapAliasName);
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Writes the same fields in the same order read expects, but with the class name first; read
	 * begins at the environment, so that name is not consumed by read.
	 */
	public void write(OZDataOutputStream dos) throws IOException {
		dos.writeString(getClassName());
		env.write(dos);
		dos.writeInt(getType());
		switch (getType()) {
			case 1502:
			// properties is only assigned in read, with no defaults table, so size() equals the
			// number of names propertyNames() yields and the count written matches the pairs that
			// follow.
			case 1522: {
				Enumeration enumeration;
				enumeration = properties.propertyNames();
				dos.writeInt(properties.size());
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					dos.writeString(key);
					dos.writeString(properties.getProperty(key));
				}
			}
				break;
			case 1518:
				StreamUtil.writeSortProperties(dos, sortProperties);
				break;
			case 1515: {
				dos.writeString(dataSourceName);
			}
				break;
			case 1513: {
				dos.writeString(dataSourceName);
				dos.writeString(dataSourceVendor);
				attributeList.write(dos);
			}
				break;
			case 1514: {
				dos.writeString(dataSourceName);
				dos.writeString(targetDataSourceName);
				dos.writeString(dataSourceVendor);
				attributeList.write(dos);
			}
				break;
			case 1532: {
				dos.writeString(externalModuleName);
				attributeList.write(dos);
			}
				break;
			case 1533: {
				dos.writeString(externalModuleName);
				dos.writeString(modifiedExternalModuleName);
				attributeList.write(dos);
			}
				break;
			case 1534: {
				dos.writeString(externalModuleName);
			}
				break;
			case 1602: {
				dos.writeString(mailAlias);
				attributeList.write(dos);
			}
				break;
			case 1603: {

				dos.writeString(mailAlias);
				dos.writeString(modifiedMailAlias);

				attributeList.write(dos);
			}
				break;
			case 1604: {
				dos.writeString(mailAlias);
			}
				break;
			case 1911: {
				dos.writeString(sapAliasName);
				attributeList.write(dos);
			}
				break;
			case 1912: {
				dos.writeString(sapAliasName);
				dos.writeString(targetAliasName);
				attributeList.write(dos);
			}
				break;
			case 1913: {
				dos.writeString(sapAliasName);
			}
				break;
			case 1543: {
				dos.writeString(sapAliasName);
				dos.writeString(sapAliasType);
				attributeList.write(dos);
			}
				break;
			case 1544: {
				dos.writeString(sapAliasName);
				dos.writeString(targetAliasName);
				dos.writeString(sapAliasType);
				attributeList.write(dos);
			}
				break;
			case 1545: {
				dos.writeString(sapAliasName);
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Performs the requested properties service and writes the response.
	 */
	public void fetchMessage(
			OZDataOutputStream dos,
			oz.server.OZHttpServer aServer,
			OZHttpServletRequest request)
			throws OZCPException {
		// The response takes this request's type and environment and is filled per type; res.write
		// runs only after the switch, so any exception thrown inside the switch leaves nothing
		// written to dos.
		FrameworkResponseProperties res = new FrameworkResponseProperties();
		ResourceManager rm;
		Enumeration enumeration;
		OZAttributeList udlAttributes;
		String key;
		rm = ResourceManager.getInstance();
		cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
		res.setType(getType());
		translateEnv(res.getEnvironment());
		Object anObject = null;
		switch (getType()) {
			case 1501: {
				res.setAttributes(rm.getUDLManager().getAttributes());
			}
				break;
			case 1502: {
				// The decoded entries are first handed to saveProperties and then copied one by
				// one into the attribute list that getAttributes returns; keys absent from the
				// request are not touched by this loop.
				rm.getUDLManager().saveProperties(properties);
				udlAttributes = rm.getUDLManager().getAttributes();
				enumeration = properties.propertyNames();
				while (enumeration.hasMoreElements()) {
					key = (String) enumeration.nextElement();
					udlAttributes.put(key, properties.getProperty(key));
				}
			}
				break;
			// These types need no server work, so the response carries only its type and
			// environment.
			case 1511:
			case 1531:
			case 1535:
			case 1601:
			case 1701:
			case 1910:
				break;
			case 1512: {
				// The returned manager is discarded; the call is made before the static
				// requiredKeys list is read.
				rm.getDataSourceManager();
				res.setDictionary(DataSourceManager.requiredKeys);
			}
				break;
			case 1513:
				rm.getDataSourceManager().addDataSource(dataSourceName, dataSourceVendor, attributeList);
				break;
			case 1514:
				rm.getDataSourceManager().modifyDataSource(dataSourceName, targetDataSourceName, dataSourceVendor, attributeList);
				break;
			case 1515:
				rm.getDataSourceManager().removeDataSource(dataSourceName);
				break;
			case 1532:
				rm.getExternalModuleManager().addModule(externalModuleName, attributeList);
				break;
			case 1533:
				rm.getExternalModuleManager().updateModule(externalModuleName, modifiedExternalModuleName, attributeList);
				break;
			case 1534:
				rm.getExternalModuleManager().removeModule(externalModuleName);
				break;
			case 1536:
				res.setIsExteral_module(rm.getExternalModuleManager().configExists());
				break;
			case 1541:
				// Each SAP type checks for a null client manager first and fails with 18000000
				// instead of calling into it.
				if (rm.getSAPClientManager() == null) {
					throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				}
				res.setDictionary(rm.getSAPClientManager().getAliasList());
				break;
			case 1542:
				if (rm.getSAPClientManager() == null) {
					throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				}
				res.setDictionary(rm.getSAPClientManager().getPropertyList());
				break;
			case 1517: {
				// As with 1512, the manager returned here is discarded, and the call comes before
				// SecurityPolicy.getInstance() is used; 1518 below follows the same order.
				rm.getSecurityPolicyManagerEx();
				res.setSortProperties(SecurityPolicy.getInstance().normalizeProperties());
			}
				break;
			case 1518: {
				rm.getSecurityPolicyManagerEx();
				SecurityPolicy.getInstance().saveProperties(sortProperties);
			}
				break;
			case 1602:
				rm.getOZMailManager().add(mailAlias, attributeList);
				break;
			case 1603:
				rm.getOZMailManager().modify(
						mailAlias,
						modifiedMailAlias,
						attributeList);
				break;
			case 1604:
				rm.getOZMailManager().remove(mailAlias);
				break;
			case 1544:
				if (rm.getSAPClientManager() == null) {
					throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				}
				// An IOException from the client pool is logged and turned into a per-operation
				// code: 16001003 for add, 16001004 for modify and 16001005 for remove.
				try {
					rm.getSAPClientManager().modifyClientPool(sapAliasName, targetAliasName, sapAliasType, attributeList);
				} catch (IOException e) {
					cat.error(e.getMessage(), e);
					throw new OZCPException(16001004, e.getMessage());
				}
				break;
			case 1543:
				if (rm.getSAPClientManager() == null) {
					throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				}
				try {
					rm.getSAPClientManager().addClientPool(sapAliasName, sapAliasType, attributeList);
				} catch (IOException e) {
					cat.error(e.getMessage(), e);
					throw new OZCPException(16001003, e.getMessage());
				}
				break;
			case 1545:
				if (rm.getSAPClientManager() == null) {
					throw new OZCPException(18000000, "Not supported. SAP Manager Loading error");
				}
				try {
					rm.getSAPClientManager().removeClientPool(sapAliasName);
				} catch (IOException e) {
					cat.error(e.getMessage(), e);
					throw new OZCPException(16001005, e.getMessage());
				}
				break;

			case 1911:

				// Scheduler failures keep the code carried by SchedulerException2 when rethrown,
				// unlike the SAP cases, which use fixed codes.
				try {
					rm.getSVGViewerManager().addSchedulerInfo(sapAliasName, attributeList);
				} catch (SchedulerException2 se) {
					cat.error(se.getMessage(), se);
					throw new OZCPException(se.getCode(), se.getMessage());
				}
				break;

			case 1913:
				try {
					rm.getSVGViewerManager().removeSchedulerInfo(sapAliasName);
				} catch (SchedulerException2 se) {
					cat.error(se.getMessage(), se);
					throw new OZCPException(se.getCode(), se.getMessage());
				}
				break;

			case 1912:

				try {
					rm.getSVGViewerManager().modifySchedulerInfo(sapAliasName, targetAliasName, attributeList);
				} catch (SchedulerException2 se) {
					cat.error(se.getMessage(), se);
					throw new OZCPException(se.getCode(), se.getMessage());
				}
				break;

			case 1521:
				res.setProperties(rm.getUSLManager().getConfiguration());
				break;
			case 1522:
				// The whole set is first passed to setConfiguration, and then each entry is also
				// set on the object getConfiguration returns afterwards.
				rm.getUSLManager().setConfiguration(properties);
				Enumeration e = properties.propertyNames();
				while (e.hasMoreElements()) {
					String k = (String) e.nextElement();

					rm.getUSLManager().getConfiguration().setProperty(k, properties.getProperty(k));
				}
				break;
			default:
				// Unknown types fail with 10903000 before any response is written.
				throw new OZCPException(10903000, "Requested service is not supported in this version");
		}
		// A failure while writing the response is logged and reported as 10901000.
		try {
			res.write(dos);
		} catch (IOException ioe) {
			cat.error("Exception occured during fetching", ioe);

			throw new OZCPException(10901000, ioe.getMessage());
		}
	}
}
