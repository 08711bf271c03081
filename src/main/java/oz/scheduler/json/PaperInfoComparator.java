package oz.scheduler.json;

/**
 * Orders paper-info files (N.json) by page number, the last first.
 */
class PaperInfoComparator extends DataFileComparator {
	PaperInfoComparator(SvgViewerProcApi owner) {
		super(owner);
	}
}
