package oz.scheduler.json;

/**
 * Orders paper-info files (N.json, the paper from page N on) by page number, the last first.
 */
class PaperFileComparator extends DataFileComparator {
	PaperFileComparator(SvgViewerProcApi owner) {
		super(owner);
	}
}
