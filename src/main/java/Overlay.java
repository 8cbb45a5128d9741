/*
 * The overlay slot of BaseCanvas: it is closed in stop and hideNotify when one is set, and nothing
 * in the game sets one.
 */
public class Overlay
{
    public void close()
    {
    }
}
