/*
 * Dispatches web console REST calls by turning the request path into a class name under
 * oz.webconsole, loading that class by reflection and running it as a BaseRestService. Before
 * dispatch, service answers CORS preflight requests, rejects empty paths and checks the licensed
 * request URI. Paths starting with /v1 must also carry a valid JWT from the request header whose
 * user is not the guest account and, for repository types above 1, whose remote address matches
 * the allow_ip ranges stored for that user. Every rejection is sent as a JSON error body through
 * writeJsonResponse.
 */
package webconsole;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.server.LicenseHandler;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.server.servlet.OZServletContext;
import oz.server.servlet.OZServletException;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonObject;
import oz.webconsole.oauth.OAuthConfig;
import oz.webconsole.oauth.common.message.types.TokenLocation;
import oz.webconsole.oauth.token.extractor.TokenExtractor;
import oz.webconsole.oauth.jwt.JwtToken;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.NetworkUtil;

public class WebConsoleHandler {
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".RequestWrapper");

    /**
     * Fetched lazily on the first request that reaches the path checks and then shared by all
     * instances.
     */
    private static ResourceManager resourceManager = null;
    private static String createAdminPath = "/v1/repository/user/createadmin";

    /**
     * The fourth column, allow_ip, is read by position, so the column order here must stay as it
     * is.
     */
    static String userQuery = "select id, p_id,admin_id,allow_ip from oz_user where name =?";

    public WebConsoleHandler() {
    }

    public void service(OZHttpServletRequest request, OZHttpServletResponse response, OZServletContext ctx) throws OZServletException, IOException {
        try {
            // Set before any parameter is read so parameters decode as UTF-8; an unsupported
            // encoding is ignored and the container default applies.
            request.setCharacterEncoding(BaseRestService.UTF8);
        } catch (UnsupportedEncodingException ignore) {
        }

        boolean isV1 = false;

        String pathInfo = request.getPathInfo();
        if (pathInfo != null && pathInfo.startsWith("/v1")) {
            isV1 = true;
        }

        // The create-admin path starts with /v1 but is taken out of the token and IP checks below.
        if (createAdminPath.equalsIgnoreCase(pathInfo)) {
            isV1 = false;
        }

        //check CORS - Options
        {
            // Runs before the null-path check, so a preflight succeeds for any path; it returns an
            // empty JSON body with wildcard CORS headers and an 8600-second cache age.
            if (WebConstants.allowAllOrigins && request.getMethod().equalsIgnoreCase("OPTIONS")) {
                response.setStatus(200);
                response.setHeader(BaseRestService.ACCESS_CONTROL_ALLOW_ORIGIN, BaseRestService.asterisksymbol);
                response.setHeader(BaseRestService.ACCESS_CONTROL_ALLOW_METHODS, BaseRestService.asterisksymbol);
                response.setHeader(BaseRestService.ACCESS_CONTROL_ALLOW_HEADERS, BaseRestService.asterisksymbol);
                response.setHeader("Access-Control-Max-Age", "8600");
                response.setContentType(BaseRestService.CONTENTTYPE_JSON);
                PrintWriter output = null;
                try {
                    output = response.getWriter();
                    output.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
                return;
            }
        }

        if (pathInfo == null || pathInfo.equals("/")) {
            response.sendError(400);
            return;
        }

        if (resourceManager == null) {
            resourceManager = ResourceManager.getInstance();
        }

        // When the license names a request URI and this server's base URL is not part of it, the
        // request stops here with 400.
        if (checkRequestUri(request) == false) {
            JsonObject jo = new JsonObject();
            jo.put("error", "invalid_request");
            jo.put("error_description", "Not registered on the license REQUEST-URI.");
            writeJsonResponse(response, jo.toString(), 400);
            return;
        }

        // map the path segments onto a service class name under oz.webconsole
        StringBuilder sb = new StringBuilder(1024);
        // The leading empty element from split is skipped and the last segment is capitalised, for
        // example "/v1/repository/user/list" gives "oz.webconsole.v1.repository.user.List".
        String[] pathValues = pathInfo.split("/");

        sb.append("oz.webconsole").append(".");
        for (int i = 1; i < pathValues.length - 1; i++) {
            sb.append(pathValues[i]).append(".");
        }

        StringBuilder stringBuilder = new StringBuilder(pathValues[pathValues.length - 1]);
        stringBuilder.setCharAt(0, Character.toUpperCase(pathValues[pathValues.length - 1].charAt(0)));
        sb.append(stringBuilder.toString());
        String className = sb.toString();

        if (WebConstants.strictMode) {
            log.debug("pathInfo=" + pathInfo);
            log.debug("method=" + request.getMethod());
            log.debug("className=" + className);
        }

        String userId = "";

        // Called on every request, including non-v1 ones, before any token is parsed.
        OAuthConfig.init();

        //v1
        if (isV1) {
            if (WebConstants.strictMode) {
                log.debug("================================ Request Headers ================================");
                // The Authorization value is masked so tokens never reach the debug log.
                Enumeration names = request.getHeaderNames();
                String name = null;
                while (names.hasMoreElements()) {
                    name = (String) names.nextElement();
                    if ("Authorization".equalsIgnoreCase(name)) {
                        log.debug(name + "=****");
                    } else {
                        log.debug(name + "=" + request.getHeader(name));
                    }
                }
                log.debug("================================ Request Parameters ================================");

                boolean skipParameterLog = false;

                // Requests routed to import, item, checkin or external services skip parameter
                // logging entirely.
                if (className.endsWith(WebConstants.importSuffix) ||
                    className.endsWith(WebConstants.itemSuffix) ||
                    className.endsWith(WebConstants.checkinSuffix) ||
                    className.endsWith(WebConstants.externalSuffix)) {
                    skipParameterLog = true;
                }
                if (skipParameterLog == false) {
                    Enumeration parameters = request.getParameterNames();
                    String parameter = null;
                    while (parameters.hasMoreElements()) {
                        parameter = (String) parameters.nextElement();
                        log.debug(parameter + "=" + request.getParameter(parameter));
                    }
                    log.debug("====================================================================================");
                }
            }

            //authorization process
            boolean isAuthorized = false;
            boolean checkIpAddr = false;
            boolean guest = false;
            boolean isAllowed = true;

            try {
                // A missing or malformed token throws into the outer catch, leaving guest false
                // and isAllowed true, so the client is told its token expired.
                TokenExtractor extractor = new TokenExtractor(request, TokenLocation.HEADER);
                String accessToken = extractor.extract();
                JwtToken jwt = new JwtToken(accessToken);
                isAuthorized = jwt.isValid();
                userId = jwt.getUserId();
                // The guest account is refused even when its token is valid.
                if (userId.equalsIgnoreCase(WebConstants.guestUser)) {
                    guest = true;
                    isAuthorized = false;
                }

                //ip
                String remoteAddr = request.getRemoteAddr();
                if (isAuthorized) {
                    OZRepositoryAdapterManager arm = OZRepositoryAdapterFactory.getInstance();
                    // Repository types above 1 are cast to the RDB adapter so the user row can be
                    // read; other types skip the IP check.
                    if (arm.getRepositoryTypeAsInt() > 1) {
                        OZConnection con = null;
                        PreparedStatement pstmt = null;
                        String query = null;
                        OZRDBUtil db = null;
                        ResultSet rset = null;
                        try {
                            db = ((OZRDBRepositoryAdapter) arm.getOZRepository()).db;
                            con = db.getConn();
                            // The user id from the token is bound as a parameter, never
                            // concatenated into the SQL.
                            pstmt = con.prepareStatement(userQuery);
                            pstmt.setString(1, userId);
                            query = userQuery;
                            log.debug(query);
                            rset = pstmt.executeQuery();
                            String allowIp = "";
                            if (rset.next()) {
                                // Each parsed range is a pair of start and end values; an empty
                                // result allows every address, otherwise the remote address must
                                // fall inside at least one range.
                                long[][] aIpaddr = StringUtil2.parseIpRanges(rset.getString(4));
                                if (aIpaddr.length != 0) {
                                    for (int i = 0; i < aIpaddr.length; i++) {
                                        if (StringUtil2.isInRange(aIpaddr[i][0], aIpaddr[i][1], remoteAddr)) {
                                            checkIpAddr = true;
                                            break;
                                        }
                                    }
                                } else {
                                    checkIpAddr = true;
                                }

                                if (checkIpAddr == false) {
                                    isAuthorized = false;
                                    isAllowed = false;
                                }
                            } else {
                                // A token whose user has no row in oz_user is reported as an IP
                                // denial, not as an expired token.
                                isAuthorized = false;
                                isAllowed = false;
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            // A database failure leaves isAllowed true, so the client receives the
                            // 401 expired_token error.
                            isAuthorized = false;
                        } finally {
                            // The result set and statement are closed before the connection is
                            // returned, and freeConn runs even after a failure.
                            if (rset != null) {
                                try {
                                    rset.close();
                                    rset = null;
                                } catch (Exception ignored) {
                                }
                            }
                            if (pstmt != null) {
                                try {
                                    pstmt.close();
                                    pstmt = null;
                                } catch (Exception ignored) {
                                }
                            }
                            if (db != null) {
                                db.freeConn(con);
                            }
                        }
                    } else {
                        checkIpAddr = true;
                    }
                }
            } catch (Exception e) {
                log.error(e);
                isAuthorized = false;
            }

            if (!isAuthorized) {

                JsonObject jo = new JsonObject();

                if (guest == true) {
                    jo.put("error", "access_denied");
                    jo.put("error_description", "Deny guest account acces");
                    jo.putInt(WebConstants.codeParam, 1000003);
                    writeJsonResponse(response, jo.toString(), 403);
                } else if (isAllowed == false) {
                    jo.put("error", "access_denied");
                    jo.put("error_description", "Deny access to ip address");
                    jo.putInt(WebConstants.codeParam, 1000004);
                    writeJsonResponse(response, jo.toString(), 403);
                } else {
                    jo.put("error", "expired_token");
                    jo.put("error_description", "The access token provided has expired.");
                    jo.putInt(WebConstants.codeParam, 1000002);
                    writeJsonResponse(response, jo.toString(), 401);
                }
                return;
            }
        }

        try {
            // The class must have a public no-argument constructor and be a BaseRestService;
            // otherwise the cast or instantiation fails and the client gets 400.
            BaseRestService ts = (BaseRestService) Class.forName(className).newInstance();
            // sID stays empty for non-v1 paths and for the create-admin path.
            ts.sID = userId;
            ts.setContext(ctx);
            ts.call(request, response);
        } catch (Throwable t) {
            // Any Throwable, including one thrown inside the service's own call, is answered with
            // the same 400 invalid_request body.
            log.error(t);
            JsonObject jo = new JsonObject();
            jo.put("error", "invalid_request");
            jo.put("error_description", "The type of the parameter or its value do not meet the protocol requirements");
            writeJsonResponse(response, jo.toString(),
                400);
            return;
        }
    }

    /**
     * Returns true when the license has no request URI; otherwise the base URL only has to appear
     * somewhere inside the licensed value, so any base URL that is a substring of it passes.
     */
    public boolean checkRequestUri(OZHttpServletRequest request) {
        boolean result = true;

        if (!oz.webconsole.util.StringUtil2.isBlank(LicenseHandler.requestURI)) {
            String baseUrl = NetworkUtil.getBaseUrl(request);
            log.info("REQUEST-URI : " + baseUrl);

            if (LicenseHandler.requestURI.indexOf(baseUrl) < 0) {
                result = false;
                log.error("The current REQUEST-URI is " + baseUrl + ". But the license one is " + LicenseHandler.requestURI);
            }
        }

        return result;
    }

    /**
     * Adds the same wildcard CORS headers as the preflight reply when all origins are allowed, so
     * browsers can read error bodies too. The writer is always closed afterwards, so nothing
     * further can be written to this response.
     */
    public void writeJsonResponse(OZHttpServletResponse response, String json, int statusCode) {
        response.setStatus(statusCode);
        if (WebConstants.allowAllOrigins) {
            response.setHeader(BaseRestService.ACCESS_CONTROL_ALLOW_ORIGIN, BaseRestService.asterisksymbol);
            response.setHeader(BaseRestService.ACCESS_CONTROL_ALLOW_METHODS, BaseRestService.asterisksymbol);
            response.setHeader(BaseRestService.ACCESS_CONTROL_ALLOW_HEADERS, BaseRestService.asterisksymbol);
        }
        response.setContentType(BaseRestService.CONTENTTYPE_JSON);
        PrintWriter output = null;
        try {
            output = response.getWriter();
            output.print(json);
            output.flush();
        } catch (IOException ex) {
            // A write failure is only printed; the status code has already been set and the caller
            // is not told.
            ex.printStackTrace();
        } finally {
            CloseUtil.closeQuietly(output);
        }
    }

}
