package oz.dm.meta;

/**
 * A data field of a set (DATAFIELD): one column of the set's result.
 */
public class OZBasicDataField extends DataField {
}
