/*
 * Derives sixteen related integers from a string's hash code: all share the hash's upper 28 bits
 * and differ only in the low four bits, which run from 0 to 15, so entry i equals (hash &
 * 0xFFFFFFF0) | i.
 */
package oz.framework.repositoryex.adapter;

public class HashMaskUtil {
	/**
	 * Entry 0 clears the low four bits of the hash, and entries 1 to 15 are the values ORed back
	 * into them.
	 */
	private static final int[] masks = {
			0xFFFFFFF0, // 0
			0x00000001, // 1
			0x00000002, // 2
			0x00000003, // 3
			0x00000004, // 4
			0x00000005, // 5
			0x00000006, // 6
			0x00000007, // 7
			0x00000008, // 8
			0x00000009, // 9
			0x0000000A, // 10
			0x0000000B, // 11
			0x0000000C, // 12
			0x0000000D, // 13
			0x0000000E, // 14
			0x0000000F // 15
	};

	public static int[] buildHashMasks(String id) {
		int[] buildmasks = new int[masks.length];
		// hash with the low four bits cleared; the others set them to 1..15
		buildmasks[0] = id.hashCode() & masks[0];
		buildmasks[1] = buildmasks[0] | masks[1];
		buildmasks[2] = buildmasks[0] | masks[2];
		buildmasks[3] = buildmasks[0] | masks[3];
		buildmasks[4] = buildmasks[0] | masks[4];
		buildmasks[5] = buildmasks[0] | masks[5];
		buildmasks[6] = buildmasks[0] | masks[6];
		buildmasks[7] = buildmasks[0] | masks[7];
		buildmasks[8] = buildmasks[0] | masks[8];
		buildmasks[9] = buildmasks[0] | masks[9];
		buildmasks[10] = buildmasks[0] | masks[10];
		buildmasks[11] = buildmasks[0] | masks[11];
		buildmasks[12] = buildmasks[0] | masks[12];
		buildmasks[13] = buildmasks[0] | masks[13];
		buildmasks[14] = buildmasks[0] | masks[14];
		buildmasks[15] = buildmasks[0] | masks[15];
		return buildmasks;
	}
}
