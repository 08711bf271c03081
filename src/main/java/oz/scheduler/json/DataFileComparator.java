package oz.scheduler.json;

import java.util.Comparator;

/**
 * Orders page-info files (N.data) by their page number N, the last page first.
 */
class DataFileComparator implements Comparator<String> {
	final SvgViewerProcApi owner;

	DataFileComparator(SvgViewerProcApi owner) {
		this.owner = owner;
	}

	public int compare(String a, String b) {
		return SvgViewerProcApi.parseLeadingInt(b) - SvgViewerProcApi.parseLeadingInt(a);
	}
}
