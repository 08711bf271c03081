package oz.dm;

/**
 * Constants of the data module service.
 */
public final class DMConst {

	/** Names of the fetch modes, indexed by fetch mode - 16: 16 streams the sets as they are bound, 17 sends the whole module. */
	public static final String[] fetch_type_name = { "CONCURRENT", "ALL" };

	private DMConst() {
	}
}
