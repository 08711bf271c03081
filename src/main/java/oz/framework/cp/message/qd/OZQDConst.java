package oz.framework.cp.message.qd;

/**
 * The request types of the query designer service, named by OZCPMessageAbstract.getQDTypeName.
 * This server serves no query designer request, so there are none.
 */
public interface OZQDConst {
}
