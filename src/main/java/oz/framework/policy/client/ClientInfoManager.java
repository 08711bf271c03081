package oz.framework.policy.client;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 *
 * clientlist.xml 파일을 읽어들여 특정 Client에 대한 접속을 점검하는 함수를 제공하는 클래스
 *       실행 도중 파일이 변경되는 경우에는 반영되지 않음
 *  - 설정방법 -
 * <ClientList use="true" checkAll="false">
 *      <Client checkAll="true">
 *              <MACAddress checkAll="true/false">
 *                      <Item>addr1</item>
 *                      <Item>addr2</item>
 *              </MACAddress>
 *              <IPAddress checkAll="true/false">
 *                      <Item>addr1</item>
 *                      <Item>addr2</item>
 *              </IPAddress>
 *              <HDDSerial checkAll="true/false">
 *                      <Item>addr1</item>
 *                      <Item>addr2</item>
 *              </HDDSerial>
 *      </Client>
 * </ClientList>
 *
 * 1. clientlist.xml의 use 값이 false이면 이 기능을 사용치 않음. true이면 사용
 * 2. checkAll은 Client Element 범위와 각 식별자(MACAddress/IPAddress/HDDSerial) 범위에서 모두 가능
 * 3. Client가 복수개 지정될때는 단 하나의 Client라도 MAC/IP/HDD 중 하나라도 일치하면 성공
 * 4. checkAll="true" : 해당 Client 하위에 모든 항목 검사 및 건수 일치를 검사함
 * <Client checkAll="true">
 *     <MACAddress >
 *             <Item>addr1</item>
 *             <Item>addr2</item>
 *     </MACAddress>
 *     <IPAddress checkAll="true">
 *             <Item>addr1</item>
 *             <Item>addr2</item>
 *     </IPAddress>
 * </Client>
 * 이 Client는
 * MAC1, MAC2, IP 이 모두가 접속 허용 대상인
 * 개체여야 접속을 허용함
 * 5. checkAll="false": 해당 Client 하위에 널건 중 하나라도 맞으면 성공
 *    (checkAll을 사용치 않는 것과 같음)
 *
 */
public class ClientInfoManager
{
    private OZLog logger;

    private static ClientInfoManager instance = null;

    private boolean enabled = false;

    // 개별 Entry가 저장될 공간( 빠른 탐색을 위해 Hashtable 사용)
    // { key=MAC, value = ClientRule }
    private Hashtable macEntries = null;
    // { key=IP, value = ClientRule }
    private Hashtable ipEntries = null;
    // { key=HDD Serial, value = ClientRule }
    private Hashtable hddEntries = null;

    public boolean isEnabled()
    {
        return enabled;
    }

    private void setEnabled(boolean useClientList)
    {
        this.enabled = useClientList;
    }

    private ClientInfoManager(String clientListFileName)
            throws ManagerException
    {
        this.logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "OZClientInfoManager");

        // The maps are created before loading, so lookups work even when loading returns early.
        macEntries = new Hashtable();
        ipEntries = new Hashtable();
        hddEntries = new Hashtable();

