/*
 * Moves one dot down a 240 by 320 area while it sways sideways: tick advances it every flipSpeed
 * calls and respawns it above the top once it passes y 317, and paint draws it at its swayed
 * position in the caller's current color.
 */
import javax.microedition.lcdui.Graphics;

public final class Sparkle
{
    public void paint(Graphics g)
    {
        // Faster dots, with dy above half of size, are drawn 2 by 2, and slower ones 1 by 1.
        if (dy > size / 2)
            g.fillRect(originx + x, originy, 2, 2);
        else
            g.fillRect(originx + x, originy, 1, 1);
    }

    public void tick()
    {
        timer++;
        // timer counts up from 1, so flipSpeed 3 moves the dot on every third tick, while a
        // flipSpeed of 0 or less never matches and the dot never moves.
        if (timer == flipSpeed)
        {
            timer = 0;
            originy += dy;
            if (originy > 317)
            {
                originx = ProgressBar.randomUpTo(240);
                originy = -ProgressBar.randomUpTo(160);
                dy = ProgressBar.randomUpTo(size / 2) + size / 2;
                dmax = ProgressBar.randomUpTo(size) + size + 10;
                x = ProgressBar.randomUpTo(size) + size + 10;
                if (ProgressBar.randomUpTo(1) == 0)
                    x_right = false;
                else
                    x_right = true;
            }
            if (x_right)
                x++;
            else
                x--;
            // x reverses once it passes plus or minus dmax, so the sway swings between those
            // bounds one pixel per move.
            if (x > dmax || x < -dmax)
                x_right = !x_right;
        }
    }

    public Sparkle(int size, int flipSpeed)
    {
        x_right = true;
        timer = 0;
        this.flipSpeed = flipSpeed;
        this.size = size;
        originx = ProgressBar.randomUpTo(240);
        dy = ProgressBar.randomUpTo(size / 2) + size / 2;
        dmax = ProgressBar.randomUpTo(size) + size + 10;
        x = ProgressBar.randomUpTo(size) + size + 10;
        // Starting heights spread above and on the screen, so the dots do not all enter at once.
        originy = -ProgressBar.randomUpTo(480) + 320;
    }

    private int originx;
    private int originy;
    private int x;
    private int dy;
    private int dmax;
    private boolean x_right;
    private int flipSpeed;
    private int timer;
    public int size;
}
