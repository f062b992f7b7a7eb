/**
 * Holds the current 1-based world and level, and two per-world tables: the level last completed
 * and the best level reached. The best table is saved on every advance, and getWorldIndex and
 * getLevelIndex convert the current world and level to 0-based indices.
 */
public final class ProgressTracker {

    private static byte currentWorld;
    private static byte currentLevel;
    public static byte[] levelStates = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
    public static byte[] bestLevels  = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};

    public static byte getWorld() { return currentWorld; }

    public static void setWorld(byte world) { currentWorld = world; }

    public static void loadProgress(byte[] progress) {
        currentWorld = progress[0];
        currentLevel = progress[1];
    }

    public static byte getLevel() { return currentLevel; }

    public static void setLevel(byte level) { currentLevel = level; }

    public static int getWorldIndex() { return currentWorld - 1; }

    public static int getLevelIndex() { return currentLevel - 1; }

    public static boolean advanceLevel() {
        // For world 2, level 3: levelStates[1] becomes 3, bestLevels[1] is raised to 3 if lower,
        // the level becomes 4, and false is returned.
        levelStates[currentWorld - 1] = currentLevel;
        if (bestLevels[currentWorld - 1] < currentLevel) {
            bestLevels[currentWorld - 1] = currentLevel;
        }
        currentLevel++;
        SaveStore.saveGame(bestLevels);
        return currentLevel != 4; // true if more levels exist in world
    }

    public static boolean isWorldComplete() {
        // The last slot is skipped, so the result is true only when every other slot holds 3.
        for (int i = 0; i < levelStates.length - 1; i++) {
            if (levelStates[i] != 3) return false;
        }
        return true;
    }
}
