/*
 * Checks that LocalFileTool.longSizeToStringSize moves to a larger unit only above 1024 of it,
 * printing bytes whole and larger units with one decimal.
 */
package space.soldenix.soldenix_smb_explore.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocalFileToolTest {

    @Test
    public void sizeTakesTheLargestUnitAboveOne() {
        assertEquals("1024B", LocalFileTool.longSizeToStringSize(1024L));
        assertEquals("1.5KB", LocalFileTool.longSizeToStringSize(1536L));
        assertEquals("1024.0KB", LocalFileTool.longSizeToStringSize(1048576L));
        assertEquals("2.5MB", LocalFileTool.longSizeToStringSize(2621440L));
        assertEquals("3.0GB", LocalFileTool.longSizeToStringSize(3L << 30));
    }
}
