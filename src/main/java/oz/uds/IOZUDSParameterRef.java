package oz.uds;

/**
 * Implemented by a user data store that wants the servlet and the HTTP request a bind runs in. The
 * server calls, by reflection and only if the class has them, its public methods setServlet(servlet) and
 * setHttpRequest(request) with the container's objects (javax.servlet or jakarta.servlet, whichever the
 * container has; null when the bind does not come through a servlet).
 */
public interface IOZUDSParameterRef {
}
