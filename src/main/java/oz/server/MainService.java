package oz.server;

/**
 * This interface is the common interface on the server type ServiceLoop and
 * OZServlet.
 * 
 */
public interface MainService {
    
    public void stop(boolean unlockLicense);
    public void stopForNTService();
    public void restart();
    
}
