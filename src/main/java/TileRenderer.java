/*
 * Draws 22-pixel map tiles from a tileset sheet ten tiles wide and classifies tile ids through
 * three lookup tables: a remapping table, marker tiles, and special tiles that, along with mapped
 * ones, are not walkable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer
{

    public TileRenderer()
    {
    }

    /**
     * Tile ids 1 to 40 index the sheet row by row after subtracting 1: tile 23 becomes 22, column
     * 2, row 2, so the sheet is drawn shifted 44 pixels left and up and clipped to the 22 by 22
     * cell at map cell (x, y) offset by (xpos, ypos). The clip is left set on return.
     */
    public static void drawTile(Graphics g, byte tile, int x, int y, int xpos, int ypos)
    {
        if (tileset == null || tile == 0 || tile > 40)
        {
            return;
        } else
        {
            tile--;
            int col = tile % 10;
            int row = tile / 10;
            g.setClip(x * 22 + xpos, y * 22 + ypos, 22, 22);
            g.drawImage(tileset, x * 22 - col * 22 + xpos, y * 22 - row * 22 + ypos, 20);
            return;
        }
    }

    public static void setTileset(Image image)
    {
        tileset = image;
    }

    public static boolean isSpecialTile(int tile)
    {
        for (int i = 0; i < special_tiles.length; i++)
        {
            if (special_tiles[i] == tile)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The first half of mappings holds source ids and the second half their replacements at the
     * same offset: 5 maps to 22 and 37 to 36, and unlisted ids give -1.
     */
    public static byte mapTile(byte tile)
    {
        for (int i = 0; i < mappings.length / 2; i++)
        {
            if (mappings[i] == tile)
            {
                return mappings[i + mappings.length / 2];
            }
        }

        return -1;
    }

    public static boolean isMappedTile(int tile)
    {
        for (int i = 0; i < mappings.length / 2; i++)
        {
            if (mappings[i] == tile)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isMarkerTile(int tile)
    {
        for (int i = 0; i < marker_tiles.length; i++)
        {
            if (marker_tiles[i] == tile)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Mapped and special tiles block movement; every other id, 0 included, counts as walkable.
     */
    public static boolean isWalkable(int tile)
    {
        if (isMappedTile(tile))
        {
            return false;
        } else
        {
            return !isSpecialTile(tile);
        }
    }

    private static Image tileset;
    private static final byte mappings[] = {
        1, 2, 3, 4, 5, 7, 8, 9, 10, 13, 
        16, 32, 33, 37, 21, 11, 11, 11, 22, 14, 
        12, 12, 15, 13, 26, 39, 40, 36
    };
    private static final byte marker_tiles[] = {
        6, 16, 26, 36, 37
    };
    private static final byte special_tiles[] = {
        11, 12, 14, 15
    };

}
