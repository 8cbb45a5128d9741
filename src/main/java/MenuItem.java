/*
 * One music clip: a MIDI regular file played through MMAPI. Without a sound device the player
 * stays null and the game plays on in silence.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MenuItem
{
    private Player   player;
    private boolean  playing;


    public MenuItem( BaseCanvas canvas, String name )
    {
        try
        {
            Banner clip = canvas.findFile( name );
            player = Manager.createPlayer( new ByteArrayInputStream( clip.data, 0, clip.length ), "audio/midi" );
            player.realize();
        }
        catch (Throwable t)
        {
            player = null;
        }
    }


    /**
     * Plays from the start; -1 loops for ever.
     */
    public void start( int loops )
    {
        stop();
        playing = true;

        try
        {
            player.setMediaTime( 0 );
            player.setLoopCount( loops );
            player.start();
        }
        catch (Throwable t)
        {
        }
    }


    public void stop()
    {
        playing = false;

        try
        {
            player.stop();
        }
        catch (Throwable t)
        {
        }
    }


    /**
     * Stops the clip but remembers whether it was playing, for update.
     */
    public void pause()
    {
        boolean was = playing;
        stop();
        playing = was;
    }


    public void update()
    {
        if (playing)
        {
            try
            {
                player.start();
            }
            catch (Throwable t)
            {
            }
        }
    }


    public void release()
    {
        stop();

        try
        {
            player.close();
        }
        catch (Throwable t)
        {
        }
    }
}
