package renbedor.LiCore;

/**
 * Implemented by the managers whose start-up tasks report when each one has finished.
 */
public interface IFinishedTherad
{
    void doWhenFinished();
}
