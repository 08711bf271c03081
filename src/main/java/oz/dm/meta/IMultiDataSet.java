package oz.dm.meta;

/**
 * A set that reads one of the several result sets one query returns; the sets of one query form a group,
 * whose host (index 0) runs the query.
 */
public interface IMultiDataSet {

	public String getGroupName();

	public int getIndex();

	public void setGroup(OZMultiDataSetGroup group);
}