        this.loadClientList(clientListFileName);
    }


    public static ClientInfoManager getInstance(String clientListFileName)
            throws ManagerException
    {
        if (null == instance)
        {
            // If the constructor throws, instance stays null and the next call tries to load
            // again. Once loading succeeds, later calls return the same instance and ignore their
            // file name.
            instance = new ClientInfoManager(clientListFileName);
        }
        return instance;
    }


    /**
     * clientlist.xml 파일을 읽어 들임.
     *
     * @param fileName
     * @throws ManagerException
     */
    private void loadClientList(String fileName)
            throws ManagerException
    {

        // bare-stand alone에서는 사용하지 않는다
        if (OZServer.isBareStandAlone)
        {
            // In bare stand-alone mode the check is off, and the file is never read.
            setEnabled(false);
            return;
        }

        FileInputStream in = null;
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        try
        {
            logger.info("Loading clientlist.xml...");
            File f = new File(fileName);

            // A missing file turns the check off without an error, and every client is then
            // allowed.
            if (false == f.exists())
            {
                logger.warn("clientlist.xml is not found. client info check is not used");
                setEnabled(false);
                return;
            }

            // The Xerces factory is used directly and external entities are turned off before the
            // parser is built, so the file cannot pull in outside content.
            docBuilderFactory = new DocumentBuilderFactoryImpl();
            // 외부 엔티티는 읽어들이지 않음
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            in = new FileInputStream(f);
            Document doc = docBuilder.parse(in);

            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath x = xpFactory.newXPath();
            setEnabled(StringUtil2.toBoolean((String) x.evaluate("/ClientList/@use", doc, XPathConstants.STRING)));

            // When use is not true, no Client is registered.
            if (false == isEnabled())
            {
                logger.debug("clientlist.xml has use=false, so this function don't used.");
                return;
            }

            NodeList clientNodes =
                    (NodeList) x.evaluate("/ClientList/Client", doc,
                            XPathConstants.NODESET);

            int clientCnt = clientNodes.getLength();
            Element clientNode = null, ckeckNodeForFlag = null;
            String value = null;
            for (int i = 0; i < clientCnt; i++)
            {
                int ip_num = 0;
                int mac_num = 0;
                int hdd_num = 0;
                // Client 단위루프
                /*
                 * <Client checkAll="true">
                 * <MACAddress>
                 * <IPAddress>
                 * <HDDSerial>
                 * </Client>
                 * <Client>
                 * <MACAddress>
                 * <IPAddress>
                 * <HDDSerial>
                 * </Client>
                 *
                 */
                clientNode = (Element) clientNodes.item(i);

                // MacAddress Target
                NodeList macAddrs =
                        (NodeList) x.evaluate("MACAddress/Item/text()", clientNode,
                                XPathConstants.NODESET);

                NodeList ipAddrs =
                        (NodeList) x.evaluate("IPAddress/Item/text()", clientNode,
                                XPathConstants.NODESET);

                NodeList hddSerials =
                        (NodeList) x.evaluate("HDDSerial/Item/text()", clientNode,
                                XPathConstants.NODESET);

                // 구동속도를 위해 미리 Length 계산
                mac_num = macAddrs.getLength();
                ip_num = ipAddrs.getLength();
                hdd_num = hddSerials.getLength();

                // 중복 여부 확인
                // 현재 Client에 대한 정보가 이미 등록된 Client와 중복된 경우 경고 로그를 남긴다
                boolean isDuplicated = false;
                // Only keys of Clients that were already registered are checked. A value repeated
                // inside the same Client is not treated as a duplicate.
                for (int j = 0; j < mac_num; j++)
                {
                    Node n = macAddrs.item(j);
                    // Keys are stored upper-cased and tokenize upper-cases requests, so matching
                    // ignores case.
                    if (false != macEntries.containsKey(n.getNodeValue().toUpperCase()))
                    {
                        isDuplicated = true;
                        break;
                    }
                }
                if (false == isDuplicated)
                {
                    for (int j = 0; j < ip_num; j++)
                    {
                        Node n = ipAddrs.item(j);
                        if (false != ipEntries.containsKey(
                                n.getNodeValue().toUpperCase()))
                        {
                            isDuplicated = true;
                            break;
                        }
                    }
                }
                if (false == isDuplicated)
                {
                    for (int j = 0; j < hdd_num; j++)
                    {
                        Node n = hddSerials.item(j);
                        if (false != hddEntries.containsKey(
                                n.getNodeValue().toUpperCase()))
                        {
                            isDuplicated = true;
                            break;
                        }
                    }
                }
                // 중복된 Client 정보는 로그를 기록하고 등록하지 않음
                if (true == isDuplicated)
                {
                    logDuplicatedClients(macAddrs, ipAddrs, hddSerials);
                    continue;
                }


                // 현재 Client에 대한 ClientRule 개체 생성
                ClientRule clientRule = new ClientRule(mac_num, ip_num, hdd_num, i);

                // Client 및 각 식별자별 checkAll 값을 읽어들임
                clientRule.setCheckAll(StringUtil2.toBoolean(
                        (String) x.evaluate("@checkAll",
                                clientNode,
                                XPathConstants.STRING)));

                clientRule.setMacCheckAll(StringUtil2.toBoolean(
                        (String) x.evaluate("MACAddress/@checkAll",
                                clientNode,
                                XPathConstants.STRING)));

                clientRule.setIpCheckAll(StringUtil2.toBoolean(
                        (String) x.evaluate("IPAddress/@checkAll",
                                clientNode,
                                XPathConstants.STRING)));

                clientRule.setHddCheckAll(StringUtil2.toBoolean(
                        (String) x.evaluate("HDDSerial/@checkAll",
                                clientNode,
                                XPathConstants.STRING)));


                // 각 노드값들을 임시 개체 Cache에 저장
                for (int j = 0; j < mac_num; j++)
                {
                    // A repeated value inside the same Client overwrites its own entry with the
                    // same rule.
                    value = macAddrs.item(j).getNodeValue().toUpperCase();
                    macEntries.put(value, clientRule);
                }

                for (int j = 0; j < ip_num; j++)
                {
                    value = ipAddrs.item(j).getNodeValue().toUpperCase();
                    ipEntries.put(value, clientRule);
                }

                for (int j = 0; j < hdd_num; j++)
                {
                    value = hddSerials.item(j).getNodeValue().toUpperCase();
                    hddEntries.put(value, clientRule);
                }
            }/*
             * for
             * loop
             */

        } catch (Exception e)
        {
            // Enabled is cleared before throwing, so a manager left in this state would let every
            // client through. Entries already put stay in the maps.
            setEnabled(false);
            throw new ManagerException(19001000, null, "clientlist.xml format is wrong");
        } finally
        {
            try
            {
                // A close failure is ignored so that it cannot replace the outcome of the load.
                if (null != in) in.close();
            } catch (IOException ioe)
            {
            }
            docBuilderFactory = null;
            docBuilder = null;
        }
    }


    /**
     * Writes all of a skipped Client's values, upper-cased, as one warning.
     */
    private void logDuplicatedClients(NodeList macAddrs,
                                      NodeList ipAddrs,
                                      NodeList hddSerials)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nDuplicated Client Information\n");

        sb.append("MACAddress : ");
        for (int i = 0; i < macAddrs.getLength(); i++)
        {
            sb.append(macAddrs.item(i).getNodeValue().toUpperCase());
            if (i != macAddrs.getLength() - 1)
            {
                sb.append(", ");
            } else
            {
                sb.append("\n");
            }
        }

        sb.append("IPAddress : ");
        for (int i = 0; i < ipAddrs.getLength(); i++)
        {
            sb.append(ipAddrs.item(i).getNodeValue().toUpperCase());
            if (i != ipAddrs.getLength() - 1)
            {
                sb.append(", ");
            } else
            {
                sb.append("\n");
            }
        }

        sb.append("HDDSerial : ");
        for (int i = 0; i < hddSerials.getLength(); i++)
        {
            sb.append(hddSerials.item(i).getNodeValue().toUpperCase());
            if (i != hddSerials.getLength() - 1)
            {
                sb.append(", ");
            } else
            {
                sb.append("\n");
            }
        }

        logger.warn(sb.toString());
    }

    /**
     * @return boolean clientlist.xml에 근거한 점검이후 접속을 허용 여부
     */
    public boolean isClientAllowed(String oz_REQ_CLIENT_MAC,
                                   String oz_REQ_CLIENT_IP,
                                   String oz_REQ_CLIENT_HDD)
    {
        if (false == isEnabled())
        {
            // When the check is off, every request is allowed.
            return true;
        }

        String[] macTargets = this.tokenize(oz_REQ_CLIENT_MAC);
        String[] ipTargets = this.tokenize(oz_REQ_CLIENT_IP);
        String[] hddTargets = this.tokenize(oz_REQ_CLIENT_HDD);

        // MAC is searched before IP, and IP before HDD, and the first hit decides the rule. A
        // request whose MAC belongs to one Client and whose IP belongs to another is judged only
        // against the MAC Client.
        ClientRule rule = findClientRule(macTargets, ipTargets, hddTargets);

        // 어떤 Client Rule에도 걸리지 않았으므로 접속을 허용하지 않음
        if (null == rule)
        {
            // A request that matches no registered value is refused.
            return false;
        }

        // 식별자 종류: 1 = MACAddress, 2 = IPAddress, 3 = HDDSerial
        if (rule.isCheckAll())
        { // Client Rule이 Client전체에 대한 AllCheck인경우
            // The && short-circuits, so the first identifier type that fails decides the result. A
            // type with no configured items still passes here only when its checkAll is set and no
            // target maps to this rule.
            return (checkEntries(1, macTargets, rule) &&
                    checkEntries(2, ipTargets, rule) &&
                    checkEntries(3, hddTargets, rule)
            );
        } else
        {
            // A type with no configured items returns true from checkEntries, so for a rule with
            // only IP items that was found by IP, checkEntries(1, ...) already returns true and
            // the OR ends there.
            return (checkEntries(1, macTargets, rule) ||
                    checkEntries(2, ipTargets, rule) ||
                    checkEntries(3, hddTargets, rule)
            );

        }
    }


    /**
     * 사용가능한 Client정보와 비교하여 어떤 Client에 대한 규칙에 적합한
     * 상태인지 알아보는 함수 수행 후 객체 제공
     * 만일 어떠한 Client 규칙에도 걸리지 않은 경우 null 반환
     *
     * @param macs
     * @param ips
     * @param hdds
     * @return
     */
    private ClientRule findClientRule(String[] macs, String[] ips, String[] hdds)
    {
        // Returns the rule of the first registered value found, in MAC, IP, HDD order. Returns
        // null when nothing matches.
        int i = 0;
        for (i = 0; i < macs.length; i++)
        {
            if (macEntries.containsKey(macs[i]))
                return (ClientRule) macEntries.get(macs[i]);
        }
        for (i = 0; i < ips.length; i++)
        {
            if (ipEntries.containsKey(ips[i]))
                return (ClientRule) ipEntries.get(ips[i]);
        }
        for (i = 0; i < hdds.length; i++)
        {
            if (hddEntries.containsKey(hdds[i]))
                return (ClientRule) hddEntries.get(hdds[i]);
        }

        return null;
    }


    /**
     * 문자열을 OZ 구분자 "%OZ%"로 token을 수행
     *
     * @param str
     */
    private String[] tokenize(String str)
    {
        String s = null;
        // A null value, an empty value, or "ERROR" in any case gives no targets, so that
        // identifier cannot match anything.
        if (null == str || "".equals(str) || "ERROR".equalsIgnoreCase(str))
        {
            return new String[0];
        }
        // Empty pieces are dropped. For example, "aa%OZ%%OZ%bb" gives {"AA", "BB"}.
        String[] parts = str.split("%OZ%");
        ArrayList result = new ArrayList();

        for (int index = 0; index < parts.length; index++)
        {
            s = parts[index];
            if (s.length() > 0)
            {
                result.add(s.toUpperCase());
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }


    private boolean checkEntries(int type, String[] target, ClientRule rule)
    {
        int maxCnt = 0, errNo = 0, nameType = 0;
        Hashtable index = null;
        Object tmpObj = null;
        boolean checkAll = false;

        switch (type)
        {
            case 1: // MACAddress
                maxCnt = rule.getMacCount();
                index = macEntries;
                checkAll = rule.isMacCheckAll();
                break;

            case 2: // IPAddress
                maxCnt = rule.getIpCount();
                index = ipEntries;
                checkAll = rule.isIpCheckAll();
                break;

            case 3: // HDDSerial
                maxCnt = rule.getHddCount();
                index = hddEntries;
                checkAll = rule.isHddCheckAll();
                break;

            default:
                // An unknown type never passes.
                return false;
        }// switch

        // checkAll 이면 모두 맞아야 한다. rule == initInfo에 있는 모든 객체에 대해서는 rule에 저장된 값과 같아야 한다
        if (checkAll)
        {
            // When there are fewer targets than configured items, the counts can never become
            // equal, so the check fails without looking anything up.
            if (maxCnt > target.length)
            { // 이 건수를 넘어야 함
                return false;
            } else
            { // 건수 비교 프로세스는 통과한 것임
                // This counts the targets whose entry equals this rule. For example, with maxCnt 2
                // and targets {A, B, C}, where A and C are keys of this rule, matchCnt is 2 and
                // the check passes. If only A is a key of this rule, matchCnt is 1 and the check
                // fails.
                int matchCnt = 0;
                for (int i = 0; i < target.length; i++)
                {
                    tmpObj = index.get(target[i]);// 해당 엔트리 가져옴
                    if (rule.equals(tmpObj))
                    { // Client All Check가 맞냐 틀리냐?
                        matchCnt++;
                    }
                }

                if (matchCnt == maxCnt)
                {// 건수까지 맞아야 Client All Check가 일치하는 것임
                    return true; // 일치함
                } else
                {
                    return false;
                }
            }
        }/*
				 * if checkAll
				 */

        // checkAll 이 아니면 하나만 맞으면 된다.
        // 설정된 항목이 없으면(maxCnt == 0) 무조건 통과임
        if (0 == maxCnt)
        {
            // If none of this type are configured, this type passes. This is what lets a Client
            // that lists only some identifier types still succeed.
            return true;
        } else
        {
            for (int i = 0; i < target.length; i++)
            {
                tmpObj = index.get(target[i]);
                if (rule.equals(tmpObj))
                {
                    return true;
                }
            }
        }/*
         * if maxCnt==0
         */


        return false;
    }/*
     * checkEntries
     */

}
