/**
 * Background worker thread.
 * Supports two modes: engine processing or handler dispatch.
 */
public final class WorkerThread extends Thread {

    /** The engine this thread is dedicated to. */
    public Engine engine;

    /** The parent session that owns this worker. */
    private Engine parentSession;

    /**
     * Task type: -1 = engine processing mode, otherwise handler dispatch mode.
     */
    public int taskType;

    /**
     * Engine processing mode constructor.
     */
    public WorkerThread(Engine engine, int type) {
        taskType = -1;
        this.engine = engine;
    }

    /**
     * Handler dispatch constructor.
     */
    public WorkerThread(Engine session) {
        // taskType stays at its default of 0, which selects handler dispatch in run().
        this.parentSession = session;
    }

    /**
     * Mode -1: process the engine.
     * Otherwise: dispatch to the parent session's handler.
     */
    public final void run() {
        // Only the engine constructor sets -1; every other value means dispatch.
        if (taskType != -1) {
            // Handler dispatch mode
            Engine.getHandler(parentSession).dispatch(Engine.getSession(parentSession),
                    Engine.getUrl(parentSession), Engine.getTimeout(parentSession));
        } else {
            // Engine processing mode
            Engine.process(engine);
        }
    }
}
