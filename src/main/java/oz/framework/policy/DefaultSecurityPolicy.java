/*
 * Supplies a security policy that always reports login as enabled and single login as off, plus a
 * static factory that builds it once from a path.
 */
package oz.framework.policy;

import oz.server.ManagerException;

public class DefaultSecurityPolicy extends SecurityPolicy
{
    public DefaultSecurityPolicy(String path)
            throws ManagerException
    {
        super(path);
    }

    public static SecurityPolicy parseIpRange(String paramString)
            throws ManagerException
    {
        // Only the first call uses its path; later calls return the existing instance whatever
        // they pass.
        if (instance == null)
        {
            instance = new DefaultSecurityPolicy(paramString);
            return instance;
        }

        return instance;
    }

    @Override
    public boolean isSingleLogin()
    {
        return false;
    }

    @Override
    public boolean isLoginEnabled()
    {
        return true;
    }
}
