/*
 * Notification dispatcher with one shared instance: @Handler methods found by reflection are
 * wrapped in _TinyHandler objects and stored in lists keyed by notification name. postNotification
 * hands each listed handler either to a ten-thread pool or, when the method is also marked
 * @EventQueueHandler, to the AWT event queue. Every add, remove and post for one name runs under
 * that name's fair lock, so list changes and dispatch loops for that name never overlap, while
 * different names can proceed in parallel. Handlers run asynchronously, so a post returns without
 * waiting for them, and their order across threads is not fixed.
 */
package com.evmerex.notification;

import java.awt.EventQueue;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class TinyNotification
{
    /**
     * Size of the fixed pool that runs every handler not marked for the event queue.
     */
    private static final int NTHREADS = 10;
    /**
     * Built when the class loads; the constructor creates the maps, pool and thread-local before
     * getInstance can hand the object out.
     */
    private static final TinyNotification _instance = new TinyNotification();

    public static TinyNotification getInstance()
    {
        return _instance;
    }

    private TinyNotification()
    {
        setup();
    }

    private void setup()
    {
        // Each name's lock guards only its own list, so the maps themselves take several threads.
        handlers = new ConcurrentHashMap<String, List<TinyHandler>>();
        locks = new ConcurrentHashMap<String, ReentrantLock>();
        // The default thread factory makes non-daemon threads that stay alive while idle, so once
        // the pool has run a task, shutdown is what lets the JVM end without System.exit.
        executor = Executors.newFixedThreadPool(NTHREADS);
        // Every thread starts outside any notification.
        isTiny = ThreadLocal.withInitial(() -> "");
        isTiny.set("");
    }

    public void shutdown()
    {
        // Already queued handlers still run, but later posts that reach a pool handler get a
        // RejectedExecutionException from execute, thrown out of postNotification after its lock
        // is released.
        executor.shutdown();
    }

    /**
     * Adds all {@code Handler} annotated methods that are non-static.
     *
     * @param hasTinyHandlerMethods the object to scan
     */
    public void addNotifications(Object hasTinyHandlerMethods)
    {
        // A null object is ignored rather than failing.
        if (hasTinyHandlerMethods == null)
        {
            return;
        }

        // Starts at the runtime class and walks up, so annotated methods declared in superclasses
        // are registered too.
        Class clz = hasTinyHandlerMethods.getClass();

        // look at super classes for annotated methods also
        while (clz != null && !clz.equals(Object.class))
        {
            // getDeclaredMethods also returns private methods, which _TinyHandler makes callable,
            // and each class reports only its own methods.
            Method[] mths = clz.getDeclaredMethods();
            for (Method mth : mths)
            {
                if (mth.isAnnotationPresent(Handler.class) &&
                        !Modifier.isStatic(mth.getModifiers()))
                {
                    Handler handler = mth.getAnnotation(Handler.class);
                    boolean eventQueue = mth.isAnnotationPresent(EventQueueHandler.class);
                    String event = handler.event();
                    String name = handler.value();
                    boolean once = handler.once();

                    // With a blank event, value is the event name and the handler name is
                    // generated, e.g. onStart() in class a.B gives "a.B.onStart([])"; with event
                    // set, value becomes the handler name that removeNotification matches.
                    if (event == null || event.length() == 0)
                    {
                        event = handler.value();
                        // auto generated name :-)
                        name = mth.getDeclaringClass().getName() + "." + mth.getName() + "(" + Arrays.asList(mth.getParameterTypes()) + ")";
                    }

                    // The scanned object is kept as the receiver for Method.invoke; an equal
                    // handler already listed is not added again.
                    addNotification(event, new _TinyHandler(name, event, hasTinyHandlerMethods, mth, once, eventQueue));
                }
            }

            // The loop stops before Object, so its methods are never scanned.
            clz = clz.getSuperclass();
        }
    }

    /**
     * Adds all {@code Handler} annotated methods that are static.
     *
     * @param clzz the class to scan
     */
    public void addNotifications(Class clzz)
    {
        // A null class is ignored rather than failing.
        if (clzz == null)
        {
            return;
        }

        Class clz = clzz;

        // look at super classes for annotated methods also
        while (clz != null && !clz.equals(Object.class))
        {
            Method[] mths = clz.getDeclaredMethods();
            for (Method mth : mths)
            {
                // Only static methods pass here, and the instance overload takes only non-static
                // ones, so scanning both an object and its class registers each annotated method
                // once.
                if (mth.isAnnotationPresent(Handler.class) &&
                        Modifier.isStatic(mth.getModifiers()))
                {
                    Handler handler = mth.getAnnotation(Handler.class);
                    boolean eventQueue = mth.isAnnotationPresent(EventQueueHandler.class);
                    String event = handler.event();
                    String name = handler.value();
                    boolean once = handler.once();

                    if (event == null || event.length() == 0)
                    {
                        event = handler.value();
                        // auto generated name :-)
                        name = "static " + mth.getDeclaringClass().getName() + "." + mth.getName() + "(" + Arrays.asList(mth.getParameterTypes()) + ")";
                    }

                    // The receiver is null because Method.invoke ignores it for static methods.
                    addNotification(event, new _TinyHandler(name, event, null, mth, once, eventQueue));
                }
            }

            clz = clz.getSuperclass();
        }
    }

    /**
     * Add a notification for all events named {@code notification}.
     *
     * @param notification name of event
     * @param tinyHandler   handler for event
     */
    public void addNotification(String notification, TinyHandler tinyHandler)
    {
        // The lock for this name is created on first use.
        lock(notification);
        try
        {
            List<TinyHandler> thandlers = handlers.get(notification);
            if (thandlers == null)
            {
                thandlers = new ArrayList<TinyHandler>();
            }

            // contains relies on _TinyHandler.equals, which compares target, method, name, event
            // and once but not the event-queue flag; e.g. scanning the same object twice leaves
            // one entry per method.
            if (!thandlers.contains(tinyHandler))
            {
                thandlers.add(tinyHandler);
            }

            // Needed for a newly created list; an existing list was changed in place and is simply
            // put back.
            handlers.put(notification, thandlers);
        }
        finally
        {
            unlock(notification);
        }
    }

    public boolean isTiny()
    {
        // The thread-local starts empty, so this is true only after handleNotification has set a
        // non-empty notification name on the calling thread.
        return !"".equals(isTiny.get());
    }

    public boolean isTiny(String context)
    {
        // A null context gives false; otherwise it compares with the name last set on this thread.
        return context != null && context.equals(isTiny.get());
    }

    private void lock(String notification)
    {
        // computeIfAbsent makes two threads racing on a new name share one lock, and fairness
        // grants it to waiting threads in arrival order.
        locks.computeIfAbsent(notification, n -> new ReentrantLock(true)).lock();
    }

    private void unlock(String notification)
    {
        // lock always creates the entry first, so for the paired calls in this class this branch
        // is the one taken.
        if (locks.containsKey(notification))
        {
            locks.get(notification).unlock();
        }
        else
        {
            ReentrantLock lock = new ReentrantLock(true);
            locks.putIfAbsent(notification, lock);
        }
    }

    /**
     * Remove an existing {@code TinyHandler}.
     *
     * @param tinyHandler the handler to remove
     */
    public void removeNotification(TinyHandler tinyHandler)
    {
        // Removal is by name, so every handler under that notification with the same name goes,
        // not just this object.
        removeNotification(tinyHandler.getName(), tinyHandler.getNotification());
    }

    /**
     * Remove an existing {@code TinyHandler}.
     *
     * @param name name of handler
     * @param notification notification event
     */
    public void removeNotification(String name, String notification)
    {
        lock(notification);
        try
        {
            List<TinyHandler> thandlers = handlers.get(notification);
            // Nothing to remove; the finally block still releases the lock.
            if (thandlers == null || thandlers.size() == 0)
            {
                return;
            }

            // Iterator.remove deletes during the loop without a ConcurrentModificationException;
            // the list stays in the map even when emptied.
            Iterator<TinyHandler> iter = thandlers.iterator();
            while (iter.hasNext())
            {
                TinyHandler tinyHandler = iter.next();
                // name must not be null, and a generated name matches only if spelled exactly as
                // addNotifications built it.
                if (name.equals(tinyHandler.getName()))
                {
                    iter.remove();
                }
            }
        }
        finally
        {
            unlock(notification);
        }
    }

    /**
     * Posts a notification without a payload.
     *
     * @param notification the name of the event
     */
    public void postNotification(String notification)
    {
        // The cast passes a null array rather than an array holding one null, so handler methods
        // with no parameters can be invoked.
        postNotification(notification, (Object[]) null);
    }

    /**
     * Posts a notification for all event handlers named
     * {@code notification}.
     *
     * @param notification the event name
     * @param payload the optional payload for the {@code Handler}
     */
    public void postNotification(String notification, Object... payload)
    {
        // Held for the whole loop so once-handlers are removed before any other post of this name
        // can see the list.
        lock(notification);
        try
        {
            List<TinyHandler> thandler = handlers.get(notification);
            if (thandler == null)
            {
                // An unknown name is a silent no-op.
                return;
            }

            Iterator<TinyHandler> iterator = thandler.iterator();
            while (iterator.hasNext())
            {
                TinyHandler tinyHandler = iterator.next();
                // Every handler gets the same array; handleNotification builds new arrays when it
                // inserts arguments, so the caller's array is not changed.
                Runnable command = () -> tinyHandler.handleNotification(payload);

                if (tinyHandler.isEventQueue())
                {
                    // Runs on the AWT event dispatch thread, where Swing work belongs.
                    EventQueue.invokeLater(command);
                }
                else
                {
                    executor.execute(command);
                }

                // A once handler is dropped right after being scheduled, so it gets this post even
                // though it runs later; the invocation count is a second guard.
                if (tinyHandler.isOnce())
                {
                    iterator.remove();
                }
            }
        }
        finally
        {
            unlock(notification);
        }
    }

    /**
     * Binds one reflected Method to its receiver (null for static methods) together with the name,
     * event and flags read from the annotations.
     */
    private class _TinyHandler
            implements TinyHandler
    {
        private Object hasTinyHandlerMethods;
        private Method mth;
        private String name;
        private String notification;
        private boolean once;
        private boolean eventQueue;
        /**
         * volatile so invocationCount on another thread sees updates; it counts only calls that
         * returned without an exception.
         */
        private volatile int invoked = 0;

        private _TinyHandler(String name, String notification, Object hasTinyHandlerMethods, Method mth)
        {
            this(name, notification, hasTinyHandlerMethods, mth, false, false);
        }

        private _TinyHandler(String name, String notification, Object hasTinyHandlerMethods, Method mth, boolean once, boolean eventQueue)
        {
            this.name = name;
            this.notification = notification;
            this.hasTinyHandlerMethods = hasTinyHandlerMethods;
            this.mth = mth;
            this.once = once;
            this.eventQueue = eventQueue;
            // Allows private and package-private handler methods to be invoked.
            mth.setAccessible(true);
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getNotification()
        {
            return notification;
        }

        @Override
        public boolean isOnce()
        {
            return once;
        }

        @Override
        public boolean isEventQueue()
        {
            return eventQueue;
        }

        @Override
        public int invocationCount()
        {
            return invoked;
        }

        @Override
        public void handleNotification(Object... payload)
        {
            try
            {
                // A once handler that already ran returns without calling the method again.
                if (once && invoked > 0)
                {
                    return;
                }

                List<Class<?>> params = Arrays.asList(mth.getParameterTypes());
                // indexOf finds the first parameter of that exact type, or -1 if there is none.
                int tnIdx = params.indexOf(TinyNotification.class);
                int itIdx = params.indexOf(TinyHandler.class);

                // If the method takes a TinyNotification and the payload length differs from the
                // parameter count, the singleton is inserted at that parameter's position; e.g.
                // m(String s, TinyNotification n) posted with ["x"] becomes ["x", instance].
                if (tnIdx > -1 && (payload == null || payload.length != params.size()))
                {
                    List<Object> args = new ArrayList<Object>(Arrays.asList(payload == null ? new Object[0] : payload));
                    args.add(tnIdx, TinyNotification.getInstance());
                    payload = args.toArray(new Object[args.size()]);
                }

                // Same for a TinyHandler parameter, inserting this handler; e.g. m(TinyHandler h)
                // posted with no payload gets [this].
                if (itIdx > -1 && (payload == null || payload.length != params.size()))
                {
                    List<Object> args = new ArrayList<Object>(Arrays.asList(payload == null ? new Object[0] : payload));
                    args.add(itIdx, this);
                    payload = args.toArray(new Object[args.size()]);
                }

                // Set on the running thread just before the call, so code inside the handler can
                // read the notification name through isTiny.
                isTiny.set(notification);
                mth.invoke(hasTinyHandlerMethods, payload);
                // Reached only if invoke returns normally.
                invoked++;
            }
            catch (Exception ex)
            {
                // Handler exceptions, which arrive wrapped in InvocationTargetException, and
                // argument mismatches are printed to standard error and not rethrown, so one
                // failing handler does not end the pool thread or stop other handlers.
                System.err.printf("Error executing [%s(%s)] [%s]",
                        mth.getName(),
                        Arrays.toString(mth.getParameterTypes()),
                        getStackTrace(ex));
            }
        }

        /**
         * Renders the whole stack trace as text for the error message.
         */
        private String getStackTrace(final Throwable throwable)
        {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            return sw.toString();
        }

        @Override
        public String toString()
        {
            return name + ":" + notification;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof _TinyHandler))
            {
                return false;
            }

            _TinyHandler that = (_TinyHandler) o;

            return once == that.once &&
                    (hasTinyHandlerMethods != null ? hasTinyHandlerMethods.equals(that.hasTinyHandlerMethods) : that.hasTinyHandlerMethods == null) &&
                    mth.equals(that.mth) &&
                    name.equals(that.name) &&
                    notification.equals(that.notification);

        }

        @Override
        public int hashCode()
        {
            // Uses the same fields as equals, so equal handlers give equal hash codes.
            int result = hasTinyHandlerMethods != null ? hasTinyHandlerMethods.hashCode() : 0;
            result = 31 * result + mth.hashCode();
            result = 31 * result + name.hashCode();
            result = 31 * result + notification.hashCode();
            result = 31 * result + (once ? 1 : 0);
            return result;
        }
    }

    /**
     * Maps a notification name to its handlers; each list is an ArrayList and is only touched
     * while that name's lock is held.
     */
    private Map<String, List<TinyHandler>> handlers;
    private ExecutorService executor;
    /**
     * Entries are added on first use of a name and never removed.
     */
    private Map<String, ReentrantLock> locks;
    /**
     * Holds, per thread, the notification name last set by handleNotification.
     */
    private ThreadLocal<String> isTiny;
}
