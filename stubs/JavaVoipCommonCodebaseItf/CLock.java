// Stand-in for the VoIP engine's process-wide lock (the engine is not part of this project).
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One reentrant lock for the whole process: the thread that holds it may lock it again, and must
 * unlock it as often as it locked it.
 */
public class CLock
{
    private static final CLock instance = new CLock();
    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance()
    {
        return instance;
    }

    public void myLock()
    {
        lock.lock();
    }

    public void myUnlock()
    {
        lock.unlock();
    }
}
