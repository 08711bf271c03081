/*
 * Reads an XML product-key file and fills OZCommonFileHeader.s_PasswordMap with the COMPANY-CODE
 * of each entry whose KEY attribute equals the hex SHA digest of its other attribute values.
 * loadProductKeys locates and parses the file, then hands the DOM to handleProductKeys.
 * handleProductKeys clears the map first, so each successful parse replaces the earlier set. Read
 * and parse failures are logged, not thrown, and leave the map unchanged.
 */
package oz.framework.repository;

import com.forcs.file.OZCommonFileHeader;
import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.PathProperties;
import oz.system2.HexEncoder;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserException;
import oz.xml.ParserFactory;

/**
 * 항목 암호화 관련 Manager
 */
public class OZItemEncryptionManager
{
    // Logger
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "OZItemEncryptionManager");

    /**
     * 날인된 제품키파일(ozproductkey.xml) 읽어들이기
     */
    public static void loadProductKeys() throws ManagerException
    {
        // licence 디렉토리 가져오기
        String licensePath = PathProperties.getInstance().getLicenseFileName();
        File licenseFile = new File(licensePath);
        // The key file must sit in the same directory as the license file.
        String xmlFilePath = licenseFile.getParent() + File.separatorChar + "ozproductkey.xml";

        FileInputStream fin = null;
        try
        {
            DocumentBuilder dbPackage = ParserFactory.getDOM10Parser();
            fin = new FileInputStream(xmlFilePath);
            Document doc = dbPackage.parse(fin);
            handleProductKeys(doc);
        }
        catch (ParserException e)
        {
            logger.error("Failed to parse item key file", e);
        }
        catch (FileNotFoundException e)
        {
            // A missing file is logged at info rather than error, and since handleProductKeys
            // never runs, s_PasswordMap keeps its earlier entries.
            logger.info("Cannot find product key file");
        }
        catch (SAXException e)
        {
            logger.error("Parsing error occurred during parsing item key file", e);
        }
        catch (IOException e)
        {
            logger.error("IO error occurred during parsing item key file", e);
        }
        finally
        {
            // Runs on every path, so the stream is closed whether parsing succeeded or threw.
            StreamUtil.closeQuietly(fin);
        }
    }

    /**
     * 읽어들인 제품키파일을 정보를 변수에 저장
     */
    private static void handleProductKeys(Document doc)
    {
        logger.debug("Start to handle product key information");

        // Cleared before the root check, so a file with a wrong root element leaves the map empty
        // rather than keeping old keys.
        OZCommonFileHeader.s_PasswordMap.clear();

        Element root = doc.getDocumentElement();
        if (false == "OZ-PRODUCT".equals(root.getNodeName()))
        {
            logger.error("Invalid product key file format. Root element does not matches.");
            return;
        }

        // One buffer serves every key element; setLength(0) below empties it for each element.
        StringBuffer sbKeySource = new StringBuffer(256);

        // Root 넘어가 product key 항목들 처리
        NodeList nodes = root.getChildNodes();
        int itemCount = nodes.getLength();
        for(int i = 0; i < itemCount; ++i)
        {
            Node node = nodes.item(i);

            // Only direct children named OZ-PRODUCT-KEY count; text nodes such as whitespace
            // between elements are skipped here.
            if (false == "OZ-PRODUCT-KEY".equals(node.getNodeName()))
                continue;

            sbKeySource.setLength(0);
            NamedNodeMap attrs = node.getAttributes();
            // The key source is every attribute value except KEY joined with no separator, in
            // NamedNodeMap order, which the digest depends on; for example, values "A" and "7" in
            // that order give "A7".
            for (int j  = 0; j < attrs.getLength(); ++j)
            {
                Node attr = attrs.item(j);
                // Key Value는 넣지 않음
                if (!"KEY".equals(attr.getNodeName()))
                {
                    sbKeySource.append(attr.getNodeValue());
                }
            }
            // Generate key
            String genKeyStr = null;
            try
            {
                // "SHA" selects SHA-1, and the digest of the joined values is hex-encoded for
                // comparison with KEY. Any failure leaves genKeyStr null, so the comparison below
                // fails and the entry is rejected.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.reset();
                // getBytes uses the platform default charset, so non-ASCII attribute values can
                // hash differently between systems.
                md.update(sbKeySource.toString().getBytes());
                byte[] genKey = md.digest();
                genKeyStr = HexEncoder.encode(genKey);
            }
            catch (Exception e) { }

            // 제공된 key값과 생성된 key값 비교
            Node keyNode = attrs.getNamedItem("KEY");
            Node idNode = attrs.getNamedItem("COMPANY-CODE");

            // COMPANY is optional and used only in log messages, though when present it still
            // feeds the key source above.
            Node companyNode = attrs.getNamedItem("COMPANY");
            String companyName = null;
            if (null != companyNode)
            {
                companyName = companyNode.getNodeValue();
            }
            else
            {
                companyName = "";
            }

            // Entries lacking KEY or COMPANY-CODE are skipped without any log message.
            if (null != keyNode && null != idNode)
            {
                // A match stores the company code with an empty-string value; a repeated
                // COMPANY-CODE overwrites the same entry.
                if (keyNode.getNodeValue().equals(genKeyStr))
                {
                    // 정상적인 Key값
                    OZCommonFileHeader.s_PasswordMap.put(idNode.getNodeValue(), "");
                    logger.debug("Inserted product key information; " + companyName);
                }
                else
                {
                    logger.error("Product key value does not matches; " + companyName);
                }
            }

        }
        logger.debug("Success to handle product key information");
    }

}
