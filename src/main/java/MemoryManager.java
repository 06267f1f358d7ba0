import java.util.Vector;

/**
 * Holds device configuration flags and estimates the available free memory,
 * raising the low-memory flag when little memory is left.
 */
public final class MemoryManager extends Engine {

    public static boolean lowMemory;

    /** Detected platform type, -1 until set. */
    public static int platform = -1;

    /** When true, uses Runtime.freeMemory() instead of allocation-based estimation. */
    public static boolean useFreeMemory;

    /** When set, an already known estimate is not measured again. */
    public static boolean allocated;

    /** Number of blocks to pre-allocate for memory estimation. */
    public static int blockCount = 384;

    public static int retryCount;

    public static boolean retrying;

    public static boolean primaryFlag;

    public static boolean secondaryFlag;

    public static boolean alternateFlag;

    public static boolean extendedFlag;

    public static String primaryName;

    public static String secondaryName;

    public static boolean customFlag;

    public static int primaryIndex = -1;

    public static int secondaryIndex = -1;

    public static boolean overrideFlag;

    public static boolean fallbackFlag;

    public static boolean specialFlag;

    public static boolean localFlag;

    public static int extraValue;

    public static boolean globalFlag;

    public MemoryManager() {
        super(0, 0);
    }

    /**
     * Checks if a product identifier exists in the given user-agent string.
     */
    public static boolean containsProduct(String userAgent, String product, String version) {
        return userAgent.indexOf(product + "/" + version) >= 0
            || userAgent.indexOf(product + "-" + version) >= 0;
    }

    /**
     * Estimates available free memory by allocating blocks with gc() between allocations.
     * Sets freeBytes to the estimated available memory.
     * Also sets lowMemory when memory is critically low.
     */
    public static void estimateFreeMemory() {
        // Collecting first makes the Runtime.freeMemory() reading, and the allocation run below,
        // start from as little garbage as possible.
        System.gc();

        if (useFreeMemory) {
            // Runtime.freeMemory() scaled by 1.25
            freeBytes = (Runtime.getRuntime().freeMemory() * 10) >> 3;
        } else {
            // A known positive estimate is kept as is, and the low-memory check at the end is
            // skipped too.
            if (allocated && freeBytes > 0L) {
                return;
            }

            // Blocks stay referenced here, so each new one needs fresh memory instead of reusing a
            // collected one.
            Vector blocks = new Vector(blockCount);
            int count = 0;
            try {
                System.gc();
                // Uses <=, so up to blockCount + 1 blocks are tried: with 384 that is 385 * 8192 =
                // 3,153,920 bytes.
                while (blocks.size() <= blockCount) {
                    // When this throws, count holds only the blocks that succeeded.
                    blocks.addElement(new byte[8192]);
                    count++;
                }
            } catch (Throwable t) {
                // OutOfMemoryError expected when hitting the limit
            }

            // The blocks are no longer used, so this collection can reclaim them before the caller
            // continues.
            blocks = null;
            System.gc();

            // Total allocated bytes: 4 (overhead) + count * 8192, shifted by 13 (~8192 = 1 block)
            freeBytes = 4 + (long) (count << 13);

            // Platform 6: also consider runtime free memory
            if (platform == 6) {
                long runtimeFree = Runtime.getRuntime().freeMemory();
                // Keeps whichever of the two estimates is larger.
                if (runtimeFree > freeBytes) {
                    freeBytes = runtimeFree;
                }
            }
        }

        // Platform 0: if block count >= 256 but free bytes < 2MB, raise low memory flag
        if (platform == 0 && blockCount >= 256 && freeBytes < (1 << 21)) {
            lowMemory = true;
        }
    }
}
