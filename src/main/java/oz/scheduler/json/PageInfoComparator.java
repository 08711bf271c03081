package oz.scheduler.json;

/**
 * Orders page-info files (N.data) by page number, the last page first.
 */
class PageInfoComparator extends DataFileComparator {
	PageInfoComparator(SvgViewerProcApi owner) {
		super(owner);
	}
}
