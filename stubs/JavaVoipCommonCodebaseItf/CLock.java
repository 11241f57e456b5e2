// Stand-in for the VoIP engine's process-wide lock (the engine is not part of this project).
package JavaVoipCommonCodebaseItf;

/**
 * One reentrant lock for the whole process: the thread that holds it may lock it again, and must
 * unlock it as often as it locked it. It waits on this object's monitor rather than in a
 * ReentrantLock's queue, because MailSender.cancel stops its thread with Thread.stop, and a thread
 * stopped while queued for a ReentrantLock leaves the queue blocked for every other thread. A lock
 * whose owner has ended (stopped while holding it) is free: the next myLock takes it afresh.
 */
public class CLock
{
    private static final CLock instance = new CLock();

    private Thread owner = null;
    private int holds = 0;

    public static CLock getInstance()
    {
        return instance;
    }

    public synchronized void myLock()
    {
        Thread current = Thread.currentThread();
        boolean interrupted = false;
        while (owner != null && owner != current && owner.isAlive())
        {
            try
            {
                // An ending owner does not notify: look again now and then.
                wait(100);
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        if (owner != current)
            holds = 0;
        owner = current;
        holds++;
        if (interrupted)
            current.interrupt();
    }

    public synchronized void myUnlock()
    {
        if (--holds == 0)
        {
            owner = null;
            notifyAll();
        }
    }
}
