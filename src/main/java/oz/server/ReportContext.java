package oz.server;

/**
 * What a caller outside OZHttpServer (a page or servlet of the web application) hands to ServerPrint and
 * ServerExport with its own request and response, in place of the OZHttpServer those use when the server
 * dispatches requestServerPrint / requestServerExport itself. The print and export ask nothing of it.
 */
public interface ReportContext {
}
